/*
 * MapStruct mapping contract that turns packing-session domain objects (sessions, lines, stations,
 * materials, pack instruction groups and their totals) into web DTOs, and turns some DTOs back. A
 * session maps to a DTO whose lines pass through the line mappings and whose results come from the
 * session-level results mapping. That results mapping builds hourly breakdowns by merging every
 * scale or barcode totals entry into a time-ordered map. Two after-mapping hooks finish each line
 * DTO by adding a group id stub and a flat instruction list. Default methods supply conversions
 * that the generated implementation picks wherever their parameter and return types fit.
 */
package za.co.seltavia.assist.session.server;

import com.guicedee.activitymaster.fsdm.db.abstraction.builders.QueryBuilderSCD;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.mapstruct.AfterMapping;
import org.mapstruct.InheritConfiguration;
import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Named;
import org.mapstruct.factory.Mappers;

import za.co.pelbeto.client.barcodes.BarcodeBatchSummary;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.materials.Material;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packinstruction.PackInstructionGroup;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.client.session.totals.BarcodeTotalsType;
import za.co.pelbeto.client.session.totals.ScaleTotalsType;
import za.co.pelbeto.client.session.totals.SessionTotals;
import za.co.pelbeto.client.session.totals.WasteTotalsType;
import za.co.pelbeto.web.dto.BarcodeBatchSummaryDTO;
import za.co.pelbeto.web.dto.InstructionMissingGraderDetailsDTO;
import za.co.pelbeto.web.dto.MaterialDTO;
import za.co.pelbeto.web.dto.PackInstructionDTO;
import za.co.pelbeto.web.dto.PackingSessionStationDTO;
import za.co.pelbeto.web.dto.StationDetailsDTO;
import za.co.pelbeto.web.dto.StationSelectDTO;
import za.co.pelbeto.web.dto.reports.PackInstructionResultsDTO;
import za.co.pelbeto.web.dto.session.PackInstructionGroupDTO;
import za.co.pelbeto.web.dto.session.PackingSessionDTO;
import za.co.pelbeto.web.dto.session.PackingSessionLineDTO;
import za.co.pelbeto.web.dto.session.ResultsDTO;

@Mapper
public interface TypeMappings
{

	/**
	 * Mappers.getMapper loads the generated implementation of this interface by naming convention,
	 * so callers share this one instance rather than constructing mappers.
	 */
	TypeMappings INSTANCE = Mappers.getMapper(TypeMappings.class);

	/**
	 * Lines come from the values of the session's line map via the Collection overload, which
	 * returns a Set, so line DTOs that compare equal are kept once before being copied into the
	 * list. Results are built by the PackingSession overload of toResultsDTO.
	 */
	@Mapping(target = "id", source = "id")
	@Mapping(target = "lines", expression = "java(new java.util.ArrayList<>(toLineDTO(session.getLineMap().values())))")
	@Mapping(target = "name", source = "reportName")
	@Mapping(target = "results", expression = "java(toResultsDTO(session))")
	PackingSessionDTO toPackingSessionDTO(PackingSession session);

	/**
	 * The instructions set from mappedInstructions are replaced by fillLineInstructions whenever a
	 * group DTO is present. If assignedPackInstructionGroup gives no group DTO,
	 * fillLineGroupFromId may put an id-only stub in its place. missingGraders is left at whatever
	 * the DTO holds by default.
	 */
	@Mapping(target = "instructions", source = "assignedPackInstructionGroup.mappedInstructions")
	@Mapping(target = "missingGraders", ignore = true)
	@Mapping(target = "packInstructionGroupDTO", source = "assignedPackInstructionGroup")
	PackingSessionLineDTO toLineDTO(SessionLine line);

	/**
	 * Each element goes through toLineDTO(SessionLine), so both after-mapping hooks run per line.
	 */
	List<PackingSessionLineDTO> toLinesDTO(List<SessionLine> lines);

	/**
	 * The image fields are flattened out of the nested images object. MapStruct checks each nested
	 * source for null, so a material without images gives a DTO with those fields unset.
	 */
	@Mapping(target = "id", source = "id")
	@Mapping(target = "imageId", source = "images.id")
	@Mapping(target = "checksum", source = "images.checksum")
	@Mapping(target = "originalFileChecksum", source = "images.originalFileChecksum")
	@Mapping(target = "size", source = "images.fileSize")
	@Mapping(target = "file", source = "images.imageNumber")
	@Mapping(target = "extension", source = "images.extension")
	@Mapping(target = "required", source = "images.missingGraders")
	MaterialDTO toMaterialList(Material<?> material);

