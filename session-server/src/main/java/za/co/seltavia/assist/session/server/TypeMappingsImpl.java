/*
 * Converts packing-session domain objects (sessions, lines, stations, graders, pack instructions,
 * materials, barcode summaries and running totals) into the web DTOs the server sends out, and
 * turns incoming DTOs back into domain objects. Each public mapper builds a fresh target and
 * copies fields one at a time, handing nested objects to sibling mappers. A session maps its
 * lines, each line maps its instruction group, stations and results, and each instruction maps its
 * images, barcode summaries and missing-grader details. The class declares no fields, so calls
 * share no state and need no set order. Ids that are UUIDs in the domain travel as strings,
 * rendered with toString on the way out and parsed with UUID.fromString on the way in.
 */
package za.co.seltavia.assist.session.server;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import za.co.pelbeto.client.barcodes.BarcodeBatchSummary;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.materials.Material;
import za.co.pelbeto.client.materials.MaterialImage;
import za.co.pelbeto.client.packinstruction.InstructionMissingGraderDetails;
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
import za.co.pelbeto.web.dto.session.PackingSessionBonusStructureDTO;
import za.co.pelbeto.web.dto.session.PackingSessionDTO;
import za.co.pelbeto.web.dto.session.PackingSessionLineDTO;
import za.co.pelbeto.web.dto.session.ResultsDTO;

/**
 * Converts between client session types and web DTOs in both directions. Every to-method returns
 * null for null input. List mappers keep size and order and map a null element to a null element.
 */
public class TypeMappingsImpl implements TypeMappings {

    /**
     * Builds the top-level session DTO from the session's own getters. The report name becomes the
     * DTO name, and lines and results are mapped by sibling methods in this class, so a change to
     * line or results mapping shows up here too.
     */
    @Override
    public PackingSessionDTO toPackingSessionDTO(PackingSession session) {
        if (session == null) {
            return null;
        }
        PackingSessionDTO packingSessionDTO = new PackingSessionDTO();
        packingSessionDTO.setId(session.getId());
        packingSessionDTO.setName(session.getReportName());
        packingSessionDTO.setPlanningDate(session.getPlanningDate());
        packingSessionDTO.setStartDate(session.getStartDate());
        packingSessionDTO.setEndDate(session.getEndDate());
        // The status enum travels as its constant name, so the client receives text; a null status
        // leaves the DTO status unset rather than sending the string "null".
        if (session.getStatus() != null) {
            packingSessionDTO.setStatus(session.getStatus().name());
        }
        // The session already holds its bonus structure as a PackingSessionBonusStructureDTO, so
        // it goes to the setter with no mapping step.
        packingSessionDTO.setBonusStructure(session.getBonusStructure());
        // Lines pass through toLineDTO(Collection), which builds a LinkedHashSet. Line DTOs that
        // compare equal collapse to one entry before being copied into the list, and the order of
        // the line map's values is kept.
        packingSessionDTO.setLines(new ArrayList<PackingSessionLineDTO>(toLineDTO(session.getLineMap().values())));
        // Session-wide results are worked out from the session's own totals, including per-hour
        // maps and the bonus target, not by summing the line DTOs built above.
        packingSessionDTO.setResults(toResultsDTO(session));
        return packingSessionDTO;
    }

    /**
     * Maps one line. The assigned group's mapped instructions become a flat instruction list, the
     * group is also sent whole, stations are reduced to PackingSessionStationDTO entries, and each
     * of the three per-UUID result maps becomes a single ResultsDTO.
     */
    @Override
    public PackingSessionLineDTO toLineDTO(SessionLine line) {
        if (line == null) {
            return null;
        }
        PackingSessionLineDTO packingSessionLineDTO = new PackingSessionLineDTO();
        // With no assigned group this is null, so the DTO gets null instructions rather than an
        // empty list.
        List<PackInstruction> list = lineAssignedPackInstructionGroupMappedInstructions(line);
        packingSessionLineDTO.setInstructions(packInstructionListToPackInstructionDTOList(list));
        // The same group appears twice on the DTO: unpacked into the instruction list above, and
        // here as a PackInstructionGroupDTO keeping its five fixed slots and checksum. A line with
        // no group gets null for both.
        packingSessionLineDTO.setPackInstructionGroupDTO(toPackingGroupDTO(line.getAssignedPackInstructionGroup()));
        // A null line id leaves the DTO id unset instead of sending "null".
        if (line.getId() != null) {
            packingSessionLineDTO.setId(line.getId().toString());
        }
        packingSessionLineDTO.setName(line.getName());
        packingSessionLineDTO.setStations(stationListToPackingSessionStationDTOList(line.getStations()));
        packingSessionLineDTO.setScaleResults(uUIDScaleTotalsTypeMapToResultsDTO(line.getScaleResults()));
        packingSessionLineDTO.setBarcodeResults(uUIDBarcodeTotalsTypeMapToResultsDTO(line.getBarcodeResults()));
        packingSessionLineDTO.setWasteResults(uUIDWasteTotalsTypeMapToResultsDTO(line.getWasteResults()));
        fillLineGroupFromId(packingSessionLineDTO, line);
        // These two run after every setter above, so the plain field copies never replace anything
        // they write to the DTO.
        fillLineInstructions(packingSessionLineDTO, line);
        return packingSessionLineDTO;
    }

    /**
     * List form of the line mapper. Unlike toLineDTO(Collection), which fills a set, this keeps
     * duplicates and nulls one for one, so the output has exactly lines.size() entries.
     */
    @Override
    public List<PackingSessionLineDTO> toLinesDTO(List<SessionLine> lines) {
        if (lines == null) {
            return null;
        }
        // Pre-sized to the input so the output list holds one entry per input line in the same
        // position.
        List<PackingSessionLineDTO> list = new ArrayList<PackingSessionLineDTO>(lines.size());
        for (SessionLine sessionLine : lines) {
            list.add(toLineDTO(sessionLine));
        }
        return list;
    }

    /**
     * Maps one material and lays its image's fields out flat on the DTO: image id, checksum,
     * original-file checksum, fileSize as size, imageNumber as file, extension, and missingGraders
     * as required.
     */
    @Override
    public MaterialDTO toMaterialList(Material<?> material) {
        if (material == null) {
            return null;
        }
        MaterialDTO materialDTO = new MaterialDTO();
        if (material.getId() != null) {
            materialDTO.setId(material.getId().toString());
        }
        // Each image helper reads material.getImages() again and returns null when there is no
        // image, so every optional field below is guarded on its own and a material without an
        // image leaves all of them unset.
        UUID id = materialImagesId(material);
        if (id != null) {
            materialDTO.setImageId(id.toString());
        }
        Integer checksum = materialImagesChecksum(material);
        if (checksum != null) {
            materialDTO.setChecksum(checksum);
        }
        Integer originalFileChecksum = materialImagesOriginalFileChecksum(material);
        if (originalFileChecksum != null) {
            materialDTO.setOriginalFileChecksum(originalFileChecksum);
        }
        Integer fileSize = materialImagesFileSize(material);
        if (fileSize != null) {
            materialDTO.setSize(fileSize);
        }
        Integer imageNumber = materialImagesImageNumber(material);
        if (imageNumber != null) {
            materialDTO.setFile(imageNumber);
        }
        // The extension is copied without a null check, unlike the integer fields above, so a null
        // extension is written to the DTO as null.
        materialDTO.setExtension(materialImagesExtension(material));
        // The helper returns 0 rather than null when there is no image, so required is always
        // written.
        int missingGraders = materialImagesMissingGraders(material);
        materialDTO.setRequired(missingGraders);
        materialDTO.setName(material.getName());
        // A null category id leaves the DTO field unset; otherwise it travels as the UUID's string
        // form.
        if (material.getMaterialCategoryId() != null) {
            materialDTO.setMaterialCategoryId(material.getMaterialCategoryId().toString());
        }
        return materialDTO;
    }

