/*
 * Drives the session server's older RabbitMQ listeners end to end. Each test publishes a
 * UWEServerMessage to a listener's queue, then waits through ResultsFixture.web for the reply the
 * server puts on DataToWebClient, matched by listener-name and session id. All tests share one
 * results session, built once and placed in the packing-session service's cache. The tests only
 * read that session, apart from the grader toggle that ResultsFixture undoes.
 */
package za.co.seltavia.assist.session.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.guicedee.client.IGuiceContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.config.IUWESystemIdentity;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;
import static za.co.seltavia.assist.session.server.ResultsFixture.message;
import static za.co.seltavia.assist.session.server.ResultsFixture.web;

/** The older RabbitMQ listeners, driven through their queues. */
class OlderQueueListenersTest {
    /**
     * Shared by every test and set once in storeSession, which has to run before any test
     * publishes.
     */
    static PackingSession<?> ps;
    static SessionLine<?> line;
    static Farm<?> farm;

    @BeforeAll
    static void storeSession() {
        ServerHarness.boot();
        // The graders that stationListsForTheWebClient later toggles are looked up on this same
        // farm object.
        farm = IGuiceContext.get(IFarmService.class).getFarm(ServerHarness.FARM, IUWESystemIdentity.system, IUWESystemIdentity.identityToken);
        ps = ResultsFixture.session(farm);
        line = ps.getLines().get(0);
        // Without this cache entry the listeners do not answer with this session: a random id that
        // was never cached gets lines of another session, as the first test shows.
        IGuiceContext.get(IPackingSessionService.class).updateCache(ps.getId(), ps, IUWESystemIdentity.system);
        // Drops whatever earlier runs left on DataToWebClient before any test starts reading it.
        ServerHarness.purge("DataToWebClient");
    }

    @Test
    void sessionLinesListMapsTheLinesAndFallsBackToTheSystemSession() {
        // The request carries socket-1 from ResultsFixture.message, and the reply is marked
        // sendToGroup while still naming that socket.
        ServerHarness.publishToQueue("SessionLinesListDataFetch", message(ps.getId()));
        JsonNode out = web("SessionLinesListWebUpdates", ps.getId());
        assertTrue(out.path("sendToGroup").asBoolean());
        assertEquals("socket-1", out.path("data").path("socketId").asText());
        // Line A is the only line, so it is the first DTO. Its instructions are the group's filled
        // slots 1 and 3, and its stations report graders 1 and 2.
        JsonNode dto = out.path("data").path("data").get(0);
        assertEquals(line.getId().toString(), dto.path("id").asText());
        assertEquals("Line A", dto.path("name").asText());
        assertEquals(List.of("Blueberries 125g", "Blueberries 2kg"), values(dto.path("instructions"), "name"));
        assertEquals(List.of("1", "2"), values(dto.path("stations"), "graderNumber"));

        UUID unknown = UUID.randomUUID();
        ServerHarness.publishToQueue("SessionLinesListDataFetch", message(unknown));
        assertEquals("Line 1", web("SessionLinesListWebUpdates", unknown).path("data").path("data").get(0).path("name").asText());
    }

    @Test
    void linePackingGroupSendsTheAssignedGroupOrAPlaceholder() {
        UWEServerMessage request = message(ps.getId());
        // lineId selects the line whose pack-instruction group comes back. The second publish has
        // no lineId and gets a group named New Packing Group.
        request.getData().put("lineId", line.getId().toString());
        ServerHarness.publishToQueue("SessionLinesPackingGroupDataFetch", request);
        JsonNode out = web("SessionLinesPackingGroupWebUpdates", ps.getId()).path("data");
        assertEquals("socket-1", out.path("socketId").asText());
        JsonNode group = out.path("data");
        assertEquals(line.getPackInstructionGroup().getId().toString(), group.path("id").asText());
        assertEquals("Blueberries 125g", group.path("instruction1").path("name").asText());
        // The fixture fills slots 1 and 3 only, so slot 2 arrives as JSON null, and slot 3 holds
        // pack instruction 3.
        assertTrue(group.path("instruction2").isNull());
        assertEquals("3", group.path("instruction3").path("fileNumber").asText());

        ServerHarness.publishToQueue("SessionLinesPackingGroupDataFetch", message(ps.getId()));
        assertEquals("New Packing Group", web("SessionLinesPackingGroupWebUpdates", ps.getId()).path("data").path("data").path("name").asText());
    }