	/**
	 * Reverses the mappings of toMaterialList, so the flat image fields are written back into a
	 * nested images object on the material.
	 */
	@InheritInverseConfiguration
	Material toMaterial(MaterialDTO materialDTO);

	/**
	 * No explicit mappings: only properties with matching names and compatible types are copied.
	 */
	Station toStation(PackingSessionStationDTO dto);

	/**
	 * Overload used by toPackingSessionDTO for the values of the line map.
	 */
	Set<PackingSessionLineDTO> toLineDTO(Collection<SessionLine> lines);

	StationSelectDTO toGraderSelectDTO(Grader grader);

	List<StationSelectDTO>  toGradersSelectList(Collection<Grader> graders);

	/**
	 * Scale totals become the "weighed" fields and barcode totals the "scanned" fields of the
	 * station detail DTO.
	 */
	@Mapping(target = "weighedBoxes", source = "scaleTotalBoxes")
	@Mapping(target = "weighedPallets", source = "scaleTotalPallets")
	@Mapping(target = "weighedEkwEquivalent", source = "weighedEkwEquivalent")
	@Mapping(target = "wastePercentageScale",source = "scaleWastePercentage")
	@Mapping(target = "wastePercentageBarcode", source = "barcodeWastePercentage")
	@Mapping(target = "totalWasteWeight", source = "totalWasteWeight")
	@Mapping(target = "weighedEkwCount", source = "scaleTotalEkwCount")
	@Mapping(target = "scannedEkwCount", source = "scannedEkwCount")
	@Mapping(target = "scannedBoxes", source = "barcodeTotalBoxes")
	@Mapping(target = "scannedPallets", source = "barcodeTotalPallets")
	@Mapping(target = "scannedEkwEquivalent", source = "scannedEkwEquivalent")
	@Mapping(target = "totalScannedCount", source = "barcodeTotalCount")
	@Mapping(target = "totalWeighedWeight", source = "totalWeighedWeight")
	StationDetailsDTO toStationDetailDTO(Station station);

	List<StationDetailsDTO> toStationDetailDTOs(List<Station> stations);

	/**
	 * Per-line results maps and missing-grader details are not filled from the DTO, so a line
	 * built here carries none of them.
	 */
	@Mapping(target = "missingGradersDetails", ignore = true)
	@Mapping(target = "barcodeResults", ignore = true)
	@Mapping(target = "scaleResults", ignore = true)
	@Mapping(target = "wasteResults", ignore = true)
	SessionLine toLine(PackingSessionLineDTO lineDTO);

	/**
	 * Picked wherever an OffsetDateTime property must fill a LocalDateTime one. The conversion
	 * rule is whatever QueryBuilderSCD.convertToLocalDateTime applies.
	 */
	default LocalDateTime toLocalDateTime(OffsetDateTime offsetDateTime){
		return QueryBuilderSCD.convertToLocalDateTime(offsetDateTime);
	}

	@Mapping(target = "missingGraders", ignore = true)
	PackInstructionGroupDTO toPackingGroupDTO(PackInstructionGroup group);

	PackInstructionGroup toPackingGroup(PackInstructionGroupDTO group);

	@Mapping(target = "missingGraderInformation", source = "missingGraderInformation")
	PackInstructionDTO toSessionLineInstruction(PackInstruction instruction);

	/**
	 * missingGraderInformation is not copied back, so a DTO to domain to DTO round trip loses it.
	 */
	@Mapping(target = "missingGraderInformation", ignore = true)
	PackInstruction toPackInstruction(PackInstructionDTO instruction);

	/**
	 * Turns a bare grader UUID into a details DTO carrying only that id. A null UUID gives null
	 * rather than an empty DTO.
	 */
	default InstructionMissingGraderDetailsDTO toInstructionMissingGraderDetailsDTO(UUID uuid)
	{
		if(uuid == null)
		{
			return null;
		}
		InstructionMissingGraderDetailsDTO dto = new InstructionMissingGraderDetailsDTO();
		dto.setGraderId(uuid);
		return dto;
	}