    /**
     * Rebuilds a material from the flat DTO produced by toMaterialList, splitting the image fields
     * back out into a MaterialImage.
     */
    @Override
    public Material toMaterial(MaterialDTO dto) {
        if (dto == null) {
            return null;
        }
        Material material = new Material();
        // The DTO is non-null here, so materialDTOToMaterialImage always returns a new
        // MaterialImage. The material gets an image object even when the DTO carried no image
        // fields.
        material.setImages(materialDTOToMaterialImage(dto));
        if (dto.getId() != null) {
            // UUID.fromString throws IllegalArgumentException on a malformed id; the image and
            // category ids below behave the same way. A null id leaves the field unset.
            material.setId(UUID.fromString(dto.getId()));
        }
        material.setName(dto.getName());
        // The image id is written to the material as well as to the image built above.
        if (dto.getImageId() != null) {
            material.setImageId(UUID.fromString(dto.getImageId()));
        }
        if (dto.getMaterialCategoryId() != null) {
            material.setMaterialCategoryId(UUID.fromString(dto.getMaterialCategoryId()));
        }
        return material;
    }

    /**
     * Builds a station from the client-side DTO. Only staff count, station number, id and the
     * instruction group are copied; the DTO's grader number and station names are not carried into
     * the new Station.
     */
    @Override
    public Station toStation(PackingSessionStationDTO dto) {
        if (dto == null) {
            return null;
        }
        Station station = new Station();
        // A null staff count is skipped, so the new Station keeps whatever value its constructor
        // gives it.
        if (dto.getStaffCountAtStation() != null) {
            station.setStaffCountAtStation(dto.getStaffCountAtStation());
        }
        station.setStationNumber(dto.getStationNumber());
        station.setId(dto.getId());
        // The group goes through toPackingGroup, which rebuilds each of its five instruction slots
        // through toPackInstruction, so a whole nested group is rebuilt for every station.
        station.setPackInstructionGroup(toPackingGroup(dto.getPackInstructionGroup()));
        return station;
    }

    /**
     * Set form used by toPackingSessionDTO. The LinkedHashSet keeps the source iteration order but
     * relies on PackingSessionLineDTO equals and hashCode, so two lines that map to equal DTOs
     * appear once. A null line maps to null, and the set holds at most one null, so several null
     * lines collapse to a single entry.
     */
    @Override
    public Set<PackingSessionLineDTO> toLineDTO(Collection<SessionLine> lines) {
        if (lines == null) {
            return null;
        }
        // Pre-sized for lines.size() entries, so filling it never triggers a rehash.
        Set<PackingSessionLineDTO> set_ = new LinkedHashSet<>(lines.size());
        for (SessionLine sessionLine : lines) {
            set_.add(toLineDTO(sessionLine));
        }
        return set_;
    }

    /**
     * Maps a grader to a StationSelectDTO. The id travels as a string and the status as its enum
     * constant name; the enabled and selected flags are copied straight across. A null id or
     * status leaves the matching DTO field unset.
     */
    @Override
    public StationSelectDTO toGraderSelectDTO(Grader grader) {
        if (grader == null) {
            return null;
        }
        StationSelectDTO stationSelectDTO = new StationSelectDTO();
        if (grader.getId() != null) {
            stationSelectDTO.setId(grader.getId().toString());
        }
        stationSelectDTO.setGraderNumber(grader.getGraderNumber());
        stationSelectDTO.setStationNumber(grader.getStationNumber());
        stationSelectDTO.setEnabled(grader.isEnabled());
        stationSelectDTO.setSelected(grader.isSelected());
        if (grader.getStatus() != null) {
            stationSelectDTO.setStatus(grader.getStatus().name());
        }
        stationSelectDTO.setStationFullName(grader.getStationFullName());
        stationSelectDTO.setStationShortName(grader.getStationShortName());
        return stationSelectDTO;
    }

    /**
     * Takes any Collection, so the output order is the collection's iteration order; a source with
     * no fixed order gives a list with no fixed order.
     */
    @Override
    public List<StationSelectDTO> toGradersSelectList(Collection<Grader> graders) {
        if (graders == null) {
            return null;
        }
        List<StationSelectDTO> list = new ArrayList<StationSelectDTO>(graders.size());
        for (Grader grader : graders) {
            list.add(toGraderSelectDTO(grader));
        }
        return list;
    }

    /**
     * Flattens a station's identity and running totals into one detail DTO. Scale totals feed the
     * weighed fields and barcode totals feed the scanned fields, so weighedBoxes comes from
     * getScaleTotalBoxes while scannedBoxes comes from getBarcodeTotalBoxes.
     */
    @Override
    public StationDetailsDTO toStationDetailDTO(Station station) {
        if (station == null) {
            return null;
        }
        StationDetailsDTO stationDetailsDTO = new StationDetailsDTO();
        stationDetailsDTO.setWeighedBoxes(station.getScaleTotalBoxes());
        stationDetailsDTO.setWeighedPallets(station.getScaleTotalPallets());
        stationDetailsDTO.setWeighedEkwEquivalent(station.getWeighedEkwEquivalent());
        stationDetailsDTO.setWastePercentageScale(station.getScaleWastePercentage());
        stationDetailsDTO.setWastePercentageBarcode(station.getBarcodeWastePercentage());
        stationDetailsDTO.setTotalWasteWeight(station.getTotalWasteWeight());
        stationDetailsDTO.setWeighedEkwCount(station.getScaleTotalEkwCount());
        stationDetailsDTO.setScannedEkwCount(station.getScannedEkwCount());
        stationDetailsDTO.setScannedBoxes(station.getBarcodeTotalBoxes());
        stationDetailsDTO.setScannedPallets(station.getBarcodeTotalPallets());
        stationDetailsDTO.setScannedEkwEquivalent(station.getScannedEkwEquivalent());
        // The barcode count is widened to a boxed Double for the DTO.
        stationDetailsDTO.setTotalScannedCount(Double.valueOf(station.getBarcodeTotalCount()));
        stationDetailsDTO.setTotalWeighedWeight(station.getTotalWeighedWeight());
        // A null station id leaves the DTO id unset; otherwise it travels as the UUID's string
        // form.
        if (station.getId() != null) {
            stationDetailsDTO.setId(station.getId().toString());
        }
        stationDetailsDTO.setGraderNumber(station.getGraderNumber());
        stationDetailsDTO.setStationNumber(station.getStationNumber());
        stationDetailsDTO.setStationFullName(station.getStationFullName());
        stationDetailsDTO.setStationShortName(station.getStationShortName());
        stationDetailsDTO.setStaffCountAtStation(station.getStaffCountAtStation());
        stationDetailsDTO.setLineName(station.getLineName());
        stationDetailsDTO.setTotalScannedWeight(station.getTotalScannedWeight());
        stationDetailsDTO.setTotalWasteCount(station.getTotalWasteCount());
        stationDetailsDTO.setTimeOfLateScannedTransaction(station.getTimeOfLateScannedTransaction());
        stationDetailsDTO.setTotalWeighedCount(station.getTotalWeighedCount());
        stationDetailsDTO.setTimeOfLastWeighedTransaction(station.getTimeOfLastWeighedTransaction());
        return stationDetailsDTO;
    }

    /**
     * Each station goes through toStationDetailDTO, so a null station yields a null entry at the
     * same index.
     */
    @Override
    public List<StationDetailsDTO> toStationDetailDTOs(List<Station> stations) {
        if (stations == null) {
            return null;
        }
        List<StationDetailsDTO> list = new ArrayList<StationDetailsDTO>(stations.size());
        for (Station station : stations) {
            list.add(toStationDetailDTO(station));
        }
        return list;
    }

