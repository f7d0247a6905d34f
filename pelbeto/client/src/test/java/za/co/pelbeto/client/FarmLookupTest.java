/*
 * Checks the lookups of farms, sheds, stations and pack instruction groups. Each test builds a
 * small object graph by hand, queries it by id or number, and asserts that unknown or null keys
 * answer null rather than throw. It also checks how group slots are resolved against a farm, how
 * missing grader details are filtered by a shed's graders, and which changes to an instruction
 * alter its checksum. The tests share only the static builders here and in TotalsTest, so they can
 * run in any order.
 */
package za.co.pelbeto.client;

import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Monitor;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.materials.Material;
import za.co.pelbeto.client.materials.MaterialImage;
import za.co.pelbeto.client.packinstruction.InstructionMissingGraderDetails;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packinstruction.PackInstructionGroup;
import za.co.pelbeto.client.packshed.PackingShed;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static za.co.pelbeto.client.TotalsTest.instruction;

class FarmLookupTest {
    /**
     * Builds a grader with only its number and enabled flag set, which is enough for lookups that
     * match by grader number.
     */
    static Grader grader(int number, boolean enabled) {
        Grader grader = new Grader();
        grader.setGraderNumber(number);
        grader.setEnabled(enabled);
        return grader;
    }

    /**
     * Puts the graders on the server in the order given; getAllGraders is expected to keep that
     * order across servers.
     */
    static Server<?> server(int number, Grader... graders) {
        Server<?> server = new Server<>();
        server.setServerNumber(number);
        server.getGraders().addAll(List.of(graders));
        return server;
    }

    @Test
    void farmLookupsAnswerNullWhenUnknown() {
        Farm<?> farm = new Farm<>();
        assertNull(farm.getSystemPackingShed());
        PackingShed<?> shed = new PackingShed<>();
        shed.setId(UUID.randomUUID());
        // A null entry ahead of the real shed checks that the lookups step over nulls, so the
        // system shed is still the one real shed.
        farm.getPackingSheds().add(null);
        farm.getPackingSheds().add(shed);
        PackInstruction pi = instruction(7, 4.5);
        farm.getPackInstructions().add(pi);
        Material<?> blank = new Material<>();
        MaterialImage<?> image = new MaterialImage<>();
        // getMaterialByNumber(0) below matches this image number, so a material is found through
        // its image's number.
        image.setImageNumber(0);
        blank.setImages(image);
        farm.getMaterials().add(blank);

        assertSame(shed, farm.getSystemPackingShed());
        assertSame(shed, farm.getPackShed(shed.getId()));
        assertNull(farm.getPackingShed(UUID.randomUUID()));
        assertNull(farm.getPackingShed(null));
        assertSame(pi, farm.getPackInstruction(pi.getId()));
        // The same instruction is reachable both by its id and by file number 7, given by the
        // instruction builder.
        assertSame(pi, farm.getPackInstruction(7));
        assertNull(farm.getPackInstruction(8));
        assertNull(farm.getPackInstruction(UUID.randomUUID()));
        assertNull(farm.getPackInstruction((Integer) null));
        assertSame(blank, farm.getMaterialByNumber(0));
        assertNull(farm.getMaterialByNumber(3));
    }

    @Test
    void shedLookupsAnswerNullWhenUnknown() {
        PackingShed<?> shed = new PackingShed<>();
        shed.getServers().add(server(1, grader(1, true), grader(2, true)));
        shed.getServers().add(server(2, grader(3, false)));
        Monitor monitor = new Monitor();
        monitor.setMonitorNumber(4);
        shed.getMonitors().add(monitor);

        assertEquals(List.of(1, 2, 3), shed.getAllGraders().stream().map(Grader::getGraderNumber).toList());
        // After the returned list is cleared, the next call still finds three graders, so the
        // shed's own graders are untouched.
        shed.getAllGraders().clear();
        assertEquals(3, shed.getAllGraders().size(), "a copy");
        // Graders 1 and 2 sit on server 1 and grader 3 on server 2, so the map goes from grader
        // number to server number.
        assertEquals(Map.of(1, 1, 2, 1, 3, 2), shed.getGradersServerLocation());
        assertEquals(3, shed.getGrader(3).getGraderNumber());
        assertNull(shed.getGrader(9));
        assertEquals(2, shed.getServer(2).getServerNumber());
        assertNull(shed.getServer(5));
        assertNull(shed.getServer(null));
        assertSame(monitor, shed.getMonitor(4));
        assertNull(shed.getMonitor(1));
        assertNotNull(shed.getDefaultConfig());

        Station<?> station = new Station<>();
        station.setStationNumber(2);
        // Station 2 resolves to grader 3, so a station number n meets grader n + 1; station 8
        // would need grader 9, which no server holds.
        assertEquals(3, station.getGrader(shed).getGraderNumber());
        station.setStationNumber(8);
        assertNull(station.getGrader(shed));
    }

