/*
 * Runs the grader configuration, log-out and session import jobs against a separate rig per test
 * and checks the serial frames and bus messages they produce. rig() copies the seed farm through
 * JSON and splits its shed into two servers on a fresh pair of COM ports. It also caches a copy of
 * the seed session cut down to one line with instructions 1 to 3, so tests share neither ports nor
 * ids. Frames are read back from the MultiTimedComPortSender record, filtered by group name and
 * port, and bus messages through the harness await helpers after earlier ones are purged. Tests
 * change the cached farm, timesheets and session in place before they send the request.
 */
package za.co.seltavia.assist.session.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender.SentFrame;
import com.guicedee.client.IGuiceContext;
import com.guicedee.services.jsonrepresentation.IJsonRepresentation;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.InstructionMissingGraderDetails;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packinstruction.PackInstructionGroup;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.IStaffTimesheetService;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;
import static za.co.seltavia.assist.session.server.ServerHarness.*;

/**
 * Configuring the graders over the serial link, logging staff out, importing a session. Each test works on
 * its own copy of the seed farm (its shed under an id of its own, graders 1-2 on one COM port, 3-4 on the next) and
 * of the seed session.
 */
class GraderSerialJobsTest {
    private static final ObjectMapper JSON = IJsonRepresentation.getObjectMapper();
    /**
     * Each rig takes two consecutive ports from here, one per server, so frames of different tests
     * never land on the same port.
     */
    private static final AtomicInteger PORTS = new AtomicInteger(20);
    /**
     * This is the seed session line that rig() keeps; the import test expects its id in the
     * published pack groups.
     */
    private static final UUID LINE = UUID.fromString("5eed0000-0000-4000-8000-000000000005");
    /** The recall of the seed line's group: files 1-3 with their stored checksums, slots 4 and 5 empty. */
    private static final String RECALL = ",1,-1682186401,2,-1181870021,3,1065812374,0,,0,";
    /** The save frames' fields of files 1 and 2 from the name to the images (image 2 and 3: the default, 0). */
    private static final String FILE1 = "Blueberries 125g,0.125,125,131,5,10,2,1,0,0", FILE2 = "Blueberries 250g,0.25,250,262,5,10,2,2,0,0";

    /**
     * Ties a test to its farm copy, its first COM port and its session copy; the second server
     * uses port + 1.
     */
    private record Rig(Farm<?> farm, int port, PackingSession<?> session) {
        /**
         * A fresh message is built on each call, so data added for one request does not carry into
         * the next.
         */
        UWEServerMessage message() {
            UWEServerMessage message = new UWEServerMessage();
            message.setFarmId(farm.getId());
            message.setPackshedId(session.getPackshedId());
            message.setPackingSessionId(session.getId());
            return message;
        }

        PackingShed<?> shed() {
            return farm.getPackingShed(session.getPackshedId());
        }

        PackInstruction instruction(int fileNumber) {
            return farm.getPackInstruction(fileNumber);
        }

        /** The save frame of the instruction for the grader, with the checksum generated from what it sends. */
        String save(int fileNumber, int grader, String rest) {
            // For example save(1, 1, FILE1) gives *SPI,1,1, then the fields of FILE1, then the
            // checksum of instruction 1.
            return "*SPI," + grader + "," + fileNumber + "," + rest + "," + instruction(fileNumber).generateChecksum();
        }
    }