    /**
     * Rebuilds a line from its DTO with only its id, name and stations; instructions, the group
     * DTO and the three result DTOs are not copied onto the new SessionLine.
     */
    @Override
    public SessionLine toLine(PackingSessionLineDTO lineDTO) {
        if (lineDTO == null) {
            return null;
        }
        SessionLine sessionLine = new SessionLine();
        // UUID.fromString throws IllegalArgumentException on a malformed id; a null id leaves the
        // line id unset.
        if (lineDTO.getId() != null) {
            sessionLine.setId(UUID.fromString(lineDTO.getId()));
        }
        sessionLine.setName(lineDTO.getName());
        // Stations are appended to the list the new SessionLine already exposes rather than set.
        // If that list is null the DTO stations are dropped, and if the DTO list is null nothing
        // is added.
        if (sessionLine.getStations() != null) {
            // Each DTO station goes through toStation, so every station's instruction group is
            // rebuilt as well.
            List<Station<?>> list = packingSessionStationDTOListToStationList(lineDTO.getStations());
            if (list != null) {
                sessionLine.getStations().addAll(list);
            }
        }
        return sessionLine;
    }

    /**
     * A group has exactly five fixed instruction slots. Each slot is mapped on its own and an
     * empty slot stays null, so the DTO keeps the same slot positions; for example, a group with
     * only slots 1 and 3 filled yields a DTO with instruction2, 4 and 5 null.
     */
    @Override
    public PackInstructionGroupDTO toPackingGroupDTO(PackInstructionGroup group) {
        if (group == null) {
            return null;
        }
        PackInstructionGroupDTO packInstructionGroupDTO = new PackInstructionGroupDTO();
        packInstructionGroupDTO.setId(group.getId());
        packInstructionGroupDTO.setInstruction1(toSessionLineInstruction(group.getInstruction1()));
        packInstructionGroupDTO.setInstruction2(toSessionLineInstruction(group.getInstruction2()));
        packInstructionGroupDTO.setInstruction3(toSessionLineInstruction(group.getInstruction3()));
        packInstructionGroupDTO.setInstruction4(toSessionLineInstruction(group.getInstruction4()));
        packInstructionGroupDTO.setInstruction5(toSessionLineInstruction(group.getInstruction5()));
        packInstructionGroupDTO.setChecksum(group.getChecksum());
        return packInstructionGroupDTO;
    }

    /**
     * Rebuilds the id and the five slots from the DTO, each slot through toPackInstruction so a
     * null slot stays null. The group checksum sent out by toPackingGroupDTO is not set on the
     * rebuilt group here.
     */
    @Override
    public PackInstructionGroup toPackingGroup(PackInstructionGroupDTO group) {
        if (group == null) {
            return null;
        }
        PackInstructionGroup packInstructionGroup = new PackInstructionGroup();
        packInstructionGroup.setId(group.getId());
        packInstructionGroup.setInstruction1(toPackInstruction(group.getInstruction1()));
        packInstructionGroup.setInstruction2(toPackInstruction(group.getInstruction2()));
        packInstructionGroup.setInstruction3(toPackInstruction(group.getInstruction3()));
        packInstructionGroup.setInstruction4(toPackInstruction(group.getInstruction4()));
        packInstructionGroup.setInstruction5(toPackInstruction(group.getInstruction5()));
        return packInstructionGroup;
    }

    /**
     * Converts one instruction to its DTO, pulling in nested mappers for the missing-grader
     * details, the three material images, the overall barcode summary and the per-date summaries.
     */
    @Override
    public PackInstructionDTO toSessionLineInstruction(PackInstruction instruction) {
        if (instruction == null) {
            return null;
        }
        PackInstructionDTO packInstructionDTO = new PackInstructionDTO();
        // The details list keeps its size and order; a null list reaches the DTO as null rather
        // than as an empty list.
        List<InstructionMissingGraderDetails> list = instruction.getMissingGraderInformation();
        packInstructionDTO.setMissingGraderInformation(instructionMissingGraderDetailsListToInstructionMissingGraderDetailsDTOList(list));
        packInstructionDTO.setId(instruction.getId());
        packInstructionDTO.setName(instruction.getName());
        if (instruction.getFileNumber() != null) {
            // Sent as text, and toPackInstruction parses it back with Integer.parseInt, so the
            // value must stay a decimal integer string. A null file number leaves the DTO field
            // unset.
            packInstructionDTO.setFileNumber(String.valueOf(instruction.getFileNumber()));
        }
        // Deleted is always written here from a boolean getter; toPackInstruction copies it back
        // only when the DTO value is non-null.
        packInstructionDTO.setDeleted(instruction.isDeleted());
        packInstructionDTO.setChecksum(instruction.getChecksum());
        packInstructionDTO.setDescription(instruction.getDescription());
        // The numeric fields are copied as they are in this direction. toPackInstruction copies
        // most of them back only when non-null, so a null sent to the client leaves the
        // instruction's own value when it returns.
        packInstructionDTO.setBerryWeight(instruction.getBerryWeight());
        packInstructionDTO.setBerrySizeLow(instruction.getBerrySizeLow());
        packInstructionDTO.setBerrySizeHigh(instruction.getBerrySizeHigh());
        packInstructionDTO.setLowLimit(instruction.getLowLimit());
        packInstructionDTO.setHighLimit(instruction.getHighLimit());
        packInstructionDTO.setUnitWeight(instruction.getUnitWeight());
        packInstructionDTO.setUnitsPerPallet(instruction.getUnitsPerPallet());
        packInstructionDTO.setUnitsPerBox(instruction.getUnitsPerBox());
        packInstructionDTO.setCentsBonusPerStaffMember(instruction.getCentsBonusPerStaffMember());
        packInstructionDTO.setTokenRating(instruction.getTokenRating());
        packInstructionDTO.setTokenEkwRate(instruction.getTokenEkwRate());
        packInstructionDTO.setTareLowLimit(instruction.getTareLowLimit());
        packInstructionDTO.setTareHighLimit(instruction.getTareHighLimit());
        packInstructionDTO.setLockoutLowLimit(instruction.getLockoutLowLimit());
        packInstructionDTO.setLockoutDelay(instruction.getLockoutDelay());
        packInstructionDTO.setMissingGraders(instruction.getMissingGraders());
        // Each of the three image slots is mapped on its own through toMaterialList; an empty slot
        // stays null.
        packInstructionDTO.setImage1(toMaterialList(instruction.getImage1()));
        packInstructionDTO.setImage2(toMaterialList(instruction.getImage2()));
        packInstructionDTO.setImage3(toMaterialList(instruction.getImage3()));
        // The overall summary carries only the created and scanned barcode counts.
        packInstructionDTO.setSummary(toBarcodeBatchSummaryDTO(instruction.getSummary()));
        packInstructionDTO.setDailySummaries(
                localDateBarcodeBatchSummaryMapToLocalDateBarcodeBatchSummaryDTOMap(instruction.getDailySummaries()));
        // The four count flags are copied without null checks in both directions.
        packInstructionDTO.setBoxCountWarning(instruction.getBoxCountWarning());
        packInstructionDTO.setBoxCountReached(instruction.getBoxCountReached());
        packInstructionDTO.setPalletCountWarning(instruction.getPalletCountWarning());
        packInstructionDTO.setPalletCountReached(instruction.getPalletCountReached());
        // Printed and scanned totals are written here only; toPackInstruction does not read them
        // back.
        packInstructionDTO.setTotalPrinted(instruction.getTotalPrinted());
        packInstructionDTO.setTotalScanned(instruction.getTotalScanned());
        return packInstructionDTO;
    }

