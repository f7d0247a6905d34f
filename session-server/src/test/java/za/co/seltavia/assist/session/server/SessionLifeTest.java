/*
 * Drives packing-session lifecycle requests against the server started by the shared harness,
 * either as a request to an address or as a publish to a queue of the same name. Each test then
 * checks the cached session through IPackingSessionService and the messages that appear on
 * outbound queues. Tests act on planned copies of the seed session made by newSession, so renames,
 * starts and finalizes land on the copy. msg builds messages with the harness's farm and packshed
 * ids, and action wraps them for SessionUpdate. awaitFor picks the message that names the test's
 * session out of a queue within a 15 second deadline.
 */
package za.co.seltavia.assist.session.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.guicedee.activitymaster.fsdm.client.memory.MemoryStore;
import com.guicedee.client.IGuiceContext;
import com.guicedee.services.jsonrepresentation.IJsonRepresentation;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.config.IUWESystemIdentity;
import za.co.pelbeto.constants.actions.PackingSessionIdentifiableAction;
import za.co.pelbeto.constants.actions.SessionAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.PackingSessionStatus;
import za.co.pelbeto.server.services.IPackingSessionService;

import java.time.OffsetDateTime;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;
import static za.co.seltavia.assist.session.server.ServerHarness.*;

/** SessionUpdate and a session's start, end, planning, name, metadata and staff, by address and queue. */
class SessionLifeTest {
    /**
     * An empty anonymous IUWESystem whose default methods are used to read the system packing
     * session id and to put it back around the planning test.
     */
    private static final IUWESystem SYSTEM = new IUWESystem() {
    };

    /**
     * Looked up from the injector on each call; newSession calls boot() before its first use.
     */
    private static IPackingSessionService<?> sessions() {
        return IGuiceContext.get(IPackingSessionService.class);
    }

    /** A planned copy of the seed session (its line and stations included) under a new id. */
    private static PackingSession<?> newSession(String name) {
        boot();
        // The seed is copied through a JSON round trip, so later changes to the copy leave the
        // cached seed object as it was.
        PackingSession<?> copy = new PackingSession<>().fromJson(sessions().getSession(SESSION).toJson());
        // A new id and state id keep the copy from being cached or stored over the seed's session
        // or its state item.
        copy.setId(UUID.randomUUID());
        copy.setStateId(UUID.randomUUID());
        copy.setName(name);
        // Reset to planned with no start or end date, so the start and finalize assertions see
        // only the dates those requests set.
        copy.setStatus(PackingSessionStatus.PackingSessionPlanned);
        copy.setStartDate(null);
        copy.setEndDate(null);
        // Caching the copy is what lets getSession, and the server's handlers, find it by its new
        // id.
        sessions().updateCache(copy.getId(), copy, IUWESystemIdentity.system);
        return copy;
    }

    /**
     * Every message carries the harness's farm and packshed; sessionId may be null, as the
     * first-session plan sends it, and data is added into the message's own map.
     */
    private static UWEServerMessage msg(UUID sessionId, Map<String, Object> data) {
        UWEServerMessage m = new UWEServerMessage();
        m.setFarmId(FARM);
        m.setPackshedId(SHED);
        m.setPackingSessionId(sessionId);
        m.getData().putAll(data);
        return m;
    }

    /**
     * A null action is passed through unchanged so that the 400 reply for a missing SessionAction
     * can be tested.
     */
    private static PackingSessionIdentifiableAction<?> action(SessionAction action, UWEServerMessage m) {
        return new PackingSessionIdentifiableAction<>(m).setSessionAction(action);
    }

    /** The first message on the queue about the session (its packingSessionId, at any depth). */
    private static JsonNode awaitFor(String queue, UUID sessionId) {
        return awaitFor(queue, sessionId, null, null);
    }