    private static Rig rig() throws Exception {
        boot();
        IFarmService<?> farms = IGuiceContext.get(IFarmService.class);
        // The JSON round trip yields a separate farm, so the edits below leave the seed farm as it
        // was. The new id and setSystem(false) keep the copy apart from it.
        Farm<?> farm = JSON.readValue(JSON.writeValueAsBytes(farms.getFarm(FARM, null)), Farm.class);
        farm.setId(UUID.randomUUID());
        farm.setSystem(false);
        int port = PORTS.getAndAdd(2);
        PackingShed<?> shed = farm.getPackingShed(SHED);
        shed.setId(UUID.randomUUID());
        Server<?> first = shed.getServers().get(0);
        // The second server is converted from the first before the first's port and graders
        // change, so it starts as a full copy with every grader.
        Server<?> second = JSON.convertValue(first, Server.class);
        first.getConnection().setComPort(port);
        // Graders 1 and 2 stay on the first server and 3 and 4 remain on the second, which matches
        // the frames the tests expect per port.
        first.getGraders().removeIf(g -> g.getGraderNumber() > 2);
        second.setServerNumber(2);
        second.getConnection().setComPort(port + 1);
        second.getGraders().removeIf(g -> g.getGraderNumber() <= 2);
        shed.getServers().add(second);
        // The edited copy goes into the farm cache under its new id, so requests carrying that id
        // find it.
        farms.updateCache(null, farm.getId(), farm, null).await().indefinitely();

        IPackingSessionService<?> sessions = IGuiceContext.get(IPackingSessionService.class);
        // The session copy also goes through JSON and gets new ids pointing at the new shed,
        // leaving the seed session untouched.
        PackingSession<?> session = new PackingSession<>().fromJson(sessions.getSession(SESSION).toJson());
        session.setId(UUID.randomUUID());
        session.setStateId(UUID.randomUUID());
        session.setPackshedId(shed.getId());
        // Only the seed line is kept, so each job sees one line with one pack group.
        session.getLineMap().keySet().removeIf(id -> !LINE.equals(id));
        PackInstructionGroup group = new PackInstructionGroup();
        group.setId(UUID.randomUUID());
        // Instructions 1 to 3 fill slots 0 to 2 and slots 3 and 4 stay empty, which is why the
        // recall frames end in two empty slots.
        for (int slot = 0; slot < 3; slot++) {
            group.setInstruction(slot, farm.getPackInstruction(slot + 1));
        }
        session.getLine(LINE).setPackInstructionGroup(group);
        sessions.updateCache(session.getId(), session, null);
        return new Rig(farm, port, session);
    }

    /**
     * Marks the instruction as missing on the given graders. In the configure tests only grader
     * and file pairs marked here receive a save frame.
     */
    private static void missing(PackInstruction instruction, int... graders) {
        for (int grader : graders) {
            InstructionMissingGraderDetails details = new InstructionMissingGraderDetails();
            details.setGraderNumber(grader);
            instruction.getMissingGraderInformation().add(details);
        }
    }

    /**
     * Caches an open timesheet for the staff member at the station of the rig's session: it
     * started an hour ago and has no end. The log-out tests check whether its end gets set.
     */
    private static PackingStaffTimesheet timesheet(Rig rig, int staff, int station) {
        PackingStaffTimesheet timesheet = new PackingStaffTimesheet();
        timesheet.setId(UUID.randomUUID());
        timesheet.setStaffMemberNumber(staff);
        timesheet.setStationNumber(station);
        timesheet.setStartDateTime(OffsetDateTime.now().minusHours(1));
        IGuiceContext.get(IStaffTimesheetService.class).updateCache(null, true, rig.session().getId(), List.of(timesheet)).await().indefinitely();
        return timesheet;
    }

    /** The frames of the group sent on the port, waiting up to ten seconds for {@code count} of them. */
    private static List<String> frames(String group, int port, int count) {
        long end = System.currentTimeMillis() + 10_000;
        while (sent(group, port).size() < count && System.currentTimeMillis() < end) {
            sleep(100);
        }
        // The extra pause lets frames beyond count arrive, so an unexpected extra frame makes the
        // equality check fail instead of going unseen.
        sleep(200);
        return sent(group, port);
    }