    /**
     * Rebuilds an instruction from its DTO. Most optional numbers are null-guarded, so a missing
     * value leaves the new PackInstruction's own starting value rather than writing null. Images,
     * the summary, daily summaries, the checksum and the four count flags are set without guards.
     */
    @Override
    public PackInstruction toPackInstruction(PackInstructionDTO instruction) {
        if (instruction == null) {
            return null;
        }
        PackInstruction packInstruction = new PackInstruction();
        // Each image goes through toMaterial, so a null image stays null while a present one
        // always comes back with a MaterialImage attached.
        packInstruction.setImage1(toMaterial(instruction.getImage1()));
        packInstruction.setImage2(toMaterial(instruction.getImage2()));
        packInstruction.setImage3(toMaterial(instruction.getImage3()));
        packInstruction.setDescription(instruction.getDescription());
        packInstruction.setId(instruction.getId());
        packInstruction.setName(instruction.getName());
        // Each guard below follows the same pattern: when the DTO sends null, the setter is not
        // called at all.
        if (instruction.getBerryWeight() != null) {
            packInstruction.setBerryWeight(instruction.getBerryWeight());
        }
        if (instruction.getBerrySizeLow() != null) {
            packInstruction.setBerrySizeLow(instruction.getBerrySizeLow());
        }
        if (instruction.getBerrySizeHigh() != null) {
            packInstruction.setBerrySizeHigh(instruction.getBerrySizeHigh());
        }
        if (instruction.getLowLimit() != null) {
            packInstruction.setLowLimit(instruction.getLowLimit());
        }
        if (instruction.getHighLimit() != null) {
            packInstruction.setHighLimit(instruction.getHighLimit());
        }
        if (instruction.getFileNumber() != null) {
            // Round trip with toSessionLineInstruction: a file number of 42 travels as "42" and
            // comes back as 42. A string that is not a plain decimal integer throws
            // NumberFormatException, and a null string leaves the file number unset.
            packInstruction.setFileNumber(Integer.parseInt(instruction.getFileNumber()));
        }
        if (instruction.getUnitWeight() != null) {
            packInstruction.setUnitWeight(instruction.getUnitWeight());
        }
        if (instruction.getUnitsPerPallet() != null) {
            packInstruction.setUnitsPerPallet(instruction.getUnitsPerPallet());
        }
        if (instruction.getUnitsPerBox() != null) {
            packInstruction.setUnitsPerBox(instruction.getUnitsPerBox());
        }
        if (instruction.getCentsBonusPerStaffMember() != null) {
            packInstruction.setCentsBonusPerStaffMember(instruction.getCentsBonusPerStaffMember());
        }
        if (instruction.getTokenRating() != null) {
            packInstruction.setTokenRating(instruction.getTokenRating());
        }
        if (instruction.getTokenEkwRate() != null) {
            packInstruction.setTokenEkwRate(instruction.getTokenEkwRate());
        }
        if (instruction.getTareLowLimit() != null) {
            packInstruction.setTareLowLimit(instruction.getTareLowLimit());
        }
        if (instruction.getTareHighLimit() != null) {
            packInstruction.setTareHighLimit(instruction.getTareHighLimit());
        }
        if (instruction.getLockoutLowLimit() != null) {
            packInstruction.setLockoutLowLimit(instruction.getLockoutLowLimit());
        }
        if (instruction.getLockoutDelay() != null) {
            packInstruction.setLockoutDelay(instruction.getLockoutDelay());
        }
        // Unlike the optional numbers above, the checksum is copied even when null.
        packInstruction.setChecksum(instruction.getChecksum());
        // Deleted is a boxed value on the DTO; null leaves the new instruction's deleted state as
        // constructed.
        if (instruction.getDeleted() != null) {
            packInstruction.setDeleted(instruction.getDeleted());
        }
        // A null missing-graders value from the DTO leaves the field as constructed.
        if (instruction.getMissingGraders() != null) {
            packInstruction.setMissingGraders(instruction.getMissingGraders());
        }
        // The summary goes through toBarcodeBatchSummary, so a null DTO summary sets null on the
        // instruction.
        packInstruction.setSummary(toBarcodeBatchSummary(instruction.getSummary()));
        // Daily summaries come back ordered by date, whatever order the DTO map carried.
        packInstruction
                .setDailySummaries(localDateBarcodeBatchSummaryDTOMapToLocalDateBarcodeBatchSummaryTreeMap(instruction.getDailySummaries()));
        packInstruction.setBoxCountWarning(instruction.getBoxCountWarning());
        packInstruction.setBoxCountReached(instruction.getBoxCountReached());
        packInstruction.setPalletCountWarning(instruction.getPalletCountWarning());
        packInstruction.setPalletCountReached(instruction.getPalletCountReached());
        return packInstruction;
    }

    /**
     * Session-wide totals. Barcode getters fill the scanned fields, scale getters the weighed
     * fields and waste getters the waste fields, and two helpers supply the per-hour maps. Unlike
     * the line and station variants, the target comes from the bonus structure, and the session id
     * is stamped on the result.
     */
    @Override
    public ResultsDTO toResultsDTO(PackingSession<?> session) {
        if (session == null) {
            return null;
        }
        ResultsDTO resultsDTO = new ResultsDTO();
        // A null session id leaves packingSessionId unset; otherwise it travels as the UUID's
        // string form.
        if (session.getId() != null) {
            resultsDTO.setPackingSessionId(session.getId().toString());
        }
        // Target comes from the bonus structure's unit count widened to double, so 120 becomes
        // 120.0. With no bonus structure the target stays unset.
        Integer numberOfUnitsOfTargetReachEKW = sessionBonusStructureNumberOfUnitsOfTargetReachEKW(session);
        if (numberOfUnitsOfTargetReachEKW != null) {
            resultsDTO.setTarget(numberOfUnitsOfTargetReachEKW.doubleValue());
        }
        // scannedUnits is the barcode unit count; totalScannedCount is copied separately further
        // down from its own getter.
        resultsDTO.setScannedUnits(session.getBarcodeTotalCount());
        resultsDTO.setScannedBoxes(session.getBarcodeTotalBoxes());
        resultsDTO.setScannedPallets(session.getBarcodeTotalPallets());
        resultsDTO.setScannedBonusEkw(session.getBarcodeTotalBonusEkw());
        resultsDTO.setScannedEkwCount(session.getBarcodeTotalEkwCount());
        resultsDTO.setScannedEkwEquivalent(session.getBarcodeTotalEkwEquivalent());
        resultsDTO.setScannedBonusCents(session.getBarcodeTotalBonusCents());
        resultsDTO.setWeighedUnits(session.getScaleTotalCount());
        resultsDTO.setWeighedBoxes(session.getScaleTotalBoxes());
        resultsDTO.setWeighedPallets(session.getScaleTotalPallets());
        resultsDTO.setWeighedBonusEkw(session.getScaleTotalBonusEkw());
        resultsDTO.setWeighedEkwCount(session.getScaleTotalEkwCount());
        resultsDTO.setWeighedEkwEquivalent(session.getScaleTotalEkwEquivalent());
        resultsDTO.setWeighedBonusCents(session.getScaleTotalBonusCents());
        resultsDTO.setTotalWasteCount(session.getWasteTotalCount());
        // Waste weight here comes from getWasteTotalKg.
        resultsDTO.setTotalWasteWeight(session.getWasteTotalKg());
        resultsDTO.setWastePercentageScale(session.getScaleWastePercentage());
        resultsDTO.setWastePercentageBarcode(session.getBarcodeWastePercentage());
        resultsDTO.setTimeOfFirstWeighedTransaction(session.getTimeOfFirstWeighedTransaction());
        resultsDTO.setTimeOfFirstScannedTransaction(session.getTimeOfFirstScannedTransaction());
        // The weighed and scanned per-hour maps come from two helpers that take the whole session;
        // only this session variant fills them.
        resultsDTO.setPerHourWeighedTotals(getPerHourTotals(session));
        resultsDTO.setPerHourScannedTotals(getPerHourBarcodeTotals(session));
        resultsDTO.setTotalScannedCount(session.getTotalScannedCount());
        resultsDTO.setTotalWeighedCount(session.getTotalWeighedCount());
        resultsDTO.setTotalScannedWeight(session.getTotalScannedWeight());
        resultsDTO.setTotalWeighedWeight(session.getTotalWeighedWeight());
        return resultsDTO;
    }