	/**
	 * Session-level results. The target is taken from the bonus structure, and the two hourly maps
	 * are built from the whole session by the methods named "scale" and "barcode".
	 */
	@Mapping(target = "packingSessionId", source = "id")
	@Mapping(target = "target", source = "bonusStructure.numberOfUnitsOfTargetReachEKW")
	@Mapping(target = "scannedUnits", source = "barcodeTotalCount")
	@Mapping(target = "scannedBoxes", source = "barcodeTotalBoxes")
	@Mapping(target = "scannedPallets", source = "barcodeTotalPallets")
	@Mapping(target = "scannedBonusEkw", source = "barcodeTotalBonusEkw")
	@Mapping(target = "scannedEkwCount", source = "barcodeTotalEkwCount")
	@Mapping(target = "scannedEkwEquivalent", source = "barcodeTotalEkwEquivalent")
	@Mapping(target = "scannedBonusCents", source = "barcodeTotalBonusCents")
	@Mapping(target = "weighedUnits", source = "scaleTotalCount")
	@Mapping(target = "weighedBoxes", source = "scaleTotalBoxes")
	@Mapping(target = "weighedPallets", source = "scaleTotalPallets")
	@Mapping(target = "weighedBonusEkw", source = "scaleTotalBonusEkw")
	@Mapping(target = "weighedEkwCount", source = "scaleTotalEkwCount")
	@Mapping(target = "weighedEkwEquivalent", source = "scaleTotalEkwEquivalent")
	@Mapping(target = "weighedBonusCents", source = "scaleTotalBonusCents")
	@Mapping(target = "totalWasteCount", source = "wasteTotalCount")
	@Mapping(target = "totalWasteWeight", source = "wasteTotalKg")

	@Mapping(target = "wastePercentageScale", source = "scaleWastePercentage")
	@Mapping(target = "wastePercentageBarcode", source = "barcodeWastePercentage")

	@Mapping(target = "timeOfFirstWeighedTransaction", source = "timeOfFirstWeighedTransaction")
	@Mapping(target = "timeOfFirstScannedTransaction", source = "timeOfFirstScannedTransaction")

	@Mapping(target = "perHourWeighedTotals", source = "session", qualifiedByName = "scale")
	@Mapping(target = "perHourScannedTotals", source = "session", qualifiedByName = "barcode")
	ResultsDTO toResultsDTO(PackingSession<?> session);

	/**
	 * Returns an empty map, never null, for a null session. Otherwise every hourly entry of every
	 * scale totals object is converted by the matching toResultsDTO overload and merged under its
	 * LocalDateTime key. For example, two totals that both hold a 10:00 entry give one 10:00 key
	 * whose ResultsDTO received add twice, while an 11:00 entry found in only one gives a second
	 * key. TreeMap keeps the keys in time order.
	 */
	@Named("scale")
	default TreeMap<LocalDateTime, ResultsDTO> getPerHourTotals(PackingSession<?> session)
	{
		TreeMap<LocalDateTime, ResultsDTO> out = new TreeMap<>();
		if (session == null)
		{
			return out;
		}
		for (ScaleTotalsType value : session.getScaleResults().values())
		{
			value.getPerHourTotals().forEach((k,v) -> {
				LocalDateTime ldt = k.toLocalDateTime();
				// Creates the empty accumulator the first time an hour is seen, so the get below
				// always finds an entry to add into.
				if (!out.containsKey(ldt)) {
					out.put(ldt, new ResultsDTO());
				}
				out.get(ldt).add(toResultsDTO(v));
			});
		}
		return out;
	}

	/**
	 * Same merge as getPerHourTotals, applied to the session's barcode totals.
	 */
	@Named("barcode")
	default TreeMap<LocalDateTime, ResultsDTO> getPerHourBarcodeTotals(PackingSession<?> session)
	{
		TreeMap<LocalDateTime, ResultsDTO> out = new TreeMap<>();
		if (session == null)
		{
			return out;
		}
		for (BarcodeTotalsType value : session.getBarcodeResults().values())
		{
			value.getPerHourTotals().forEach((k,v)->{
				LocalDateTime ldt = k.toLocalDateTime();
				if(!out.containsKey(ldt))
				{
					out.put(ldt, new ResultsDTO());
				}
				out.get(ldt).add(toResultsDTO(v));
			});
		}
		return out;
	}

	/**
	 * Same merge again, applied to the session's waste totals.
	 */
	@Named("waste")
	default TreeMap<LocalDateTime, ResultsDTO> getPerHourWasteTotals(PackingSession<?> session)
	{
		TreeMap<LocalDateTime, ResultsDTO> out = new TreeMap<>();
		if (session == null)
		{
			return out;
		}
		for (WasteTotalsType value : session.getWasteResults().values())
		{
			value.getPerHourTotals().forEach((k,v)->{
				LocalDateTime ldt = k.toLocalDateTime();
				if(!out.containsKey(ldt))
				{
					out.put(ldt, new ResultsDTO());
				}
				out.get(ldt).add(toResultsDTO(v));
			});
		}
		return out;
	}