    /** The same, among the messages whose value at the pointer is the one given (any value when null). */
    private static JsonNode awaitFor(String queue, UUID sessionId, String pointer, String value) {
        // Polls until 15 seconds have passed; messages about other sessions are passed over, so a
        // queue that other tests also feed can still be read.
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            for (JsonNode node : awaitMessages(queue, 1)) {
                // findPath searches the whole tree for the first packingSessionId, and a missing
                // field reads as empty text, so such messages never match; the pointer is read
                // only when a value is given.
                if (sessionId.toString().equals(node.findPath("packingSessionId").asText())
                        && (value == null || value.equals(node.at(pointer).asText()))) {
                    return node;
                }
            }
        }
        // fail always throws, so this return is never reached; it only lets the method end with a
        // JsonNode.
        return fail("nothing about " + sessionId + " on " + queue);
    }

    @Test
    void sessionUpdateRunsEveryClassOfTheActionAndRefusesBadMessages() {
        PackingSession<?> ps = newSession("Session update");
        // A rename through SessionUpdate must change the cached name and be announced on
        // FarmUpdate as SessionMetaSetSessionName.
        assertEquals("success", request("SessionUpdate", action(SessionAction.SetSessionNameAction, msg(ps.getId(), Map.of("newSessionName", "Renamed")))));
        assertEquals("Renamed", sessions().getSession(ps.getId()).getName());
        assertEquals("SessionMetaSetSessionName", awaitFor("FarmUpdate", ps.getId()).get("farmAction").asText());

        // An action with no message or session gives 500, and a well-formed message with no
        // SessionAction gives 400; the name check that follows shows neither request renamed the
        // session.
        assertEquals(500, failureCode("SessionUpdate", new PackingSessionIdentifiableAction<>().setSessionAction(SessionAction.SetSessionNameAction)));
        assertEquals(400, failureCode("SessionUpdate", action(null, msg(ps.getId(), Map.of("newSessionName", "Never")))));
        assertEquals("Renamed", sessions().getSession(ps.getId()).getName());
    }

    @Test
    void startSessionByAddressAndByTheOlderQueue() {
        PackingSession<?> ps = newSession("Start");
        // An empty data map is enough to start a session.
        assertEquals("success", request("StartSession", msg(ps.getId(), Map.of())));
        PackingSession<?> started = sessions().getSession(ps.getId());
        assertEquals(PackingSessionStatus.PackingSessionStarted, started.getStatus());
        assertNotNull(started.getStartDate());
        // The report name starts with the session name followed by a space and an opening
        // parenthesis; what follows is not checked.
        assertTrue(started.getReportName().startsWith("Start ("), started.getReportName());
        JsonNode update = awaitFor("FarmUpdate", ps.getId());
        assertEquals("StartSessionMetaDataAction", update.get("farmAction").asText());
        // The start update asks for staff import into the starting stations to be skipped.
        assertEquals("true", update.at("/serverMessage/data/skipImportStaffStartingStations").asText());
        assertEquals(500, failureCode("StartSession", msg(UUID.randomUUID(), Map.of())), "an unknown session");

        // the queue of the same name is the older listener's: a toast, then StartSessionAction through SessionUpdate
        PackingSession<?> queued = newSession("Start by queue");
        // Published rather than requested, so there is no reply and the outcome is read from the
        // queues and the cache.
        publishToQueue("StartSession", msg(queued.getId(), Map.of()));
        // read back as the ToastsUpdate consumer forwards it: the JSON reached it through the RabbitMQ bridge
        JsonNode toast = awaitFor("DataToWebClient", queued.getId(), "/data/listener-name", "toasts-update");
        assertEquals("Starting Session ", toast.at("/data/header").asText());
        assertEquals("StartSessionMetaDataAction", awaitFor("FarmUpdate", queued.getId()).get("farmAction").asText());
        assertEquals(PackingSessionStatus.PackingSessionStarted, sessions().getSession(queued.getId()).getStatus());
    }

    @Test
    void finalizeSessionEndsItNowAndPlansTheNextByAddressAndByTheOlderQueue() {
        PackingSession<?> ps = newSession("Finalize");
        // Counted before the request, so the later count must be exactly one higher once
        // finalizing plans its next session.
        long planned = plannedNewSessions();
        // Taken before the request to give the lower bound for the end date.
        OffsetDateTime before = OffsetDateTime.now();
        assertEquals("success", request("FinalizeSession", msg(ps.getId(), Map.of())));
        PackingSession<?> ended = sessions().getSession(ps.getId());
        assertEquals(PackingSessionStatus.PackingSessionFinalized, ended.getStatus());
        assertEquals("Finalize", ended.getName());
        // the end is the time of the request
        assertFalse(ended.getEndDate().isBefore(before) || ended.getEndDate().isAfter(OffsetDateTime.now()), ended.getEndDate().toString());
        assertEquals("FinalizeSessionMetaDataAction", awaitFor("FarmUpdate", ps.getId()).get("farmAction").asText());
        assertEquals(planned + 1, plannedNewSessions(), "the next session is planned");
        assertEquals(500, failureCode("FinalizeSession", msg(UUID.randomUUID(), Map.of())), "an unknown session");

        PackingSession<?> queued = newSession("Finalize by queue");
        publishToQueue("FinalizeSession", msg(queued.getId(), Map.of()));
        // The toast body text keeps its trailing space.
        assertEquals("Ending the session Line and saving farm state ", awaitFor("DataToWebClient", queued.getId(), "/data/listener-name", "toasts-update").at("/data/body").asText());
        assertEquals("FinalizeSessionMetaDataAction", awaitFor("FarmUpdate", queued.getId()).get("farmAction").asText());
        assertEquals(PackingSessionStatus.PackingSessionFinalized, sessions().getSession(queued.getId()).getStatus());
    }

    /**
     * Counts arrangements of type PackingSessionClassifications whose session is cached, is named
     * New Session and is still planned; arrangements with no cached session are dropped by the
     * null check.
     */
    private static long plannedNewSessions() {
        return MemoryStore.get().applicationEnterprise().getArrangements().values().stream()
                .filter(a -> "PackingSessionClassifications".equals(a.getType())).map(a -> sessions().getSession(a.getUuid()))
                .filter(s -> s != null && "New Session".equals(s.getName()) && s.getStatus() == PackingSessionStatus.PackingSessionPlanned).count();
    }

    @Test
    void planFirstSessionFromTheQueueThenPlanFromAnOldSession() throws Exception {
        // LocalStorage is emptied first so the single message read from it below comes from this
        // plan.
        purge("LocalStorage");
        // Kept and put back in finally, since planning a first session replaces the system session
        // id.
        UUID systemSession = SYSTEM.getSystemPackingSessionId();
        try {
            // No session id: the first session is planned from nothing.
            publishToQueue("PlanFirstSession", msg(null, Map.of()));
            // published straight on the event bus, where nothing here consumes it: it reaches the web tier's queue
            UUID id = UUID.fromString(awaitMessages("LocalStorage", 1).get(0).get("viewPackingSessionId").asText());
            JsonNode added = awaitFor("FarmUpdate", id);
            assertEquals("AddPackingSessionToPackingShedAction", added.get("farmAction").asText());
            // The metadata travels as a JSON string inside properties, so it is parsed a second
            // time.
            JsonNode meta = IJsonRepresentation.getObjectMapper().readTree(added.at("/properties/packingSessionMetaData").asText());
            assertEquals("PackingSessionPlanned", meta.get("status").asText());
            // the season is the year the session is planned in
            assertEquals(OffsetDateTime.parse(meta.get("packingSessionPlanningDate").asText()).getYear(), meta.get("packingSessionSeason").asInt());
            assertTrue(awaitFor("SetSystemPackingSession", id).get("sendToGroup").asBoolean());
            awaitFor("SessionsListToWebListener", id);
            assertEquals("/sessions", awaitFor("RedirectUpdate", id).at("/data/pathRoute").asText());
            // The planned name is a timestamp: four-digit year, two-digit month and day separated
            // by slashes, then hours and minutes.
            assertTrue(sessions().getSession(id).getName().matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d"));
            assertEquals(id, SYSTEM.getSystemPackingSessionId());

            // planning from a session that has a line asks CreateLineListener for each of its lines
            PackingSession<?> old = newSession("Plan from old");
            // The copy carries the seed's lines, so a first line id exists to compare with the
            // CreateLineListener request.
            UUID oldLine = old.getLineMap().keySet().iterator().next();
            assertEquals("success", request("SessionUpdate", action(SessionAction.PlanNewSessionAction, msg(old.getId(), Map.of()))));
            // the planning completes after the reply (performAfter does not wait for the planned session)
            for (long end = System.currentTimeMillis() + 10_000; id.equals(SYSTEM.getSystemPackingSessionId()) && System.currentTimeMillis() < end; ) {
                sleep(100);
            }
            UUID next = SYSTEM.getSystemPackingSessionId();
            assertNotEquals(id, next);
            assertEquals(old.getId().toString(), awaitFor("SetSystemPackingSession", next).at("/data/oldSession/id").asText());
            JsonNode lineAsked = awaitFor("DataToWebClient", next, "/data/listener-name", "StationsAvailableSelectListWebUpdates");
            assertEquals(oldLine.toString(), lineAsked.at("/data/sessionLineId").asText());
            awaitFor("RedirectUpdate", next);
            // The bonus structure target is carried from the old session into the one planned from
            // it.
            assertEquals(old.getBonusStructure().getTargetReachEKW(), sessions().getSession(next).getBonusStructure().getTargetReachEKW());
        } finally {
            // Runs even on failure, so later tests see the system session id that was current
            // before this test.
            SYSTEM.setSystemPackingSessionId(systemSession);
        }
    }

    @Test
    void olderActionsCopyOldSessionValuesAndSetStationStaffThroughSessionUpdate() {
        PackingSession<?> target = newSession("Copy target");
        PackingSession<?> old = newSession("Copy source");
        // The old session is sent whole, as its JSON, under oldSession.
        assertEquals("success", request("SessionUpdate", action(SessionAction.AddOldSessionValuesIntoNewSessionAction,
                msg(target.getId(), Map.of("oldSession", old.toJson())))));
        // The copied bonus structure takes the target's name, not the source's.
        assertEquals("Copy target", sessions().getSession(target.getId()).getBonusStructure().getSessionName());
        assertEquals("Line 1", awaitFor("DataToWebClient", target.getId(), "/data/listener-name",
                "StationsAvailableSelectListWebUpdates").at("/data/name").asText(), "CreateLineListener was asked for the line");

        PackingSession<?> staff = newSession("Station staff");
        // Staff ids arrive as a JSON array inside a string and the station number as text; they
        // are recorded on station 1 under this session's id.
        assertEquals("success", request("SessionUpdate", action(SessionAction.SetStationStaffLoggedInAction,
                msg(staff.getId(), Map.of("uuids", "[101,102]", "stationNumber", "1")))));
        assertArrayEquals(new Integer[]{101, 102}, sessions().getSession(staff.getId()).getStation(1).getStaffLoggedIn(staff.getId()));
        assertEquals(500, failureCode("SessionUpdate", action(SessionAction.SetStationStaffLoggedInAction, msg(staff.getId(), Map.of("uuids", "[103]")))),
                "no station number");
    }

    @Test
    void setSessionNameAndRefreshSessionMetaDataAddresses() throws Exception {
        PackingSession<?> ps = newSession("Name and metadata");
        assertEquals("success", request("SetSessionName", msg(ps.getId(), Map.of("newSessionName", "Evening"))));
        assertEquals("Evening", sessions().getSession(ps.getId()).getName());
        // The new name is carried on FarmUpdate as reportName in the server message data.
        assertEquals("Evening", awaitFor("FarmUpdate", ps.getId()).at("/serverMessage/data/reportName").asText());
        // Without newSessionName the request fails with 500 and the name stays as it was.
        assertEquals(500, failureCode("SetSessionName", msg(ps.getId(), Map.of())), "no new name");
        assertEquals("Evening", sessions().getSession(ps.getId()).getName());

        assertEquals("success", request("RefreshSessionMetaData", msg(ps.getId(), Map.of())));
        // The shed's stored session list is the resource item under the packshed id; after the
        // refresh the new report name must appear somewhere in its tree.
        JsonNode list = IJsonRepresentation.getObjectMapper().readTree(MemoryStore.get().findResourceItem(SHED).getBytes());
        assertTrue(list.findValuesAsText("reportName").contains("Evening"), list.toString());
        UWEServerMessage noShed = msg(ps.getId(), Map.of());
        // Without a packshed id the refresh fails with 500.
        noShed.setPackshedId(null);
        assertEquals(500, failureCode("RefreshSessionMetaData", noShed), "no packshed id");
    }
}