    private static List<String> sent(String group, int port) {
        // The sender keeps every frame it sent. Filtering by group and port separates this job's
        // frames on this rig's ports from those of other tests.
        return MultiTimedComPortSender.getInstance().getSent().stream()
                .filter(f -> f.group().equals(group) && f.comPort() == port).map(SentFrame::frame).toList();
    }

    /** Reads the FarmUpdate that reports the rig's shed configured and answers its donePackshed. */
    private static String configured(Rig rig) {
        JsonNode update = awaitMessages("FarmUpdate", 1).get(0);
        assertEquals("SessionMetaDataDoneConfigurePackingshed", update.get("farmAction").asText());
        assertEquals(rig.session().getId().toString(), update.at("/serverMessage/packingSessionId").asText());
        return update.at("/serverMessage/data/donePackshed").asText();
    }

    @Test
    void configureSessionSendsOnlineChecksSavesRecallsAndClearsPerPort() throws Exception {
        Rig rig = rig();
        // Grader 1 lacks files 1 and 3, grader 2 lacks file 2 and grader 3 lacks file 1; file 3 is
        // then deleted and grader 4 disabled.
        missing(rig.instruction(1), 1, 3);
        missing(rig.instruction(2), 2);
        missing(rig.instruction(3), 1);
        rig.instruction(3).setDeleted(true);
        rig.shed().getGrader(4).setEnabled(false);
        // the second server has no connection properties: its commands take the fallback settings
        rig.shed().getServer(2).setProperties(null);
        // Earlier FarmUpdates are purged so configured() reads the one from this request.
        purge("FarmUpdate");

        assertEquals("success", request("ConfigureSession", rig.message()));

        String group = "Configure Session " + rig.session().getName();
        // On each port the order is online checks, saves, recalls and clears, each for every
        // enabled grader on that port.
        assertEquals(List.of("*ONL,1", "*ONL,2", rig.save(1, 1, FILE1), rig.save(2, 2, FILE2),
                "*RPI,1" + RECALL, "*RPI,2" + RECALL, "*CLS,1", "*CLS,2"), frames(group, rig.port(), 8));
        // the deleted instruction is recalled but not saved; the disabled grader 4 gets nothing
        assertEquals(List.of("*ONL,3", rig.save(1, 3, FILE1), "*RPI,3" + RECALL, "*CLS,3"), frames(group, rig.port() + 1, 4));
        assertEquals("true", configured(rig));
    }

    @Test
    void configureEntireSessionClearsSavesRecallsAndRestartsTheDashboards() throws Exception {
        Rig rig = rig();
        missing(rig.instruction(1), 1);
        missing(rig.instruction(2), 3);
        rig.shed().getGrader(4).setEnabled(false);
        rig.shed().getServer(2).setProperties(null);
        List.of("FarmUpdate", "StopAllDashboardsListener", "StartAllMonitorsEventListener").forEach(ServerHarness::purge);
        String group = "Configure Shed for Session";
        // without a bonus structure nothing is sent, yet the shed is reported configured
        var bonus = rig.session().getBonusStructure();
        rig.session().setBonusStructure(null);
        assertEquals("success", request("ConfigureEntireSession", rig.message()));
        assertEquals("true", configured(rig));
        assertEquals(List.of(), sent(group, rig.port()));

        // Putting back the original bonus with dashboards set to start makes the second run send
        // frames and restart the dashboards.
        bonus.setStartDashboardsOnStart(true);
        rig.session().setBonusStructure(bonus);
        assertEquals("success", request("ConfigureEntireSession", rig.message()));

        // Here each enabled grader gets CLD, CUF and CLS. Only graders 1 and 3, which lack an
        // instruction, also get a save and a recall; grader 2 gets neither.
        assertEquals(List.of("*CLD,1", "*CLD,2", "*CUF,1", "*CUF,2", "*CLS,1", "*CLS,2",
                rig.save(1, 1, FILE1), "*RPI,1" + RECALL), frames(group, rig.port(), 8));
        assertEquals(List.of("*CLD,3", "*CUF,3", "*CLS,3", rig.save(2, 3, FILE2), "*RPI,3" + RECALL),
                frames(group, rig.port() + 1, 5));
        assertEquals("true", configured(rig));

        JsonNode stop = awaitMessages("StopAllDashboardsListener", 1).get(0);
        // The time is taken once the stop message is seen, and the start must follow more than
        // four seconds later.
        long stopped = System.currentTimeMillis();
        JsonNode start = awaitMessages("StartAllMonitorsEventListener", 1).get(0);
        assertTrue(System.currentTimeMillis() - stopped > 4_000, "the monitors start five seconds after the stop");
        for (JsonNode dashboards : List.of(stop, start)) {
            // Both dashboard messages must name this rig's session.
            assertEquals(rig.session().getId().toString(), dashboards.path("packingSessionId").asText(), dashboards.toString());
        }
    }