    /**
     * Same counts as the session variant but without the session id, first-transaction times or
     * per-hour maps; the target is the line's own getTargetEkw rather than a bonus-structure
     * value.
     */
    @Override
    public ResultsDTO toResultsDTO(SessionLine line) {
        if (line == null) {
            return null;
        }
        ResultsDTO resultsDTO = new ResultsDTO();
        resultsDTO.setTarget(line.getTargetEkw());
        resultsDTO.setScannedUnits(line.getBarcodeTotalCount());
        resultsDTO.setScannedBoxes(line.getBarcodeTotalBoxes());
        resultsDTO.setScannedPallets(line.getBarcodeTotalPallets());
        resultsDTO.setScannedBonusEkw(line.getBarcodeTotalBonusEkw());
        resultsDTO.setScannedEkwCount(line.getBarcodeTotalEkwCount());
        resultsDTO.setScannedEkwEquivalent(line.getBarcodeTotalEkwEquivalent());
        resultsDTO.setScannedBonusCents(line.getBarcodeTotalBonusCents());
        resultsDTO.setWeighedUnits(line.getScaleTotalCount());
        resultsDTO.setWeighedBoxes(line.getScaleTotalBoxes());
        resultsDTO.setWeighedPallets(line.getScaleTotalPallets());
        resultsDTO.setWeighedBonusEkw(line.getScaleTotalBonusEkw());
        resultsDTO.setWeighedEkwCount(line.getScaleTotalEkwCount());
        resultsDTO.setWeighedEkwEquivalent(line.getScaleTotalEkwEquivalent());
        resultsDTO.setWeighedBonusCents(line.getScaleTotalBonusCents());
        resultsDTO.setTotalWasteCount(line.getWasteTotalCount());
        // For a line, waste weight comes from getWasteTotalKg, matching the session variant.
        resultsDTO.setTotalWasteWeight(line.getWasteTotalKg());
        resultsDTO.setWastePercentageScale(line.getScaleWastePercentage());
        resultsDTO.setWastePercentageBarcode(line.getBarcodeWastePercentage());
        resultsDTO.setTotalScannedCount(line.getTotalScannedCount());
        resultsDTO.setTotalWeighedCount(line.getTotalWeighedCount());
        resultsDTO.setTotalScannedWeight(line.getTotalScannedWeight());
        resultsDTO.setTotalWeighedWeight(line.getTotalWeighedWeight());
        return resultsDTO;
    }

    /**
     * Matches the line variant field for field, except that waste weight comes from the station's
     * getTotalWasteWeight instead of a waste total in kilograms.
     */
    @Override
    public ResultsDTO toResultsDTO(Station<?> station) {
        if (station == null) {
            return null;
        }
        ResultsDTO resultsDTO = new ResultsDTO();
        resultsDTO.setTarget(station.getTargetEkw());
        resultsDTO.setScannedUnits(station.getBarcodeTotalCount());
        resultsDTO.setScannedBoxes(station.getBarcodeTotalBoxes());
        resultsDTO.setScannedPallets(station.getBarcodeTotalPallets());
        resultsDTO.setScannedBonusEkw(station.getBarcodeTotalBonusEkw());
        resultsDTO.setScannedEkwCount(station.getBarcodeTotalEkwCount());
        resultsDTO.setScannedEkwEquivalent(station.getBarcodeTotalEkwEquivalent());
        resultsDTO.setScannedBonusCents(station.getBarcodeTotalBonusCents());
        resultsDTO.setWeighedUnits(station.getScaleTotalCount());
        resultsDTO.setWeighedBoxes(station.getScaleTotalBoxes());
        resultsDTO.setWeighedPallets(station.getScaleTotalPallets());
        resultsDTO.setWeighedBonusEkw(station.getScaleTotalBonusEkw());
        resultsDTO.setWeighedEkwCount(station.getScaleTotalEkwCount());
        resultsDTO.setWeighedEkwEquivalent(station.getScaleTotalEkwEquivalent());
        resultsDTO.setWeighedBonusCents(station.getScaleTotalBonusCents());
        resultsDTO.setTotalWasteCount(station.getWasteTotalCount());
        resultsDTO.setTotalWasteWeight(station.getTotalWasteWeight());
        resultsDTO.setWastePercentageScale(station.getScaleWastePercentage());
        resultsDTO.setWastePercentageBarcode(station.getBarcodeWastePercentage());
        resultsDTO.setTotalScannedCount(station.getTotalScannedCount());
        resultsDTO.setTotalWeighedCount(station.getTotalWeighedCount());
        resultsDTO.setTotalScannedWeight(station.getTotalScannedWeight());
        resultsDTO.setTotalWeighedWeight(station.getTotalWeighedWeight());
        return resultsDTO;
    }

    /**
     * Fills only the scanned half of a ResultsDTO plus the target and the timestamps; weighed and
     * waste fields stay unset. Timestamps go through toLocalDateTime before being written.
     */
    @Override
    public ResultsDTO toResultsDTO(BarcodeTotalsType results) {
        if (results == null) {
            return null;
        }
        ResultsDTO resultsDTO = new ResultsDTO();
        // The totals' generic unit count becomes scannedUnits.
        resultsDTO.setScannedUnits(results.getUnitCount());
        resultsDTO.setScannedBoxes(results.getScannedBoxes());
        resultsDTO.setScannedPallets(results.getScannedPallets());
        resultsDTO.setScannedBonusEkw(results.getScannedBonusEkw());
        resultsDTO.setScannedEkwCount(results.getScannedEkwCount());
        resultsDTO.setScannedEkwEquivalent(results.getScannedEkwEquivalent());
        resultsDTO.setScannedBonusCents(results.getScannedBonusCents());
        resultsDTO.setTimeOfFirstScannedTransaction(toLocalDateTime(results.getTimeOfFirstWeighedTransaction()));
        resultsDTO.setTotalScannedCount(results.getTotalScannedCount());
        resultsDTO.setTotalScannedWeight(results.getTotalScannedWeight());
        resultsDTO.setTarget(results.getTarget());
        resultsDTO.setTimeOfFirstWeighedTransaction(toLocalDateTime(results.getTimeOfFirstWeighedTransaction()));
        return resultsDTO;
    }

    /**
     * Fills only the weighed half plus locks and the target; scanned and waste fields stay unset.
     */
    @Override
    public ResultsDTO toResultsDTO(ScaleTotalsType results) {
        if (results == null) {
            return null;
        }
        ResultsDTO resultsDTO = new ResultsDTO();
        // The totals' generic unit count becomes weighedUnits.
        resultsDTO.setWeighedUnits(results.getUnitCount());
        resultsDTO.setWeighedBoxes(results.getWeighedBoxes());
        resultsDTO.setWeighedPallets(results.getWeighedPallets());
        resultsDTO.setWeighedBonusEkw(results.getWeighedBonusEkw());
        resultsDTO.setWeighedEkwCount(results.getWeighedEkwCount());
        resultsDTO.setWeighedEkwEquivalent(results.getWeighedEkwEquivalent());
        resultsDTO.setWeighedBonusCents(results.getWeighedBonusCents());
        resultsDTO.setTimeOfFirstWeighedTransaction(toLocalDateTime(results.getTimeOfFirstWeighedTransaction()));
        resultsDTO.setTotalWeighedCount(results.getTotalWeighedCount());
        resultsDTO.setTotalWeighedWeight(results.getTotalWeighedWeight());
        // Locks are set only by the scale and session-totals variants.
        resultsDTO.setLocks(results.getLocks());
        resultsDTO.setTarget(results.getTarget());
        return resultsDTO;
    }

    /**
     * Only the waste count, waste weight, target and first time are written; the totals' unit
     * count becomes totalWasteCount.
     */
    @Override
    public ResultsDTO toResultsDTO(WasteTotalsType results) {
        if (results == null) {
            return null;
        }
        ResultsDTO resultsDTO = new ResultsDTO();
        resultsDTO.setTotalWasteCount(results.getUnitCount());
        resultsDTO.setTotalWasteWeight(results.getTotalWasteWeight());
        resultsDTO.setTarget(results.getTarget());
        resultsDTO.setTimeOfFirstWeighedTransaction(toLocalDateTime(results.getTimeOfFirstWeighedTransaction()));
        return resultsDTO;
    }