	/**
	 * Line-level results: the target comes from the line's targetEkw, and waste weight from
	 * wasteTotalKg. packingSessionId is left unset.
	 */
	@Mapping(target = "packingSessionId", ignore = true)
	@Mapping(target = "target", source = "targetEkw")
	@Mapping(target = "scannedUnits", source = "barcodeTotalCount")
	@Mapping(target = "scannedBoxes", source = "barcodeTotalBoxes")
	@Mapping(target = "scannedPallets", source = "barcodeTotalPallets")
	@Mapping(target = "scannedBonusEkw", source = "barcodeTotalBonusEkw")
	@Mapping(target = "scannedEkwCount", source = "barcodeTotalEkwCount")
	@Mapping(target = "scannedEkwEquivalent", source = "barcodeTotalEkwEquivalent")
	@Mapping(target = "scannedBonusCents", source = "barcodeTotalBonusCents")
	@Mapping(target = "weighedUnits", source = "scaleTotalCount")
	@Mapping(target = "weighedBoxes", source = "scaleTotalBoxes")
	@Mapping(target = "weighedPallets", source = "scaleTotalPallets")
	@Mapping(target = "weighedBonusEkw", source = "scaleTotalBonusEkw")
	@Mapping(target = "weighedEkwCount", source = "scaleTotalEkwCount")
	@Mapping(target = "weighedEkwEquivalent", source = "scaleTotalEkwEquivalent")
	@Mapping(target = "weighedBonusCents", source = "scaleTotalBonusCents")
	@Mapping(target = "totalWasteCount", source = "wasteTotalCount")
	@Mapping(target = "totalWasteWeight", source = "wasteTotalKg")
	@Mapping(target = "wastePercentageScale", source = "scaleWastePercentage")
	@Mapping(target = "wastePercentageBarcode", source = "barcodeWastePercentage")
	ResultsDTO toResultsDTO(SessionLine line);

	/**
	 * Station-level results, mapped like a line except that waste weight is read from the
	 * station's totalWasteWeight property.
	 */
	@Mapping(target = "packingSessionId", ignore = true)
	@Mapping(target = "target", source = "targetEkw")
	@Mapping(target = "scannedUnits", source = "barcodeTotalCount")
	@Mapping(target = "scannedBoxes", source = "barcodeTotalBoxes")
	@Mapping(target = "scannedPallets", source = "barcodeTotalPallets")
	@Mapping(target = "scannedBonusEkw", source = "barcodeTotalBonusEkw")
	@Mapping(target = "scannedEkwCount", source = "barcodeTotalEkwCount")
	@Mapping(target = "scannedEkwEquivalent", source = "barcodeTotalEkwEquivalent")
	@Mapping(target = "scannedBonusCents", source = "barcodeTotalBonusCents")
	@Mapping(target = "weighedUnits", source = "scaleTotalCount")
	@Mapping(target = "weighedBoxes", source = "scaleTotalBoxes")
	@Mapping(target = "weighedPallets", source = "scaleTotalPallets")
	@Mapping(target = "weighedBonusEkw", source = "scaleTotalBonusEkw")
	@Mapping(target = "weighedEkwCount", source = "scaleTotalEkwCount")
	@Mapping(target = "weighedEkwEquivalent", source = "scaleTotalEkwEquivalent")
	@Mapping(target = "weighedBonusCents", source = "scaleTotalBonusCents")
	@Mapping(target = "totalWasteCount", source = "wasteTotalCount")
	@Mapping(target = "totalWasteWeight", source = "totalWasteWeight")
	@Mapping(target = "wastePercentageScale", source = "scaleWastePercentage")
	@Mapping(target = "wastePercentageBarcode", source = "barcodeWastePercentage")
	ResultsDTO toResultsDTO(Station<?> station);

	/**
	 * Fills the scanned fields from one barcode totals object, plus any properties whose names
	 * match.
	 */
	@Mapping(target = "scannedUnits", source = "unitCount")
	@Mapping(target = "scannedBoxes", source = "scannedBoxes")
	@Mapping(target = "scannedPallets", source = "scannedPallets")
	@Mapping(target = "scannedBonusEkw", source = "scannedBonusEkw")
	@Mapping(target = "scannedEkwCount", source = "scannedEkwCount")
	@Mapping(target = "scannedEkwEquivalent", source = "scannedEkwEquivalent")
	@Mapping(target = "scannedBonusCents", source = "scannedBonusCents")
	@Mapping(target = "timeOfFirstScannedTransaction", source = "timeOfFirstWeighedTransaction")
	ResultsDTO toResultsDTO(BarcodeTotalsType totals);