    @Test
    void logOutAllEndsOpenTimesheetsEmptiesTheSlotsAndClearsEveryGrader() throws Exception {
        Rig rig = rig();
        PackingStaffTimesheet anna = timesheet(rig, 101, 0);
        PackingStaffTimesheet ben = timesheet(rig, 102, 1);
        PackingStaffTimesheet nobody = timesheet(rig, -10111, 2);
        // Every station gets 101 and 102 in its first two slots, so the emptying can be checked on
        // all of them.
        rig.session().getStations().forEach(s -> s.setStaffLoggedIn(rig.session().getId(), 101, 102, -1, -1, -1));
        rig.shed().getServer(2).setProperties(null);

        assertEquals("success", request("LogOutAllFromGraders", rig.message()));

        assertNotNull(anna.getEndDateTime());
        assertNotNull(ben.getEndDateTime());
        assertNull(nobody.getEndDateTime(), "the nobody placeholder is left alone");
        for (Station<?> station : rig.session().getStations()) {
            assertArrayEquals(new Integer[]{-1, -1, -1, -1, -1}, station.getStaffLoggedIn(rig.session().getId()));
        }
        // With no selection all four graders are cleared, grader 4 included since it stays enabled
        // in this test, and all display frames on a port come before its buffer frames.
        assertEquals(List.of("*CLD,1", "*CLD,2", "*CUF,1", "*CUF,2"), frames("Log Out All", rig.port(), 4));
        assertEquals(List.of("*CLD,3", "*CLD,4", "*CUF,3", "*CUF,4"), frames("Log Out All", rig.port() + 1, 4));

        // from the web tier (JSON over RabbitMQ) the selection arrives as a list: only grader 2 is cleared
        UWEServerMessage selected = rig.message();
        selected.getData().put("selectedGraders", List.of(Map.of("graderNumber", 2)));
        publishToQueue("LogOutAllFromGraders", selected);
        // The sender's record still holds the first run's four frames, so only the last two are
        // new, and the second port gains none.
        assertEquals(List.of("*CLD,1", "*CLD,2", "*CUF,1", "*CUF,2", "*CLD,2", "*CUF,2"), frames("Log Out All", rig.port(), 6));
        assertEquals(4, sent("Log Out All", rig.port() + 1).size());
    }