    /**
     * Writes the same fields as toResultsDTO(BarcodeTotalsType) into an existing DTO, so weighed
     * fields already in it survive. Calling both update methods on one DTO merges scale and
     * barcode totals, but target and timeOfFirstWeighedTransaction end up holding whichever update
     * ran last. A null totals object leaves the DTO untouched; a null dto with non-null totals
     * throws NullPointerException.
     */
    @Override
    public void updateWithBarcode(ResultsDTO dto, BarcodeTotalsType results) {
        if (results == null) {
            return;
        }
        dto.setScannedUnits(results.getUnitCount());
        dto.setScannedBoxes(results.getScannedBoxes());
        dto.setScannedPallets(results.getScannedPallets());
        dto.setScannedBonusEkw(results.getScannedBonusEkw());
        dto.setScannedEkwCount(results.getScannedEkwCount());
        dto.setScannedEkwEquivalent(results.getScannedEkwEquivalent());
        dto.setScannedBonusCents(results.getScannedBonusCents());
        dto.setTimeOfFirstScannedTransaction(toLocalDateTime(results.getTimeOfFirstWeighedTransaction()));
        dto.setTotalScannedCount(results.getTotalScannedCount());
        dto.setTotalScannedWeight(results.getTotalScannedWeight());
        dto.setTarget(results.getTarget());
        dto.setTimeOfFirstWeighedTransaction(toLocalDateTime(results.getTimeOfFirstWeighedTransaction()));
    }

    /**
     * Scale counterpart of updateWithBarcode: only the weighed fields, locks, target and the
     * weighed timestamp are overwritten, so scanned fields already in the DTO survive.
     */
    @Override
    public void updateWithScale(ResultsDTO dto, ScaleTotalsType results) {
        if (results == null) {
            return;
        }
        dto.setWeighedUnits(results.getUnitCount());
        dto.setWeighedBoxes(results.getWeighedBoxes());
        dto.setWeighedPallets(results.getWeighedPallets());
        dto.setWeighedBonusEkw(results.getWeighedBonusEkw());
        dto.setWeighedEkwCount(results.getWeighedEkwCount());
        dto.setWeighedEkwEquivalent(results.getWeighedEkwEquivalent());
        dto.setWeighedBonusCents(results.getWeighedBonusCents());
        dto.setTimeOfFirstWeighedTransaction(toLocalDateTime(results.getTimeOfFirstWeighedTransaction()));
        dto.setTotalWeighedCount(results.getTotalWeighedCount());
        dto.setTotalWeighedWeight(results.getTotalWeighedWeight());
        dto.setLocks(results.getLocks());
        dto.setTarget(results.getTarget());
    }

    /**
     * Copies every totals field one for one, including the two weight percentages that the other
     * variants leave unset; only the two timestamps need conversion through toLocalDateTime.
     */
    @Override
    public ResultsDTO toResultsDTO(SessionTotals results) {
        if (results == null) {
            return null;
        }
        ResultsDTO resultsDTO = new ResultsDTO();
        resultsDTO.setTotalScannedCount(results.getTotalScannedCount());
        resultsDTO.setTotalWeighedCount(results.getTotalWeighedCount());
        resultsDTO.setTotalWasteCount(results.getTotalWasteCount());
        resultsDTO.setTotalScannedWeight(results.getTotalScannedWeight());
        resultsDTO.setTotalWeighedWeight(results.getTotalWeighedWeight());
        resultsDTO.setTotalWasteWeight(results.getTotalWasteWeight());
        resultsDTO.setScannedEkwCount(results.getScannedEkwCount());
        resultsDTO.setWeighedEkwCount(results.getWeighedEkwCount());
        resultsDTO.setScannedEkwEquivalent(results.getScannedEkwEquivalent());
        resultsDTO.setWeighedEkwEquivalent(results.getWeighedEkwEquivalent());
        resultsDTO.setLocks(results.getLocks());
        resultsDTO.setTarget(results.getTarget());
        resultsDTO.setScannedBonusEkw(results.getScannedBonusEkw());
        resultsDTO.setScannedBonusCents(results.getScannedBonusCents());
        resultsDTO.setWeighedBonusEkw(results.getWeighedBonusEkw());
        resultsDTO.setWeighedBonusCents(results.getWeighedBonusCents());
        resultsDTO.setWeighedUnits(results.getWeighedUnits());
        resultsDTO.setWeighedBoxes(results.getWeighedBoxes());
        resultsDTO.setWeighedPallets(results.getWeighedPallets());
        resultsDTO.setScannedUnits(results.getScannedUnits());
        resultsDTO.setScannedBoxes(results.getScannedBoxes());
        resultsDTO.setScannedPallets(results.getScannedPallets());
        resultsDTO.setTimeOfFirstWeighedTransaction(toLocalDateTime(results.getTimeOfFirstWeighedTransaction()));
        resultsDTO.setTimeOfFirstScannedTransaction(toLocalDateTime(results.getTimeOfFirstScannedTransaction()));
        resultsDTO.setWastePercentageScale(results.getWastePercentageScale());
        resultsDTO.setWastePercentageBarcode(results.getWastePercentageBarcode());
        resultsDTO.setWeightPercentageScale(results.getWeightPercentageScale());
        resultsDTO.setWeightPercentageBarcode(results.getWeightPercentageBarcode());
        return resultsDTO;
    }

