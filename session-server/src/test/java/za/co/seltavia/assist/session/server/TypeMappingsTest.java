/*
 * Checks the mapper between the packing domain objects and their web DTOs in both directions,
 * without starting a server. A farm is read once from the sample seed file, and ResultsFixture
 * builds a packing session on it. Both are kept in static fields that each test reads but does not
 * change. One test maps the session and its lines to DTOs and maps a line back. The other
 * round-trips a pack instruction with barcode summaries, an instruction group, a material and a
 * grader id.
 */
package za.co.seltavia.assist.session.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.guicedee.services.jsonrepresentation.IJsonRepresentation;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.materials.Material;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packinstruction.PackInstructionGroup;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.web.dto.BarcodeBatchSummaryDTO;
import za.co.pelbeto.web.dto.MaterialDTO;
import za.co.pelbeto.web.dto.PackInstructionDTO;
import za.co.pelbeto.web.dto.session.PackInstructionGroupDTO;
import za.co.pelbeto.web.dto.session.PackingSessionDTO;
import za.co.pelbeto.web.dto.session.PackingSessionLineDTO;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** The checked-in mapper on domain objects of the sample farm (read from the seed, no server). */
class TypeMappingsTest {
    /**
     * One mapper instance is shared by both tests, and the first test asserts that it is
     * TypeMappingsImpl, so if a different mapper is picked up, that test fails before any mapping
     * is checked.
     */
    static final TypeMappings MAP = TypeMappings.INSTANCE;
    static Farm<?> farm;
    static PackingSession<?> ps;

    @BeforeAll
    static void sampleFarm() throws Exception {
        ObjectMapper json = IJsonRepresentation.getObjectMapper();
        // The path is resolved against the working directory, so the seed is found only when the
        // run starts in the session-server module folder; only the first enterprise's resource
        // items are scanned.
        for (JsonNode item : json.readTree(Path.of("../stubs/fsdm/seed/sample-seed.json").toFile()).at("/enterprises/0/resourceItems")) {
            if ("Farm".equals(item.path("type").asText())) {
                // The data field holds the farm as JSON text, so it is read as a string and parsed
                // a second time; if several items have type Farm the last one wins, and if there
                // are none, farm stays null.
                farm = json.readValue(item.path("data").asText(), Farm.class);
            }
        }
        // The session is built once for both tests and supplies the values asserted below, such as
        // 42 weighed units and a line named Line A.
        ps = ResultsFixture.session(farm);
    }

    @Test
    void sessionAndLinesToDtosAndBack() {
        // INSTANCE resolves to the checked-in implementation through the MapStruct runtime
        assertSame(TypeMappingsImpl.class, MAP.getClass());
        PackingSessionDTO dto = MAP.toPackingSessionDTO(ps);
        assertEquals(ps.getId(), dto.getId());
        assertEquals("PackingSessionStarted", dto.getStatus());
        assertEquals(42, dto.getResults().getWeighedUnits());
        PackingSessionLineDTO line = dto.getLines().get(0);
        assertEquals("Line A", line.getName());
        // the instruction list is rebuilt from the group's slots 1 and 3
        assertEquals(List.of("1", "3"), line.getInstructions().stream().map(PackInstructionDTO::getFileNumber).toList());
        assertEquals(ps.getLines().get(0).getPackInstructionGroup().getId(), line.getPackInstructionGroupDTO().getId());
        // The DTO's stations carry grader numbers 1 and 2, while the stations mapped back below
        // carry station numbers 0 and 1.
        assertEquals(List.of(1, 2), line.getStations().stream().map(s -> s.getGraderNumber()).toList());
        assertEquals(1, MAP.toLinesDTO(ps.getLines()).size());

        // The line mapped back must keep the original line's id, and its second station must keep
        // the id of the session's second station.
        SessionLine<?> back = MAP.toLine(line);
        assertEquals(ps.getLines().get(0).getId(), back.getId());
        assertEquals(List.of(0, 1), back.getStations().stream().map(Station::getStationNumber).toList());
        assertEquals(ps.getStations().get(1).getId(), back.getStations().get(1).getId());
    }

    @Test
    void instructionsGroupsAndMaterialsBothWays() {
        PackInstruction p2kg = farm.getPackInstruction(3);
        PackInstructionDTO dto = MAP.toSessionLineInstruction(p2kg);
        assertEquals("3", dto.getFileNumber());
        // Unit weight, image id, file 3 and checksum 1003 all come from the seed's instruction in
        // slot 3.
        assertEquals(2.0, dto.getUnitWeight());
        assertEquals("5eed0000-0000-4000-8000-000000000213", dto.getImage1().getImageId());
        assertEquals(3, dto.getImage1().getFile());
        assertEquals(1003, dto.getImage1().getChecksum());
        BarcodeBatchSummaryDTO summary = new BarcodeBatchSummaryDTO();
        summary.setBarcodesCreated(40);
        summary.setBarcodesScanned(25);
        dto.setSummary(summary);
        // The counts are set as plain numbers but read back as longs, which is why the expected
        // list below holds 40L and 25L.
        dto.setDailySummaries(Map.of(LocalDate.of(2025, 3, 7), summary));
        PackInstruction back = MAP.toPackInstruction(dto);
        assertEquals(3, back.getFileNumber());
        // the barcode counts come back, overall and per day
        assertEquals(List.of(40L, 25L, 25L), List.of(back.getSummary().getBarcodesCreated(), back.getSummary().getBarcodesScanned(),
                back.getDailySummaries().get(LocalDate.of(2025, 3, 7)).getBarcodesScanned()));
        // The checksum is never set on the DTO here, so only the mapper carries it through the
        // round trip.
        assertEquals(p2kg.getChecksum(), back.getChecksum());
        // The DTO image's file number, 3, comes back as the image number of the material's images.
        assertEquals(3, back.getImage1().getImages().getImageNumber());

        PackInstructionGroupDTO group = MAP.toPackingGroupDTO(ps.getLines().get(0).getPackInstructionGroup());
        assertEquals("Blueberries 125g", group.getInstruction1().getName());
        // The group's empty second slot maps to null rather than to an empty DTO.
        assertNull(group.getInstruction2());
        PackInstructionGroup groupBack = MAP.toPackingGroup(group);
        // This compares with PackInstructionGroup equality, so every field the group compares must
        // survive the round trip unchanged.
        assertEquals(ps.getLines().get(0).getPackInstructionGroup(), groupBack);

        Material<?> material = farm.getPackInstruction(1).getImage1();
        MaterialDTO materialDTO = MAP.toMaterialList(material);
        Material<?> materialBack = MAP.toMaterial(materialDTO);
        assertEquals(material.getId(), materialBack.getId());
        assertEquals(material.getImages().getFileSize(), materialBack.getImages().getFileSize());
        assertEquals("png", materialBack.getImages().getExtension());

        UUID grader = UUID.randomUUID();
        assertEquals(grader, MAP.toInstructionMissingGraderDetailsDTO(grader).getGraderId());
        // A null grader id gives a null DTO, not a DTO whose id is null.
        assertNull(MAP.toInstructionMissingGraderDetailsDTO(null));
    }
}
