/*
 * Exercises the packing-session server end to end for lines and pack-instruction groups, with a
 * fresh session per test so that lines from one test never touch another. Requests go in through
 * the shared harness as UWEServerMessage data maps, either by a direct listener name or wrapped as
 * a SessionAction for the SessionUpdate handler. The helpers then read the session back from its
 * persisted state record and check the FarmUpdate, DataToWebClient and grader com-port traffic.
 * Handlers that run asynchronously are polled with waitUntil instead of being checked right after
 * the request returns.
 */
package za.co.seltavia.assist.session.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender.SentFrame;
import com.guicedee.activitymaster.fsdm.client.memory.MemoryStore;
import com.guicedee.client.IGuiceContext;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.*;
import za.co.pelbeto.client.session.*;
import za.co.pelbeto.constants.actions.*;
import za.co.pelbeto.messaging.client.graders.RecallPackInstructions;
import za.co.pelbeto.messaging.client.responses.RecallPackInstructionsAcknowledge;
import za.co.pelbeto.server.services.*;
import za.co.pelbeto.web.dto.PackInstructionDTO;
import za.co.pelbeto.web.dto.session.*;

import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.function.*;

import static org.junit.jupiter.api.Assertions.*;
import static za.co.seltavia.assist.session.server.ServerHarness.*;

/** Lines and the pack-instruction groups of lines and stations, each on a session of its own. */
class LinesAndPackGroupsTest {
    /**
     * Fixed ids for the farm's pack instructions; the tests put them into group slots and read
     * them back, and PI1 is also fetched from the farm by id.
     */
    static final UUID PI1 = UUID.fromString("5eed0000-0000-4000-8000-000000000301");
    static final UUID PI2 = UUID.fromString("5eed0000-0000-4000-8000-000000000302");
    static final UUID PI3 = UUID.fromString("5eed0000-0000-4000-8000-000000000303");

    /**
     * Each lookup boots the harness first, so any helper can be the first call a test makes.
     */
    static IPackingSessionService<?> sessions() {
        boot();
        return IGuiceContext.get(IPackingSessionService.class);
    }

    static Farm<?> farm() {
        boot();
        return IGuiceContext.get(IFarmService.class).getFarm(FARM, null);
    }

    /**
     * Plans the session on the configured farm and shed under a random name, so that repeated runs
     * never collide; it answers only the new session id.
     */
    static UUID newSession() throws Exception {
        var shed = farm().getPackingShed(SHED);
        return sessions().planNewSession(farm().getName(), farm(), shed.getName(), shed, "Lines " + UUID.randomUUID(), null).get().getId();
    }

    /** The session as its state record holds it, once the update verticle has written it. */
    static PackingSession<?> stored(UUID id) {
        // The bytes come from the resource item named by the live session's state id, so
        // assertions see what was written rather than the in-memory object.
        awaitStored(id);
        byte[] state = MemoryStore.get().findResourceItem(sessions().getSession(id).getStateId()).getBytes();
        return new PackingSession<>().fromJson(new String(state, StandardCharsets.UTF_8));
    }

    /**
     * The varargs are read as key/value pairs: an odd count fails on the missing value, and a
     * non-String key fails the cast.
     */
    static UWEServerMessage msg(UUID session, Object... data) {
        UWEServerMessage m = new UWEServerMessage();
        m.setFarmId(FARM);
        m.setPackshedId(SHED);
        m.setPackingSessionId(session);
        for (int i = 0; i < data.length; i += 2) {
            m.getData().put((String) data[i], data[i + 1]);
        }
        return m;
    }

    /**
     * Overrides the farm after msg has set it, so a test can aim a request at a farm that does not
     * exist and expect a failure.
     */
    static UWEServerMessage on(UUID farm, UWEServerMessage m) {
        m.setFarmId(farm);
        return m;
    }