    /**
     * Copies a ResultsDTO into the report-side PackInstructionResultsDTO field for field. The
     * timestamps are already in DTO form here, so they pass straight through without conversion.
     */
    @Override
    public PackInstructionResultsDTO toPackInstructionResultsDTO(ResultsDTO results) {
        if (results == null) {
            return null;
        }
        PackInstructionResultsDTO packInstructionResultsDTO = new PackInstructionResultsDTO();
        // The session id is a string on both sides and is copied unchanged, null included.
        packInstructionResultsDTO.setPackingSessionId(results.getPackingSessionId());
        packInstructionResultsDTO.setTotalScannedCount(results.getTotalScannedCount());
        packInstructionResultsDTO.setTotalWeighedCount(results.getTotalWeighedCount());
        packInstructionResultsDTO.setTotalWasteCount(results.getTotalWasteCount());
        packInstructionResultsDTO.setTotalScannedWeight(results.getTotalScannedWeight());
        packInstructionResultsDTO.setTotalWeighedWeight(results.getTotalWeighedWeight());
        packInstructionResultsDTO.setTotalWasteWeight(results.getTotalWasteWeight());
        packInstructionResultsDTO.setScannedEkwCount(results.getScannedEkwCount());
        packInstructionResultsDTO.setWeighedEkwCount(results.getWeighedEkwCount());
        packInstructionResultsDTO.setScannedEkwEquivalent(results.getScannedEkwEquivalent());
        packInstructionResultsDTO.setWeighedEkwEquivalent(results.getWeighedEkwEquivalent());
        packInstructionResultsDTO.setLocks(results.getLocks());
        packInstructionResultsDTO.setTarget(results.getTarget());
        packInstructionResultsDTO.setScannedBonusEkw(results.getScannedBonusEkw());
        packInstructionResultsDTO.setScannedBonusCents(results.getScannedBonusCents());
        packInstructionResultsDTO.setWeighedBonusEkw(results.getWeighedBonusEkw());
        packInstructionResultsDTO.setWeighedBonusCents(results.getWeighedBonusCents());
        packInstructionResultsDTO.setWeighedUnits(results.getWeighedUnits());
        packInstructionResultsDTO.setWeighedBoxes(results.getWeighedBoxes());
        packInstructionResultsDTO.setWeighedPallets(results.getWeighedPallets());
        packInstructionResultsDTO.setScannedUnits(results.getScannedUnits());
        packInstructionResultsDTO.setScannedBoxes(results.getScannedBoxes());
        packInstructionResultsDTO.setScannedPallets(results.getScannedPallets());
        packInstructionResultsDTO.setTimeOfFirstWeighedTransaction(results.getTimeOfFirstWeighedTransaction());
        packInstructionResultsDTO.setTimeOfFirstScannedTransaction(results.getTimeOfFirstScannedTransaction());
        // Per-hour maps are copied into new TreeMaps, so adding or removing hours on the source
        // does not change the report; the value objects themselves are shared. A null map leaves
        // the field unset.
        TreeMap treeMap = results.getPerHourWeighedTotals();
        if (treeMap != null) {
            packInstructionResultsDTO.setPerHourWeighedTotals(new TreeMap<>(treeMap));
        }
        treeMap = results.getPerHourScannedTotals();
        if (treeMap != null) {
            packInstructionResultsDTO.setPerHourScannedTotals(new TreeMap<>(treeMap));
        }
        // The percentages are copied as they are, null included.
        packInstructionResultsDTO.setWastePercentageScale(results.getWastePercentageScale());
        packInstructionResultsDTO.setWastePercentageBarcode(results.getWastePercentageBarcode());
        packInstructionResultsDTO.setWeightPercentageScale(results.getWeightPercentageScale());
        packInstructionResultsDTO.setWeightPercentageBarcode(results.getWeightPercentageBarcode());
        // The five list properties are appended to the lists the new DTO already holds, not
        // replaced. If the DTO exposes no list, the source entries are dropped; if the source list
        // is null, nothing is added. Elements are shared, not copied.
        if (packInstructionResultsDTO.getAllImportAnnotations() != null) {
            List list = results.getAllImportAnnotations();
            if (list != null) {
                packInstructionResultsDTO.getAllImportAnnotations().addAll(list);
            }
        }
        if (packInstructionResultsDTO.getAllFields() != null) {
            List list = results.getAllFields();
            if (list != null) {
                packInstructionResultsDTO.getAllFields().addAll(list);
            }
        }
        if (packInstructionResultsDTO.getAllConstructorParameters() != null) {
            List list = results.getAllConstructorParameters();
            if (list != null) {
                packInstructionResultsDTO.getAllConstructorParameters().addAll(list);
            }
        }
        if (packInstructionResultsDTO.getAllConstructorBodies() != null) {
            List list = results.getAllConstructorBodies();
            if (list != null) {
                packInstructionResultsDTO.getAllConstructorBodies().addAll(list);
            }
        }
        if (packInstructionResultsDTO.getComponentReferences() != null) {
            List list = results.getComponentReferences();
            if (list != null) {
                packInstructionResultsDTO.getComponentReferences().addAll(list);
            }
        }
        return packInstructionResultsDTO;
    }

    /**
     * Only the created and scanned counts travel. The reverse mapper below copies the same two
     * fields back, so a round trip keeps both.
     */
    @Override
    public BarcodeBatchSummaryDTO toBarcodeBatchSummaryDTO(BarcodeBatchSummary summary) {
        if (summary == null) {
            return null;
        }
        BarcodeBatchSummaryDTO barcodeBatchSummaryDTO = new BarcodeBatchSummaryDTO();
        barcodeBatchSummaryDTO.setBarcodesCreated(summary.getBarcodesCreated());
        barcodeBatchSummaryDTO.setBarcodesScanned(summary.getBarcodesScanned());
        return barcodeBatchSummaryDTO;
    }

    /**
     * Builds a new summary from the two counts; the method that builds dated TreeMaps uses this
     * for each value.
     */
    @Override
    public BarcodeBatchSummary toBarcodeBatchSummary(BarcodeBatchSummaryDTO summary) {
        if (summary == null) {
            return null;
        }
        BarcodeBatchSummary barcodeBatchSummary = new BarcodeBatchSummary();
        barcodeBatchSummary.setBarcodesCreated(summary.getBarcodesCreated());
        barcodeBatchSummary.setBarcodesScanned(summary.getBarcodesScanned());
        return barcodeBatchSummary;
    }

    /**
     * Returns null, not an empty list, when the line has no group; otherwise it passes on whatever
     * getMappedInstructions returns, unchanged.
     */
    private List<PackInstruction> lineAssignedPackInstructionGroupMappedInstructions(SessionLine sessionLine) {
        PackInstructionGroup assignedPackInstructionGroup = sessionLine.getAssignedPackInstructionGroup();
        if (assignedPackInstructionGroup == null) {
            return null;
        }
        return assignedPackInstructionGroup.getMappedInstructions();
    }

    /**
     * Each instruction goes through toSessionLineInstruction, so the whole nested instruction tree
     * is mapped for every entry.
     */
    protected List<PackInstructionDTO> packInstructionListToPackInstructionDTOList(List<PackInstruction> list) {
        if (list == null) {
            return null;
        }
        List<PackInstructionDTO> list_1 = new ArrayList<PackInstructionDTO>(list.size());
        for (PackInstruction packInstruction : list) {
            list_1.add(toSessionLineInstruction(packInstruction));
        }
        return list_1;
    }

    /**
     * Lighter than toStationDetailDTO: identity, names, staff count and the instruction group,
     * with no totals. The id is set as is, with no string conversion.
     */
    protected PackingSessionStationDTO objectStationToPackingSessionStationDTO(Station<?> station) {
        if (station == null) {
            return null;
        }
        PackingSessionStationDTO packingSessionStationDTO = new PackingSessionStationDTO();
        packingSessionStationDTO.setId(station.getId());
        packingSessionStationDTO.setPackInstructionGroup(toPackingGroupDTO(station.getPackInstructionGroup()));
        packingSessionStationDTO.setStationNumber(station.getStationNumber());
        packingSessionStationDTO.setGraderNumber(station.getGraderNumber());
        packingSessionStationDTO.setStaffCountAtStation(station.getStaffCountAtStation());
        packingSessionStationDTO.setStationFullName(station.getStationFullName());
        packingSessionStationDTO.setStationShortName(station.getStationShortName());
        return packingSessionStationDTO;
    }

    /**
     * Each station goes through the mapper above, so a null station yields a null entry at the
     * same index.
     */
    protected List<PackingSessionStationDTO> stationListToPackingSessionStationDTOList(List<Station<?>> list) {
        if (list == null) {
            return null;
        }
        List<PackingSessionStationDTO> list_1 = new ArrayList<PackingSessionStationDTO>(list.size());
        for (Station<?> station : list) {
            list_1.add(objectStationToPackingSessionStationDTO(station));
        }
        return list_1;
    }

    /**
     * Returns null only for a null map; any non-null map, even an empty one, yields a new
     * ResultsDTO.
     */
    protected ResultsDTO uUIDScaleTotalsTypeMapToResultsDTO(Map<UUID, ScaleTotalsType> map) {
        if (map == null) {
            return null;
        }
        ResultsDTO resultsDTO = new ResultsDTO();
        return resultsDTO;
    }

    /**
     * Same rule as the scale variant: null for a null map, otherwise a new ResultsDTO.
     */
    protected ResultsDTO uUIDBarcodeTotalsTypeMapToResultsDTO(Map<UUID, BarcodeTotalsType> map) {
        if (map == null) {
            return null;
        }
        ResultsDTO resultsDTO = new ResultsDTO();
        return resultsDTO;
    }

    /**
     * Same rule as the scale variant: null for a null map, otherwise a new ResultsDTO.
     */
    protected ResultsDTO uUIDWasteTotalsTypeMapToResultsDTO(Map<UUID, WasteTotalsType> map) {
        if (map == null) {
            return null;
        }
        ResultsDTO resultsDTO = new ResultsDTO();
        return resultsDTO;
    }