	/**
	 * Fills the weighed fields from one scale totals object. These are the per-hour values merged
	 * by getPerHourTotals.
	 */
	@Mapping(target = "weighedUnits", source = "unitCount")
	@Mapping(target = "weighedBoxes", source = "weighedBoxes")
	@Mapping(target = "weighedPallets", source = "weighedPallets")
	@Mapping(target = "weighedBonusEkw", source = "weighedBonusEkw")
	@Mapping(target = "weighedEkwCount", source = "weighedEkwCount")
	@Mapping(target = "weighedEkwEquivalent", source = "weighedEkwEquivalent")
	@Mapping(target = "weighedBonusCents", source = "weighedBonusCents")
	@Mapping(target = "timeOfFirstWeighedTransaction", source = "timeOfFirstWeighedTransaction")
	ResultsDTO toResultsDTO(ScaleTotalsType totals);

	/**
	 * Only waste count and weight are named. Other properties are copied only where their names
	 * match.
	 */
	@Mapping(target = "totalWasteCount", source = "unitCount")
	@Mapping(target = "totalWasteWeight", source = "totalWasteWeight")
	ResultsDTO toResultsDTO(WasteTotalsType totals);

	/**
	 * Reuses the mappings of the BarcodeTotalsType overload of toResultsDTO but writes into an
	 * existing ResultsDTO instead of creating one, overwriting the properties it maps.
	 */
	@InheritConfiguration
	void updateWithBarcode(@MappingTarget ResultsDTO target, BarcodeTotalsType totals);

	/**
	 * Scale counterpart of updateWithBarcode, inheriting the ScaleTotalsType overload's mappings.
	 */
	@InheritConfiguration
	void updateWithScale(@MappingTarget ResultsDTO target, ScaleTotalsType totals);

	ResultsDTO toResultsDTO(SessionTotals totals);

	PackInstructionResultsDTO toPackInstructionResultsDTO(ResultsDTO resultsDTO);

	BarcodeBatchSummaryDTO toBarcodeBatchSummaryDTO(BarcodeBatchSummary summary);

	BarcodeBatchSummary toBarcodeBatchSummary(BarcodeBatchSummaryDTO summary);

	/**
	 * Runs after each line mapping. When no group DTO came from the assigned group but the line's
	 * packInstructionGroup has an id, a stub carrying only that id is attached, so the DTO still
	 * identifies the group.
	 */
	@AfterMapping
	default void fillLineGroupFromId(@MappingTarget PackingSessionLineDTO dto, SessionLine line) {
		if (dto.getPackInstructionGroupDTO() == null && line.getPackInstructionGroup() != null
				&& line.getPackInstructionGroup().getId() != null) {
			PackInstructionGroupDTO gid = new PackInstructionGroupDTO();
			gid.setId(line.getPackInstructionGroup().getId());
			dto.setPackInstructionGroupDTO(gid);
		}
	}

	/**
	 * When a group DTO is present, the flat instruction list is rebuilt from its five slots in
	 * slot order, skipping empty ones. With only slots 1 and 3 set, the list holds two entries,
	 * instruction 1 then instruction 3. Without a group DTO, the instructions mapped earlier stay
	 * as they are.
	 */
	@AfterMapping
	default void fillLineInstructions(@MappingTarget PackingSessionLineDTO dto, SessionLine line) {
		if (dto.getPackInstructionGroupDTO() != null) {
			ArrayList<PackInstructionDTO> list = new ArrayList<>(5);
			PackInstructionGroupDTO g = dto.getPackInstructionGroupDTO();
			if (g.getInstruction1() != null) {
				list.add(g.getInstruction1());
			}
			if (g.getInstruction2() != null) {
				list.add(g.getInstruction2());
			}
			if (g.getInstruction3() != null) {
				list.add(g.getInstruction3());
			}
			if (g.getInstruction4() != null) {
				list.add(g.getInstruction4());
			}
			if (g.getInstruction5() != null) {
				list.add(g.getInstruction5());
			}
			dto.setInstructions(list);
		}
	}


	/**
	 * Picked wherever a ResultsDTO must become a map of barcode totals. It ignores its argument
	 * and always returns a new empty LinkedHashMap, so no totals come back from the DTO.
	 */
	default Map<UUID, BarcodeTotalsType> map(ResultsDTO resultsDTO)
	{
		return new LinkedHashMap<>();
	}

	/**
	 * Scale counterpart of map: always a new empty map.
	 */
	default Map<UUID, ScaleTotalsType> toScaleMap(ResultsDTO resultsDTO)
	{
		return new LinkedHashMap<>();
	}

	/**
	 * Waste counterpart of map: always a new empty map.
	 */
	default Map<UUID, WasteTotalsType> toWasteMap(ResultsDTO resultsDTO)
	{
		return new LinkedHashMap<>();
	}
}