    /**
     * Wraps the message so it goes through the SessionUpdate handler as the given SessionAction
     * instead of a listener of its own.
     */
    static PackingSessionIdentifiableAction<?> action(SessionAction action, UWEServerMessage m) {
        return new PackingSessionIdentifiableAction<>(m).setSessionAction(action);
    }

    /** Adds a line with stations for graders from..to and answers its id. */
    static UUID addLine(UUID session, String name, int from, int to) {
        request("AddSessionLine", msg(session, "line", Map.of("name", name), "fromStation", from, "toStation", to));
        // The new line is found by name, so with duplicate names the first one is answered.
        return stored(session).getLines().stream().filter(l -> name.equals(l.getName())).findFirst().orElseThrow().getId();
    }

    /** A line with its group as the web tier sends it: the JSON map the bridge delivers. */
    static Map<?, ?> lineDto(UUID line, UUID group, UUID... instructions) {
        PackingSessionLineDTO dto = new PackingSessionLineDTO();
        dto.setId(line.toString());
        PackInstructionGroupDTO g = new PackInstructionGroupDTO();
        g.setId(group);
        // Only the first three group slots can be set this way; passing more than three
        // instructions runs past the list.
        List<Consumer<PackInstructionDTO>> slots = List.of(g::setInstruction1, g::setInstruction2, g::setInstruction3);
        for (int i = 0; i < instructions.length; i++) {
            PackInstructionDTO pi = new PackInstructionDTO();
            pi.setId(instructions[i]);
            // A null id leaves the slot null rather than sending a DTO with a null id, which is
            // how a test asks that a slot be left alone.
            slots.get(i).accept(instructions[i] == null ? null : pi);
        }
        dto.setPackInstructionGroupDTO(g);
        return json(dto);
    }

    static List<Integer> stations(SessionLine line) {
        return line.getStations().stream().map(s -> s.getStationNumber()).toList();
    }

    static List<UUID> slots(PackInstructionGroup g) {
        // Always reads five slots, indexes 0 to 4, so the comparisons also cover the slots lineDto
        // cannot set.
        return java.util.stream.IntStream.range(0, 5).mapToObj(i -> g.getInstruction(i) == null ? null : g.getInstruction(i).getId()).toList();
    }

    /** Each update as farmAction:value of the data key that goes with it. */
    static List<String> farmActions(List<JsonNode> updates) {
        // Each farm action is paired with the one data key that shows its effect, for example
        // UpdateGraderAction with graderNumber, giving strings such as UpdateGraderAction:3.
        Map<String, String> keys = Map.of("UpdateGraderAction", "graderNumber", "SessionMetaDataDoneLines", "doneLines",
                "SessionMetaDataDoneGroups", "doneGroups", "SessionMetaDataDoneConfigurePackingshed", "donePackshed");
        return updates.stream().map(u -> u.get("farmAction").asText() + ":"
                + u.get("serverMessage").get("data").path(keys.get(u.get("farmAction").asText())).asText()).toList();
    }