    @Test
    void logOutFromOneGraderSendsPriorityClearsAndEndsItsStationsTimesheets() throws Exception {
        Rig rig = rig();
        rig.shed().getGrader(4).setEnabled(false);
        PackingStaffTimesheet atGrader2 = timesheet(rig, 101, 1);
        timesheet(rig, 102, 3);
        timesheet(rig, -10111, 1);
        purge("AddPriorityMessage");
        purge("UpdateTimesheetRequestListener");
        UWEServerMessage message = rig.message();
        message.getData().put("graderNumber", 2);

        publishToQueue("LogOutAllFromSingleGrader", message);

        // the grader asked for and every disabled grader, display first then buffer
        List<JsonNode> priority = awaitMessages("AddPriorityMessage", 4);
        assertEquals(List.of("*CLD,2", "*CLD,4", "*CUF,2", "*CUF,4"), priority.stream().map(m -> m.at("/data/txMessage/message").asText()).toList());
        // The frames alternate between the two ports because grader 2 sits on the first server and
        // grader 4 on the second.
        assertEquals(List.of(rig.port(), rig.port() + 1, rig.port(), rig.port() + 1), priority.stream().map(m -> m.at("/data/comPort").asInt()).toList());
        // only the open timesheet of grader 2's station (1); the nobody placeholder is skipped
        List<JsonNode> requests = messagesWithin("UpdateTimesheetRequestListener", 1_000);
        assertEquals(List.of(atGrader2.getId().toString()), requests.stream().map(r -> r.at("/data/timeSheetId").asText()).toList());
        // The request carries an end time for the timesheet it ends.
        assertFalse(requests.get(0).at("/data/endTime").asText().isEmpty());
    }

    @Test
    void importSessionPublishesEachLinesPackGroupWhenFirstSeenOrChanged() throws Exception {
        Rig rig = rig();
        purge("FarmUpdate");
        // an import without xsts imports nothing and fails
        assertEquals(500, failureCode("ImportSessionFromWebListener", rig.message()));
        // Half a second passes with no FarmUpdate, showing that the failed import published
        // nothing.
        assertEquals(List.of(), messagesWithin("FarmUpdate", 500));

        UWEServerMessage message = rig.message();
        // Each line is a timestamp followed by a frame. Graders 1 and 2 recall files 1 and 2 and
        // graders 3 and 4 recall only file 3, so the line's group changes once; the short last
        // line does not stop the import from succeeding.
        message.getData().put("xsts", String.join("\n",
                "2025-03-07 06:00*CLS,1",
                "2025-03-07 06:00XST,1,0,0,0,0,0,0,0,0,0,0,0,0,0",
                "2025-03-07 06:01XST,2,3,0.375,0,0,0,0,0,0,0,0,0,0,0",
                "2025-03-07 06:01*RPI,1,1,1737055236,2,1852775151,0,,0,,0,",
                "2025-03-07 06:02*RPI,2,1,1737055236,2,1852775151,0,,0,,0,",
                "2025-03-07 06:03*RPI,3,3,-978445692,0,,0,,0,,0,",
                "2025-03-07 06:04*RPI,4,3,-978445692,0,,0,,0,,0,",
                "too short"));
        // An empty barcodes entry is sent alongside the xsts text.
        message.getData().put("barcodes", "");
        assertEquals("success", request("ImportSessionFromWebListener", message));

        // the statistics lines publish nothing; the line's group goes out when first seen and when it changes, not
        // again when the new group repeats
        List<JsonNode> updates = awaitMessages("FarmUpdate", 2);
        // Any further FarmUpdate within half a second is added, so a third publication fails the
        // size check.
        updates.addAll(messagesWithin("FarmUpdate", 500));
        assertEquals(2, updates.size(), updates.toString());
        for (int i = 0; i < 2; i++) {
            JsonNode data = updates.get(i).at("/serverMessage/data");
            assertEquals("AddPackGroup", updates.get(i).get("farmAction").asText());
            assertEquals(LINE.toString(), data.get("sessionLineId").asText());
            // The published data holds the pack group, not the raw import text.
            assertFalse(data.has("xsts") || data.has("barcodes"));
            // The group arrives as JSON text: the first update holds files 1 and 2, the second
            // holds file 3 with its second slot at 0.
            JsonNode group = JSON.readTree(data.get("packingGroup").asText());
            assertEquals(i == 0 ? 1 : 3, group.at("/instruction1/fileNumber").asInt());
            assertEquals(i == 0 ? 2 : 0, group.at("/instruction2/fileNumber").asInt());
        }
    }
}