    @Test
    void groupSlotsResolveAgainstTheFarm() {
        PackInstruction pi7 = instruction(7, 4.5);
        PackInstruction pi9 = instruction(9, 2.0);
        PackInstructionGroup group = new PackInstructionGroup();
        // Slots are 0-based: slots 0, 2 and 5 are filled and slot 1 stays empty.
        group.setInstruction(0, pi7);
        group.setInstruction(2, pi9);
        group.setInstruction(5, pi9);

        // pi9 fills two slots yet appears once, so the mapped list has no duplicates and keeps
        // slot order.
        assertEquals(List.of(pi7, pi9), group.getMappedInstructions());
        assertNull(group.getInstruction(1));
        // Slot 7 lies past every filled slot and answers null, like the empty slot 1.
        assertNull(group.getInstruction(7));

        Farm<?> farm = new Farm<>();
        PackInstruction pi7Now = instruction(7, 5.0);
        // Sharing pi7's id makes pi7Now the farm's current version of the instruction in slot 0.
        pi7Now.setId(pi7.getId());
        farm.getPackInstructions().add(pi7Now);
        assertSame(pi7Now, group.getInstruction1(farm));
        assertSame(pi7Now, group.getInstruction1(), "the farm's version replaces the slot");
        assertNull(group.getInstruction3(farm), "not on the farm");
        assertSame(pi9, group.getInstruction3(), "an instruction the farm lacks stays in its slot");
        // Slot 1 is empty, so there is nothing to look up on the farm.
        assertNull(group.getInstruction2(farm));

        Integer before = group.getChecksum();
        pi9.setChecksum(1234);
        // The group's checksum follows its instructions' checksums, so changing one of them
        // changes the group's.
        assertNotEquals(before, group.getChecksum());
    }

    @Test
    void missingGradersComeFromTheShed() {
        PackingShed<?> shed = new PackingShed<>();
        shed.getServers().add(server(1, grader(1, true), grader(2, true)));
        PackInstruction pi7 = instruction(7, 4.5);
        PackInstruction pi9 = instruction(9, 2.0);
        // pi7 names graders 2 and 5, but the shed holds only 1 and 2, so only grader 2 survives
        // the filter.
        pi7.getMissingGraderInformation().add(missing(2));
        pi7.getMissingGraderInformation().add(missing(5));
        pi9.getMissingGraderInformation().add(missing(2));
        pi9.getMissingGraderInformation().add(missing(1));
        PackInstructionGroup group = new PackInstructionGroup();
        group.setInstruction1(pi7);
        group.setInstruction2(pi9);

        assertEquals(List.of(2), pi7.getMissingGraderInformation(shed).stream().map(Grader::getGraderNumber).toList());
        // The group merges its instructions' lists in slot order without repeats: pi7 gives 2,
        // then pi9 adds 2 again and 1, so the result is 2, 1.
        assertEquals(List.of(2, 1), group.getMissingGraderDetails(shed).stream().map(Grader::getGraderNumber).toList());
    }

    static InstructionMissingGraderDetails missing(int graderNumber) {
        InstructionMissingGraderDetails details = new InstructionMissingGraderDetails();
        details.setGraderNumber(graderNumber);
        return details;
    }

    @Test
    void checksumAndMaterialsFollowTheInstruction() {
        PackInstruction pi = instruction(7, 4.5);
        int checksum = pi.generateChecksum();
        assertEquals(checksum, pi.generateChecksum());
        pi.setLowLimit(240);
        // The low limit feeds the checksum, so raising it gives a different value.
        assertNotEquals(checksum, pi.generateChecksum());

        // The materials map already holds an entry at key 1 with no material, so a material can be
        // set there without adding an entry.
        assertNull(pi.getPackingMaterialsMap().get(1).getMaterial());
        Material<?> box = new Material<>();
        box.setImages(new MaterialImage<>());
        pi.getPackingMaterialsMap().get(1).setMaterial(box);
        // getImage2 returns the material stored at key 1.
        assertSame(box, pi.getImage2());
        checksum = pi.generateChecksum();
        box.getImages().setImageNumber(4);
        // Changing only the image number inside the material changes the checksum, so the checksum
        // reflects the material's image as well as the instruction's own fields.
        assertNotEquals(checksum, pi.generateChecksum());
    }
}