    static void waitUntil(BooleanSupplier done) {
        // Polls every 100 ms for up to ten seconds, then checks once more so that a timeout fails
        // with "in time" instead of passing silently.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            sleep(100);
        }
        assertTrue(done.getAsBoolean(), "in time");
    }

    @Test
    void addSessionLineCreatesAStationPerSelectedGraderAndAnnouncesThem() throws Exception {
        UUID s = newSession();
        // Clears earlier FarmUpdate messages so the counts below only see this request's
        // announcements.
        purge("FarmUpdate");
        assertEquals("success", request("AddSessionLine", msg(s, "line", Map.of("name", "A"), "selectedGraders", List.of(
                Map.of("graderNumber", 1, "selected", true), Map.of("graderNumber", 2, "selected", false), Map.of("graderNumber", 3, "selected", true)))));
        SessionLine line = stored(s).getLines().get(0);
        // Station numbers are one below grader numbers: graders 1 and 3 selected give stations 0
        // and 2, and unselected grader 2 is skipped.
        assertEquals(List.of(0, 2), stations(line));
        // Compared as sets because the two grader updates and the done-lines flag may arrive in
        // any order.
        assertEquals(Set.of("UpdateGraderAction:1", "UpdateGraderAction:3", "SessionMetaDataDoneLines:true"),
                new HashSet<>(farmActions(awaitMessages("FarmUpdate", 3))));
        // no grader chosen: nothing to add
        assertEquals("success", request("AddSessionLine", msg(s, "line", Map.of("name", "B"))));
        assertEquals(1, stored(s).getLines().size());
    }

    @Test
    void addLineToSessionActionTakesTheStationRangeWhenAtMostOneGraderIsSelected() throws Exception {
        UUID s = newSession();
        purge("FarmUpdate");
        // With one grader selected the range is used, given as strings and reversed (4 to 3). It
        // still yields stations 2 and 3, i.e. graders 3 and 4, and the selected grader 1 is
        // ignored.
        assertEquals("success", request("SessionUpdate", action(SessionAction.AddLineToSessionAction, msg(s, "line", Map.of("name", "R"),
                "selectedGraders", List.of(Map.of("graderNumber", 1, "selected", true)), "fromStation", "4", "toStation", "3"))));
        assertEquals(List.of(2, 3), stations(stored(s).getLines().get(0)));
        assertEquals(Set.of("UpdateGraderAction:3", "UpdateGraderAction:4"), new HashSet<>(farmActions(awaitMessages("FarmUpdate", 2))));
    }

    @Test
    void createLinePersistsTheLineAddsItThroughSessionUpdateAndSendsTheAvailableGraders() throws Exception {
        UUID s = newSession();
        // Line Used takes grader 1, so that grader must drop out of the available list sent below.
        addLine(s, "Used", 1, 1);
        purge("DataToWebClient");
        UUID sentId = UUID.randomUUID();
        assertEquals("success", request("CreateLineListener", msg(s, "line", Map.of("id", sentId.toString(), "name", "C"),
                "selectedGraders", List.of(Map.of("graderNumber", 2, "selected", true), Map.of("graderNumber", 3, "selected", true)))));
        // CreateLineListener hands the line on to the session update, so the test waits for the
        // second line rather than reading straight away.
        waitUntil(() -> stored(s).getLines().size() == 2);
        SessionLine created = stored(s).getLines().stream().filter(l -> "C".equals(l.getName())).findFirst().orElseThrow();
        // The server gives the line an id of its own; the id in the request is not kept.
        assertNotEquals(sentId, created.getId());
        assertNotNull(MemoryStore.get().findArrangement(created.getId()), "line persisted");
        assertEquals(List.of(1, 2), stations(created));
        JsonNode web = awaitMessages("DataToWebClient", 1).get(0).get("data");
        assertEquals("StationsAvailableSelectListWebUpdates", web.get("listener-name").asText());
        List<Integer> available = new ArrayList<>();
        web.get("data").forEach(g -> available.add(g.get("graderNumber").asInt()));
        // Graders 2 and 3 are selected by this request and grader 1 is in use, which leaves 4 as
        // the only enabled grader in the list.
        assertEquals(List.of(4), available, "enabled graders no station uses and the request does not select (grader 1 is on line Used)");
        // no grader selected: the line takes the station range, which leaves the list
        purge("DataToWebClient");
        assertEquals("success", request("CreateLineListener", msg(s, "line", Map.of("name", "D"), "fromStation", 4, "toStation", 4)));
        // Line D's range of 4 to 4 takes grader 4, so the list that follows is empty.
        assertEquals(0, awaitMessages("DataToWebClient", 1).get(0).get("data").get("data").size());
    }

    @Test
    void removeLineByAddressActionAndQueueAndMarksTheSessionWhenTheLastGoes() throws Exception {
        UUID s = newSession();
        UUID a = addLine(s, "A", 1, 1), b = addLine(s, "B", 2, 2), c = addLine(s, "C", 3, 3);
        purge("FarmUpdate");
        // an unknown line leaves the session as it is
        assertEquals("success", request("RemoveSessionLine", msg(s, "sessionLine", lineDto(UUID.randomUUID(), null))));
        assertEquals(3, stored(s).getLines().size());
        assertEquals("success", request("RemoveSessionLine", msg(s, "sessionLine", lineDto(a, null))));
        assertNull(stored(s).getLine(a));
        // The queue path is asynchronous, hence the wait until line b is gone from the stored
        // state.
        publishToQueue("DeleteLineListener", msg(s, "sessionLineId", b.toString()));
        waitUntil(() -> stored(s).getLine(b) == null);
        // With line c still present, removal announces nothing; a short 300 ms window is enough to
        // show no FarmUpdate appears.
        assertTrue(messagesWithin("FarmUpdate", 300).isEmpty(), "lines remain");
        assertEquals("success", request("SessionUpdate", action(SessionAction.RemoveLineFromSessionAction, msg(s, "sessionLine", lineDto(c, null)))));
        assertTrue(stored(s).getLines().isEmpty());
        // Only removing the last line sends the two meta-data flags, and in this order.
        assertEquals(List.of("SessionMetaDataDoneLines:true", "SessionMetaDataDoneGroups:false"), farmActions(awaitMessages("FarmUpdate", 2)));
    }

    @Test
    void saveSessionLineKeepsTheGroupIdFillsTheGivenSlotsAndSharesTheGroupWithTheStations() throws Exception {
        UUID s = newSession();
        UUID a = addLine(s, "A", 1, 2);
        UUID group = UUID.randomUUID();
        purge("FarmUpdate");
        // The first save announces that lines are done, once per save as the single awaited
        // message shows.
        assertEquals("success", request("SaveSessionLine", msg(s, "sessionLine", lineDto(a, group, PI1, PI2))));
        assertEquals("SessionMetaDataDoneLines:true", farmActions(awaitMessages("FarmUpdate", 1)).get(0));
        // a slot the DTO leaves empty keeps its instruction
        request("SaveSessionLine", msg(s, "sessionLine", lineDto(a, null, null, null, PI3)));
        SessionLine line = stored(s).getLine(a);
        assertEquals(group, line.getPackInstructionGroup().getId());
        assertEquals(Arrays.asList(PI1, PI2, PI3, null, null), slots(line.getPackInstructionGroup()));
        // Each station of the line must carry the same group id and the same five slots as the
        // line itself.
        for (Station<?> st : line.getStations()) {
            assertEquals(group, st.getPackInstructionGroupID());
            assertEquals(slots(line.getPackInstructionGroup()), slots(st.getPackInstructionGroup()));
        }
        // The line exists but the session id is random, so the save fails with 500.
        assertEquals(500, failureCode("SaveSessionLine", msg(UUID.randomUUID(), "sessionLine", lineDto(a, group, PI1))));
    }

    @Test
    void setPackingGroupGivesTheNamedLineANewGroupOfTheGivenSlots() throws Exception {
        UUID s = newSession();
        UUID a = addLine(s, "A", 1, 1), b = addLine(s, "B", 2, 2);
        // Line a gets a group of its own first, so the test can show that setting b's group leaves
        // a's untouched.
        request("SaveSessionLine", msg(s, "sessionLine", lineDto(a, UUID.randomUUID(), PI1)));
        UUID group = UUID.randomUUID();
        purge("FarmUpdate");
        assertEquals("success", request("SetPackingGroup", msg(s, "sessionLine", lineDto(b, group, null, PI3), "sessionLineId", b.toString())));
        // SetPackingGroup completes later than the request, so the test polls for b's group.
        waitUntil(() -> stored(s).getLine(b).getPackInstructionGroup() != null);
        SessionLine line = stored(s).getLine(b);
        assertEquals(group, line.getPackInstructionGroup().getId());
        // Only slot 1 was given (PI3); slot 0 was sent as null and stays empty in the new group.
        assertEquals(Arrays.asList(null, PI3, null, null, null), slots(line.getPackInstructionGroup()));
        assertEquals(group, line.getStations().get(0).getPackInstructionGroupID());
        assertEquals(Arrays.asList(PI1, null, null, null, null), slots(stored(s).getLine(a).getPackInstructionGroup()));
        assertEquals(List.of("SessionMetaDataDoneGroups:true", "SessionMetaDataDoneConfigurePackingshed:false"), farmActions(awaitMessages("FarmUpdate", 2)));
        // Both failure cases return 500: a line id the session does not have, and a farm id that
        // does not exist.
        assertEquals(500, failureCode("SetSessionLinePackingGroup", msg(s, "sessionLine", lineDto(UUID.randomUUID(), group, PI1))));
        assertEquals(500, failureCode("SetPackingGroup", on(UUID.randomUUID(), msg(s, "sessionLine", lineDto(b, group, PI1)))));
    }

    @Test
    void setPackingGroupsSendsSaveAndRecallToTheGradersMissingTheGroupAndTheAcknowledgementRefreshesIt() throws Exception {
        UUID s = newSession();
        UUID a = addLine(s, "A", 1, 2), b = addLine(s, "B", 3, 3);
        UUID group = UUID.randomUUID();
        request("SaveSessionLine", msg(s, "sessionLine", lineDto(a, group, PI2)));
        request("SaveSessionLine", msg(s, "sessionLine", lineDto(b, UUID.randomUUID(), PI2)));
        // for this run grader 1 misses pack instruction 1
        PackInstruction pi1 = farm().getPackInstruction(PI1);
        InstructionMissingGraderDetails missing = new InstructionMissingGraderDetails();
        missing.setGraderNumber(1);
        // Frames already sent by earlier tests are counted here and skipped, so only this
        // request's frames on com port 1 are checked.
        int before = MultiTimedComPortSender.getInstance().getSent().size();
        Supplier<List<String>> frames = () -> MultiTimedComPortSender.getInstance().getSent().stream().skip(before)
                .filter(f -> f.comPort() == 1 && f.group().equals("Set All Packing Groups")).map(SentFrame::frame).toList();
        // and grader 1's server has no connection properties: the commands take the fallback settings
        var server = farm().getPackingShed(SHED).getServer(1);
        var properties = server.getProperties();
        // The farm's pack instruction and server are shared across tests; the finally block puts
        // back the missing-grader entry and the server properties even when an assertion fails.
        try {
            pi1.getMissingGraderInformation().add(missing);
            server.setProperties(null);
            assertEquals("success", request("SetPackingGroups", msg(s, "sessionLine", lineDto(a, group, PI1), "sessionLineId", a.toString())));
            // Exactly two frames are expected for grader 1: a save of the missing instruction,
            // then a recall of the group.
            waitUntil(() -> frames.get().size() == 2);
            assertTrue(frames.get().get(0).startsWith("*SPI,1,1,Blueberries 125g,0.125,125,131,"), frames.get().get(0));
        } finally {
            pi1.getMissingGraderInformation().remove(missing);
            server.setProperties(properties);
        }
        // The recall frame carries the instruction's own checksum, taken from the farm object
        // rather than written out.
        assertEquals("*RPI,1,1," + pi1.getChecksum() + ",0,,0,,0,,0,", frames.get().get(1));
        // SetLinePackingGroupAction's second class reports the packshed to configure once it has stored the session
        boolean[] configured = {false};
        // drain empties the queue on each poll, so the result is OR-ed into the array; a match
        // seen on one poll is kept on later polls, which may find nothing.
        waitUntil(() -> configured[0] |= drain("FarmUpdate").stream().anyMatch(u -> "SessionMetaDataDoneConfigurePackingshed".equals(u.at("/farmAction").asText())
                && s.toString().equals(u.at("/serverMessage/packingSessionId").asText())));
        // SetLinePackingGroupAction (both its classes) stored the group under its own id; the other line kept its group
        waitUntil(() -> slots(stored(s).getLine(a).getPackInstructionGroup()).get(0).equals(PI1));
        assertEquals(group, stored(s).getLine(a).getPackInstructionGroup().getId());
        // Line b shared PI2 in slot 0 but is not touched by setting a's group.
        assertEquals(PI2, slots(stored(s).getLine(b).getPackInstructionGroup()).get(0));

        // the grader's acknowledgement of that recall reloads the group's instructions from the farm
        PackingSession<?> live = sessions().getSession(s);
        // An instruction with only the id and no name stands for outdated cached data; updateCache
        // stores it so the reload can be seen as the name coming back.
        PackInstruction outdated = new PackInstruction();
        outdated.setId(PI1);
        live.getLine(a).getPackInstructionGroup().setInstruction1(outdated);
        sessions().updateCache(s, live, null);
        assertNull(stored(s).getLine(a).getPackInstructionGroup().getInstruction1().getName());
        RecallPackInstructions recall = new RecallPackInstructions();
        recall.setPackInstructionGroupId(group);
        // The acknowledgement is matched to the recall through the group id in the originating
        // message, and the group's instructions are then loaded again from the farm.
        assertEquals("success", request("SetScreenResponse", msg(s, "message", json(new RecallPackInstructionsAcknowledge()), "originatingMessage", json(recall))));
        waitUntil(() -> "Blueberries 125g".equals(stored(s).getLine(a).getPackInstructionGroup().getInstruction1().getName()));

        // An unknown farm makes SetPackingGroups fail with 500 as well.
        assertEquals(500, failureCode("SetPackingGroups", on(UUID.randomUUID(), msg(s, "sessionLine", lineDto(a, group, PI1)))));
    }

    @Test
    void stationPackingGroupsSetTheStateIntakeAndAllFiveSlotsOfEachNamedStation() throws Exception {
        UUID s = newSession();
        UUID b = addLine(s, "B", 3, 4);
        // Line B covers graders 3 and 4, so station 2 is its first station and station 3 its
        // second.
        assertEquals("success", request("SetStationPackingGroups", msg(s, "sessionLineId", b.toString(), "stations", List.of(
                Map.of("stationNumber", 2, "status", "Paused", "intake", true,
                        "packInstructionGroupDTO", Map.of("instruction2", Map.of("id", PI1.toString())))))));
        waitUntil(() -> "Paused".equals(stored(s).getLine(b).getStations().get(0).getStationUserState()));
        Station<?> two = stored(s).getLine(b).getStations().get(0);
        assertTrue(two.isIntake());
        // Only instruction2 was sent, so slot 1 holds PI1 and every other slot of the station's
        // group is empty.
        assertEquals(Arrays.asList(null, PI1, null, null, null), slots(two.getPackInstructionGroup()));
        UUID three = stored(s).getLine(b).getStations().get(1).getId();
        // This variant names stations by id instead of number and takes the line from a
        // sessionLine map.
        assertEquals("success", request("SetSessionStationsPackingGroups", msg(s, "sessionLine", Map.of("id", b.toString()), "stations", List.of(
                Map.of("id", three.toString(), "packInstructionGroup", Map.of("instruction1", Map.of("id", PI2.toString())))))));
        SessionLine line = stored(s).getLine(b);
        assertEquals(Arrays.asList(PI2, null, null, null, null), slots(line.getStations().get(1).getPackInstructionGroup()));
        assertEquals(Arrays.asList(null, PI1, null, null, null), slots(line.getStations().get(0).getPackInstructionGroup()));
        // Station-level groups never give the line a group of its own.
        assertNull(line.getPackInstructionGroup());
        // An unknown line id fails with 500 even when the station list is empty.
        assertEquals(500, failureCode("SetSessionStationsPackingGroups", msg(s, "sessionLineId", UUID.randomUUID().toString(), "stations", List.of())));
    }
}