    @Test
    void stationListsForTheWebClient() {
        // a station on a disabled grader is listed neither in the details nor among the enabled
        ResultsFixture.withGraderDisabled(farm, 2, () -> {
            // With grader 2 disabled, station 1 drops out of the details and only grader 1 is
            // enabled. The grader is enabled again before the assertions below run.
            ServerHarness.publishToQueue("StationsDetailsListener", message(ps.getId()));
            assertEquals(List.of("0"), values(web("StationsDetailsListWebUpdates", ps.getId()).path("data").path("data"), "stationNumber"));
            ServerHarness.publishToQueue("StationsEnabledListener", message(ps.getId()));
            assertEquals(List.of("1"), values(web("StationsEnabledListWebUpdates", ps.getId()).path("data").path("data"), "graderNumber"));
        });
        ServerHarness.publishToQueue("StationsAvailableListener", message(ps.getId()));
        JsonNode out = web("StationsAvailableSelectListWebUpdates", ps.getId()).path("data");
        assertEquals("socket-1", out.path("socketId").asText());
        // graders 1 and 2 feed the line's stations
        assertEquals(List.of("3", "4"), values(out.path("data"), "graderNumber"));
        assertEquals(List.of("2", "3"), values(out.path("data"), "stationNumber"));

        ServerHarness.publishToQueue("StationsDetailsListener", message(ps.getId()));
        JsonNode details = web("StationsDetailsListWebUpdates", ps.getId()).path("data").path("data");
        // Station 0's totals trace back to the fixture: 24 x 2 kg at 1 EKW each plus 12 x 125 g
        // (1.5 kg, 0.75 EKW) give 24.75 weighed EKW. The 15 scanned boxes are its one barcode
        // unit. Station 1's 3.0 kg waste is its one waste unit.
        assertEquals(List.of("0", "1"), values(details, "stationNumber"));
        assertEquals(25, details.get(0).path("weighedBoxes").asInt());
        assertEquals(24.75, details.get(0).path("weighedEkwCount").asDouble(), 1e-9);
        assertEquals(15.0, details.get(0).path("totalScannedCount").asDouble());
        assertEquals("Line A - Station 1", details.get(0).path("stationFullName").asText());
        assertEquals(3.0, details.get(1).path("totalWasteWeight").asDouble());

        ServerHarness.publishToQueue("StationsEnabledListener", message(ps.getId()));
        JsonNode enabled = web("StationsEnabledListWebUpdates", ps.getId()).path("data").path("data");
        assertEquals(List.of("1", "2"), values(enabled, "graderNumber"));
        // Enabled stations come back in the line's own station order, so their ids match the
        // line's first two stations one for one.
        List<Station<?>> stations = line.getStations();
        assertEquals(List.of(stations.get(0).getId().toString(), stations.get(1).getId().toString()), values(enabled, "id"));

        // a group send names no socket
        for (Map.Entry<String, String> listener : Map.of("StationsAvailableListener", "StationsAvailableSelectListWebUpdates",
                "StationsDetailsListener", "StationsDetailsListWebUpdates", "StationsEnabledListener", "StationsEnabledListWebUpdates").entrySet()) {
            // A group send drops socketId from the reply's data entirely, so the field is a
            // missing node rather than an empty string; the listener name labels any failed
            // assertion.
            ServerHarness.publishToQueue(listener.getKey(), message(ps.getId()).setSendToGroup(true));
            assertTrue(web(listener.getValue(), ps.getId()).path("data").path("socketId").isMissingNode(), listener.getKey());
        }
    }

    /**
     * The restart branch calls System.exit(0): a security manager that refuses exits (allowed on Java 17) lets the
     * test see the call without ending the test JVM.
     */
    @Test
    @SuppressWarnings("removal")
    void killServerExitsOnlyWhenRestartIsPresent() {
        // Copy-on-write because checkExit may run on a listener thread while this thread polls the
        // list.
        List<Integer> exits = new CopyOnWriteArrayList<>();
        SecurityManager previous = System.getSecurityManager();
        // Both checkPermission overrides allow everything, so only exits are refused, and
        // restoring the previous manager in finally is still permitted.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                // Throwing keeps System.exit from halting the JVM, after the status has been
                // recorded.
                throw new SecurityException("exit " + status + " refused by the test");
            }
        });
        try {
            // This message has no restart key and must not cause an exit.
            ServerHarness.publishToQueue("KillSessionServerListener", message(ps.getId()));
            UWEServerMessage restart = message(ps.getId());
            restart.getData().put("restart", false);
            // The restart key is present but false, and this message is the one expected to exit
            // with status 0, so the key's presence decides the exit, not its value.
            ServerHarness.publishToQueue("KillSessionServerListener", restart);
            // Polls for up to ten seconds. An exit from the second message means the first one,
            // earlier on the same queue, was already handled.
            long end = System.currentTimeMillis() + 10_000;
            while (exits.isEmpty() && System.currentTimeMillis() < end) {
                ServerHarness.sleep(100);
            }
            // one queue, handled in order: the message without restart went by without an exit
            assertEquals(List.of(0), exits);
        } finally {
            // Restored even when an assertion fails, so later tests in the JVM run under the
            // original manager.
            System.setSecurityManager(previous);
        }
    }

    /**
     * Collects one field's text from each element of a JSON array. A missing field adds an empty
     * string, and a missing or non-array node yields an empty list.
     */
    private static List<String> values(JsonNode list, String field) {
        List<String> out = new ArrayList<>();
        list.forEach(item -> out.add(item.path(field).asText()));
        return out;
    }
}