    /**
     * These image helpers assume a non-null material, which callers check first. Each returns null
     * when the material has no image.
     */
    private UUID materialImagesId(Material<?> material) {
        MaterialImage<?> images = material.getImages();
        if (images == null) {
            return null;
        }
        return images.getId();
    }

    private Integer materialImagesChecksum(Material<?> material) {
        MaterialImage<?> images = material.getImages();
        if (images == null) {
            return null;
        }
        return images.getChecksum();
    }

    private Integer materialImagesOriginalFileChecksum(Material<?> material) {
        MaterialImage<?> images = material.getImages();
        if (images == null) {
            return null;
        }
        return images.getOriginalFileChecksum();
    }

    private Integer materialImagesFileSize(Material<?> material) {
        MaterialImage<?> images = material.getImages();
        if (images == null) {
            return null;
        }
        return images.getFileSize();
    }

    private Integer materialImagesImageNumber(Material<?> material) {
        MaterialImage<?> images = material.getImages();
        if (images == null) {
            return null;
        }
        return images.getImageNumber();
    }

    private String materialImagesExtension(Material<?> material) {
        MaterialImage<?> images = material.getImages();
        if (images == null) {
            return null;
        }
        return images.getExtension();
    }

    /**
     * The result is a primitive int, so an absent image reports 0 missing graders instead of null.
     */
    private int materialImagesMissingGraders(Material<?> material) {
        MaterialImage<?> images = material.getImages();
        if (images == null) {
            return 0;
        }
        return images.getMissingGraders();
    }

    /**
     * Inverse of the flattening in toMaterialList: size becomes fileSize, file becomes imageNumber
     * and required becomes missingGraders. It never returns null for a non-null DTO.
     */
    protected MaterialImage materialDTOToMaterialImage(MaterialDTO materialDTO) {
        // The DTO's image fields sit flat beside the material's own fields, so this reads them
        // straight off the material DTO.
        if (materialDTO == null) {
            return null;
        }
        // Built even when every image field in the DTO is null, so toMaterial always attaches an
        // image object.
        MaterialImage materialImage = new MaterialImage();
        if (materialDTO.getImageId() != null) {
            // A malformed image id throws IllegalArgumentException from UUID.fromString; a null
            // one leaves the image id unset.
            materialImage.setId(UUID.fromString(materialDTO.getImageId()));
        }
        materialImage.setChecksum(materialDTO.getChecksum());
        materialImage.setOriginalFileChecksum(materialDTO.getOriginalFileChecksum());
        materialImage.setFileSize(materialDTO.getSize());
        materialImage.setImageNumber(materialDTO.getFile());
        materialImage.setExtension(materialDTO.getExtension());
        materialImage.setMissingGraders(materialDTO.getRequired());
        return materialImage;
    }

    /**
     * Each DTO goes through toStation, so every station's instruction group is rebuilt and a null
     * entry stays null at its index.
     */
    protected List<Station<?>> packingSessionStationDTOListToStationList(List<PackingSessionStationDTO> list) {
        if (list == null) {
            return null;
        }
        List<Station<?>> list_1 = new ArrayList<Station<?>>(list.size());
        for (PackingSessionStationDTO packingSessionStationDTO : list) {
            list_1.add(toStation(packingSessionStationDTO));
        }
        return list_1;
    }

    /**
     * Copies seven fields one for one with no conversion: station number, grader id and number,
     * line id and name, status and note.
     */
    protected InstructionMissingGraderDetailsDTO instructionMissingGraderDetailsToInstructionMissingGraderDetailsDTO(
            InstructionMissingGraderDetails instructionMissingGraderDetails) {
        if (instructionMissingGraderDetails == null) {
            return null;
        }
        InstructionMissingGraderDetailsDTO instructionMissingGraderDetailsDTO = new InstructionMissingGraderDetailsDTO();
        instructionMissingGraderDetailsDTO.setStationNumber(instructionMissingGraderDetails.getStationNumber());
        instructionMissingGraderDetailsDTO.setGraderId(instructionMissingGraderDetails.getGraderId());
        instructionMissingGraderDetailsDTO.setGraderNumber(instructionMissingGraderDetails.getGraderNumber());
        instructionMissingGraderDetailsDTO.setLineId(instructionMissingGraderDetails.getLineId());
        instructionMissingGraderDetailsDTO.setLineName(instructionMissingGraderDetails.getLineName());
        instructionMissingGraderDetailsDTO.setStatus(instructionMissingGraderDetails.getStatus());
        instructionMissingGraderDetailsDTO.setNote(instructionMissingGraderDetails.getNote());
        return instructionMissingGraderDetailsDTO;
    }

    /**
     * A null element yields a null entry at the same index.
     */
    protected List<InstructionMissingGraderDetailsDTO> instructionMissingGraderDetailsListToInstructionMissingGraderDetailsDTOList(
            List<InstructionMissingGraderDetails> list) {
        if (list == null) {
            return null;
        }
        List<InstructionMissingGraderDetailsDTO> list_1 = new ArrayList<InstructionMissingGraderDetailsDTO>(list.size());
        for (InstructionMissingGraderDetails instructionMissingGraderDetails : list) {
            list_1.add(instructionMissingGraderDetailsToInstructionMissingGraderDetailsDTO(instructionMissingGraderDetails));
        }
        return list_1;
    }

    /**
     * Sized to the source and filled in its iteration order, so a date-sorted source such as a
     * TreeMap reaches the DTO still sorted. Dates are used as keys unchanged.
     */
    protected Map<LocalDate, BarcodeBatchSummaryDTO> localDateBarcodeBatchSummaryMapToLocalDateBarcodeBatchSummaryDTOMap(Map<LocalDate, BarcodeBatchSummary> map) {
        if (map == null) {
            return null;
        }
        // A null summary value maps to a null DTO under the same date key.
        Map<LocalDate, BarcodeBatchSummaryDTO> map_1 = new LinkedHashMap<>(map.size());
        for (Map.Entry<LocalDate, BarcodeBatchSummary> entry : map.entrySet()) {
            LocalDate key = entry.getKey();
            BarcodeBatchSummaryDTO value = toBarcodeBatchSummaryDTO(entry.getValue());
            map_1.put(key, value);
        }
        return map_1;
    }

    /**
     * This map is a TreeMap, unlike the outbound one, so entries come out sorted by LocalDate in
     * ascending order whatever order the source map used. A null date key throws
     * NullPointerException because TreeMap relies on natural ordering.
     */
    protected TreeMap<LocalDate, BarcodeBatchSummary> localDateBarcodeBatchSummaryDTOMapToLocalDateBarcodeBatchSummaryTreeMap(Map<LocalDate, BarcodeBatchSummaryDTO> map) {
        if (map == null) {
            return null;
        }
        // Built with natural ordering, so for example entries for 3 March and 1 March come out
        // with 1 March first.
        TreeMap<LocalDate, BarcodeBatchSummary> treeMap = new TreeMap<LocalDate, BarcodeBatchSummary>();
        for (Map.Entry<LocalDate, BarcodeBatchSummaryDTO> entry : map.entrySet()) {
            LocalDate key = entry.getKey();
            // A null summary value maps to a null summary under the same date.
            BarcodeBatchSummary value = toBarcodeBatchSummary(entry.getValue());
            treeMap.put(key, value);
        }
        return treeMap;
    }

    /**
     * Null when the session has no bonus structure, which makes toResultsDTO skip the target.
     */
    private Integer sessionBonusStructureNumberOfUnitsOfTargetReachEKW(PackingSession<?> packingSession) {
        // The session keeps its bonus structure as a DTO type, so the count is read straight from
        // it.
        PackingSessionBonusStructureDTO bonusStructure = packingSession.getBonusStructure();
        if (bonusStructure == null) {
            return null;
        }
        // If the structure holds no count, this returns null as well, and toResultsDTO also leaves
        // the target unset in that case.
        return bonusStructure.getNumberOfUnitsOfTargetReachEKW();
    }
}
