/*
 * Runs the database updates that the application applies at start, each made by the injector, and
 * checks both what an update produces and that running it a second time changes nothing more.
 * Updates that only register classifications, resource item types and arrangement types run on a
 * fresh EnterpriseRecord through twiceOnFresh, with each run compared as snapshot text. Updates
 * that rewrite session, shed or farm data run on the application enterprise in MemoryStore. Before
 * such a run a test builds sessions, stations and lines with plan, station and line, and puts the
 * session on the system shed with onSystemShed or onShedList. Entries a test adds to the sample
 * farm, its shed list or the seed session are taken off again in finally blocks.
 */
package za.co.seltavia.assist.session.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.guicedee.activitymaster.fsdm.client.memory.EnterpriseRecord;
import com.guicedee.activitymaster.fsdm.client.memory.MemoryStore;
import com.guicedee.activitymaster.fsdm.client.memory.ResourceItemRecord;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.systems.ISystemUpdate;
import com.guicedee.client.IGuiceContext;
import io.vertx.core.json.JsonObject;
import org.hibernate.reactive.mutiny.Mutiny;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.*;
import za.co.pelbeto.client.session.totals.*;
import za.co.pelbeto.server.services.*;
import za.co.pelbeto.web.dto.session.PackingSessionMetaDataDTO;
import za.co.pelbeto.web.dto.session.ResultsDTO;
import za.co.seltavia.assist.session.server.implementations.*;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.*;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;
import static za.co.seltavia.assist.session.server.ServerHarness.*;

/** The database updates run at start, each run twice (as the runner does) on a store prepared for it. */
class SystemUpdatesTest {
    /**
     * Key of the results maps built by the migration tests, and the id of the out-of-date pack
     * instruction in session2024Update.
     */
    private static final UUID PI1 = UUID.fromString("5eed0000-0000-4000-8000-000000000301");
    private static IPackingSessionService<?> sessions;
    private static IFarmService<?> farms;
    private static ISessionMetaDataService metaData;

    /**
     * Starts the shared server once and holds the three services the helpers use.
     */
    @BeforeAll
    static void start() {
        boot();
        sessions = IGuiceContext.get(IPackingSessionService.class);
        farms = IGuiceContext.get(IFarmService.class);
        metaData = IGuiceContext.get(ISessionMetaDataService.class);
    }

    @Test
    void sessionIntakeUpdate2026() {
        EnterpriseRecord e = twiceOnFresh(SessionIntakeUpdate2026.class);
        // Six classifications are added, each with a parent, and the three parents are created
        // too: 6 + 3 = 9 classifications against 6 resource item types.
        assertEquals(List.of(6 + 3, 6), List.of(e.getClassifications().size(), e.getResourceItemTypes().size()), "with the 3 parents");
        assertParents(e, "PackingSessionIntakeBarcodeResults", "PackingSessionClassifications", "PackingSessionLineIntakeScaleResults",
                "PackingSessionLineClassifications", "StationIntakeBarcodeResults", "PackingSessionStationClassifications");
        // Each resource item type is stored with its description, which is checked for one of
        // them.
        assertEquals("The station intake results for scale data", e.getResourceItemTypes().get("StationIntakeScaleResults"));
    }

    @Test
    void stationIntakeUpdate2026() {
        EnterpriseRecord e = twiceOnFresh(StationIntakeUpdate2026.class);
        assertEquals(Set.of("StationIntake", "PackingSessionStationClassifications"), e.getClassifications().keySet());
        assertParents(e, "StationIntake", "PackingSessionStationClassifications");
    }

    @Test
    void packingSessionResultsUpdate2026() {
        EnterpriseRecord e = twiceOnFresh(PackingSessionResultsUpdate2026.class);
        // Fifteen classifications plus their three parents, and fifteen resource item types.
        assertEquals(List.of(15 + 3, 15), List.of(e.getClassifications().size(), e.getResourceItemTypes().size()));
        assertParents(e, "PackingSessionLineWasteResults", "PackingSessionLineClassifications", "StationStaff",
                "PackingSessionStationClassifications", "PackingSessionState", "PackingSessionClassifications");
        assertEquals("The JSON state of a packing session", e.getResourceItemTypes().get("PackingSessionState"));
    }

    @Test
    void arrangementTypeUpdate2026() {
        EnterpriseRecord e = twiceOnFresh(ArrangementTypeUpdate2026.class);
        assertEquals(Set.of("PackingSessionGrader", "PackingSessionClassifications", "MeasurementUnit"), e.getArrangementTypes());
        assertEquals(21, e.getClassifications().size(), "MeasurementUnit, asked for seven times, is one classification");
        // None of the classifications this update adds has a parent.
        assertTrue(e.getClassifications().values().stream().allMatch(c -> c.getParents().isEmpty()));
        assertEquals(Set.of("MeasurementUnit", "StationScaleResults", "StationIntakeScaleResults", "StationBarcodeResults",
                "StationIntakeBarcodeResults", "StationWasteResults"), e.getResourceItemTypes().keySet());
    }

    @Test
    void sessionMetaDataUpdate2026() {
        // s1 goes on shed a; shed b lists s2 and an id that no session has.
        PackingSession<?> s1 = plan("Meta 1"), s2 = plan("Meta 2");
        UUID gone = UUID.randomUUID();
        PackingShed<?> a = shed(s1.getId()), b = shed(s2.getId(), gone);
        Farm<?> farm = new Farm<>();
        farm.setName("Update Test Farm");
        farm.getPackingSheds().addAll(List.of(a, b));
        // The farm holding both sheds is cached; its resource item and both shed items are removed
        // from the application enterprise in finally.
        farms.updateCache(null, UUID.randomUUID(), farm, system()).await().indefinitely();
        try {
            reactive(SessionMetaDataUpdate2026.class, app());
            // Each shed's metadata resource item takes the shed's own id.
            assertEquals(List.of(a.getId(), b.getId()), List.of(a.getSessionMetaDataResourceItemID(), b.getSessionMetaDataResourceItemID()));
            assertEquals(List.of(s1.getId()), list(a).stream().map(PackingSessionMetaDataDTO::getPackingSessionId).toList());
            PackingSessionMetaDataDTO onB = list(b).get(0);
            assertEquals(List.of(1, s2.getId().toString(), "PackingSessionPlanned"), List.of(list(b).size(),
                    onB.getResults().getPackingSessionId(), onB.getStatus()), "the session that no longer exists dropped");
            // The raw lists are left as they were, including the missing session on shed b.
            assertEquals(Set.of(s1.getId()), ids(a.getPackingSessionMetaDataRaw()), "each shed keeps its own raw list");
            assertEquals(Set.of(s2.getId(), gone), ids(b.getPackingSessionMetaDataRaw()));
            // The stored text of the farm and both shed items is kept, and the second run must
            // leave it identical.
            String stored = stored(farm.getId(), a.getId(), b.getId());
            reactive(SessionMetaDataUpdate2026.class, app());
            assertEquals(stored, stored(farm.getId(), a.getId(), b.getId()));
        } finally {
            app().getResourceItems().keySet().removeAll(List.of(farm.getId(), a.getId(), b.getId()));
        }
    }

    @Test
    void sessionMigrateResultsUpdateToV7() {
        PackingSession<?> ps = plan("Migrate");
        Station<?> st0 = station(0), st1 = station(1);
        SessionLine line = line(ps, st0, st1);
        // Raw totals: the session holds 10 weighed at 1.25 kg, 8 scanned at 1.0 kg and 2 waste at
        // 0.75 kg; station 0 holds 6/0.75, 5/0.625, 1/0.25 and station 1 holds 4/0.5, 3/0.375,
        // 1/0.5.
        ps.setSessionResultsRaw(raw(new SessionTotals(), 0, 0, 0, 0, 2, 0.75));
        ps.getPackInstructionResultsMapRaw().put(PI1, raw(new PackInstructionResults(), 10, 1.25, 8, 1.0, 0, 0));
        st0.getPackInstructionResultsRaw().put(PI1, raw(new PackInstructionResults(), 6, 0.75, 5, 0.625, 0, 0));
        st0.setStationResults(raw(new SessionTotals(), 0, 0, 0, 0, 1, 0.25));
        st1.getPackInstructionResultsRaw().put(PI1, raw(new PackInstructionResults(), 4, 0.5, 3, 0.375, 0, 0));
        st1.setStationResults(raw(new SessionTotals(), 0, 0, 0, 0, 1, 0.5));
        sessions.updateCache(ps.getId(), ps, system());
        // The session sits on the system farm's shed for the run and is taken off afterwards.
        onSystemShed(ps, () -> {
            IGuiceContext.get(SessionMigrateResultsUpdateToV7.class).update(app());
            assertTotals(ps, 10, 1.25, 8, 1.0, 2, 0.75);
            assertTotals(st0, 6, 0.75, 5, 0.625, 1, 0.25);
            // The line's totals are the sum of its two stations: 6+4 weighed, 0.75+0.5 kg, 5+3
            // scanned, 0.625+0.375 kg, 1+1 waste, 0.25+0.5 kg.
            assertTotals(line, 10, 1.25, 8, 1.0, 2, 0.75);
            assertTrue(ps.getSessionResultsRaw() == null && ps.getPackInstructionResultsMapRaw().isEmpty());
            assertTrue(st0.getStationResultsRaw() == null && st0.getPackInstructionResultsRaw().isEmpty(), "station raw results cleared");
            // The stored state is awaited before its sessionMigrated flag is read.
            awaitStored(ps.getId());
            assertTrue(json(ps.getStateId()).getBoolean("sessionMigrated"));
            String after = ps.toJson();
            // A second run must leave the session's JSON exactly as the first run left it.
            IGuiceContext.get(SessionMigrateResultsUpdateToV7.class).update(app());
            assertEquals(after, ps.toJson(), "a migrated session is not converted again");
        });
    }

    @Test
    void sessionMigrateResultsUpdateToV7CopiesWasteWithoutPackInstructionResults() {
        PackingSession<?> ps = plan("Migrate waste");
        Station<?> st0 = station(0), st1 = station(1);
        SessionLine line = line(ps, st0, st1);
        // Only waste totals are set: 3 at 0.75 kg on the session, 1 at 0.25 kg and 2 at 0.5 kg on
        // the stations.
        ps.setSessionResultsRaw(raw(new SessionTotals(), 0, 0, 0, 0, 3, 0.75));
        st0.setStationResults(raw(new SessionTotals(), 0, 0, 0, 0, 1, 0.25));
        st1.setStationResults(raw(new SessionTotals(), 0, 0, 0, 0, 2, 0.5));
        sessions.updateCache(ps.getId(), ps, system());
        onSystemShed(ps, () -> {
            IGuiceContext.get(SessionMigrateResultsUpdateToV7.class).update(app());
            // only waste was recorded: it reaches the session, each station and the line's sum
            assertEquals(List.of(3, 0.75, 1, 0.25, 2, 0.5, 3, 0.75), Stream.of(ps, st0, st1, line)
                    .flatMap(r -> Stream.of(r.getWasteResult().getUnitCount(), r.getWasteResult().getUnitWeighedKg())).toList());
            assertTrue(ps.getSessionResultsRaw() == null && st0.getStationResultsRaw() == null && ps.isSessionMigrated());
        });
    }

    @Test
    void session2024Update() {
        PackingSession<?> ps = plan("2024");
        // A bare pack instruction carrying only PI1 and file number 1; the update must replace it
        // with the farm's own pack instruction 1.
        PackInstruction stale = new PackInstruction();
        stale.setId(PI1);
        stale.setFileNumber(1);
        Station<?> st = station(0);
        // Four entries each, which the update pads to six with zeros.
        st.setGraderIndexRunningTotals(new Double[]{1.0, 2.0, 3.0, 4.0});
        st.setGraderIndexRunningCounts(new Integer[]{1, 2, 3, 4});
        SessionLine line = line(ps, st, station(1));
        // Results for the bare instruction have their bonus structure cleared; the update must
        // fill it from the session's bonus structure.
        ps.getScaleResult(stale).setBonusStructure(null);
        st.getBarcodeResult(stale).setBonusStructure(null);
        ps.getWasteResult();
        // A staff multiplier of 7 on the line, which the update sets to 2, as it does on the
        // session.
        line.getWasteResult().setStaffMultiplier(7);
        sessions.updateCache(ps.getId(), ps, system());
        // The session is added to the system shed's stored metadata list for the run.
        onShedList(ps, () -> {
            reactive(Session2024Update.class, app());
            PackInstruction current = farms.getFarm(FARM, system()).getPackInstruction(1);
            assertEquals(List.of(current, current, ps.getBonusStructure(), ps.getBonusStructure()), List.of(
                    ps.getScaleResults().get(PI1).getPackInstruction(), st.getBarcodeResults().get(PI1).getPackInstruction(),
                    ps.getScaleResults().get(PI1).getBonusStructure(), st.getBarcodeResults().get(PI1).getBonusStructure()));
            assertEquals(List.of(2, 2), List.of(ps.getWasteResult().getStaffMultiplier(), line.getWasteResult().getStaffMultiplier()));
            assertArrayEquals(new Double[]{1.0, 2.0, 3.0, 4.0, 0.0, 0.0}, st.getGraderIndexRunningTotals());
            assertArrayEquals(new Integer[]{1, 2, 3, 4, 0, 0}, st.getGraderIndexRunningCounts());
            // the station and line saves, run one after another on the session, have landed
            assertEquals(6, json(st.getStateId()).getJsonArray("graderIndexRunningCounts").size());
            assertNotNull(MemoryStore.get().findArrangement(line.getId()), "line saved");
            awaitStored(ps.getId());
            // The session JSON and the stored text of the session and station states are kept for
            // comparison after the second run.
            String after = ps.toJson(), stored = stored(ps.getStateId(), st.getStateId());
            reactive(Session2024Update.class, app());
            awaitStored(ps.getId());
            assertEquals(List.of(after, stored), List.of(ps.toJson(), stored(ps.getStateId(), st.getStateId())));
        });
    }

    @Test
    void uwe2024SessionDecompressionUpdate() {
        PackingSession<?> ps = plan("Compressed");
        // Marked compressed before caching, so the stored state is written in compressed form.
        ps.setCompressed(true);
        sessions.updateCache(ps.getId(), ps, system());
        awaitStored(ps.getId());
        // 0x1f is the first byte of the GZIP header.
        assertEquals(0x1f, MemoryStore.get().findResourceItem(ps.getStateId()).getBytes()[0] & 0xff, "stored GZIP");
        Farm<?> farm = farms.getFarm(FARM, system());
        // The sample farm is marked as not the system farm, so setting it back can be seen.
        farm.setSystem(false);
        // other tests leave farm copies in the store: take them aside so the sample farm is the only one
        Map<UUID, ResourceItemRecord> items = MemoryStore.get().applicationEnterprise().getResourceItems();
        Map<UUID, ResourceItemRecord> otherFarms = new HashMap<>();
        items.values().stream().filter(i -> "Farm".equals(i.getType()) && !FARM.equals(i.getUuid())).forEach(i -> otherFarms.put(i.getUuid(), i));
        // Removed only for the run; putAll in finally restores them.
        otherFarms.keySet().forEach(items::remove);
        try {
            onShedList(ps, () -> {
                reactive(UWE2024SessionDecompressionUpdate.class, app());
                assertTrue(farm.isSystem(), "the only farm is the system farm");
                assertFalse(sessions.getSession(ps.getId()).isCompressed());
                awaitStored(ps.getId());
                // The state must now parse as plain JSON, with its compressed flag false.
                assertFalse(json(ps.getStateId()).getBoolean("compressed"), "stored as plain JSON");
                String stored = stored(ps.getStateId());
                reactive(UWE2024SessionDecompressionUpdate.class, app());
                awaitStored(ps.getId());
                // The second run must leave the stored state text unchanged.
                assertEquals(stored, stored(ps.getStateId()));
            });
        } finally {
            farm.setSystem(true);
            items.putAll(otherFarms);
        }
    }

    @Test
    void sessionJSONCleanup2024Update() {
        PackingSession<?> ps = plan("Cleanup 2024"), sample = sessions.getSession(SESSION);
        // A staff state entry that the cleanup must empty.
        ps.getStaffSessionsToStateMap().put("101", "LoggedIn");
        sessions.updateCache(ps.getId(), ps, system());
        // A copy of the seed session's staff states, put back in finally.
        Map<String, Object> sampleStates = new HashMap<>(sample.getStaffSessionsToStateMap());
        // a session the shed still lists but that no longer exists is skipped, and the cleanup goes on
        PackingSessionMetaData gone = new PackingSessionMetaData().setPackingSessionId(UUID.randomUUID()).setReportName("Gone");
        Farm<?> farm = farms.getFarm(FARM, system());
        // The missing session goes on the system shed's own list, so the cleanup meets it while
        // walking the shed.
        farm.getSystemPackingShed().getPackingSessionMetaData().add(gone);
        try {
            onSystemShed(ps, () -> {
                IGuiceContext.get(SessionJSONCleanup2024Update.class).update(app());
                awaitStored(ps.getId());
                // The stored state's staffSessionsToStateMap is read after the store is awaited.
                assertTrue(json(ps.getStateId()).getJsonObject("staffSessionsToStateMap").isEmpty());
                String stored = stored(ps.getStateId());
                IGuiceContext.get(SessionJSONCleanup2024Update.class).update(app());
                awaitStored(ps.getId());
                assertEquals(stored, stored(ps.getStateId()));
            });
        } finally {
            // Restores the sample farm's list and the seed session's staff states, even on
            // failure.
            farm.getSystemPackingShed().getPackingSessionMetaData().remove(gone);
            farms.updateCache(null, FARM, farm, system()).await().indefinitely();
            sample.setStaffSessionsToStateMap(sampleStates);
            sessions.updateCache(SESSION, sample, system());
        }
    }

    @Test
    void sessionJSONCleanup2025UpdateAsksToRemoveSessionsThatNoLongerExist() {
        // Neither session exists in the cache; they differ in planning time, one on each side of a
        // year boundary.
        PackingSessionMetaData gone = new PackingSessionMetaData().setPackingSessionId(UUID.randomUUID()).setReportName("Gone")
                .setPackingSessionPlanningDate(OffsetDateTime.parse("2025-06-01T08:00:00+02:00"));
        PackingSessionMetaData old = new PackingSessionMetaData().setPackingSessionId(UUID.randomUUID())
                .setPackingSessionPlanningDate(OffsetDateTime.parse("2024-12-31T08:00:00+02:00"));
        Farm<?> farm = farms.getFarm(FARM, system());
        Set<PackingSessionMetaData> shedList = farm.getSystemPackingShed().getPackingSessionMetaData();
        shedList.addAll(List.of(gone, old));
        farms.updateCache(null, FARM, farm, system()).await().indefinitely();
        try {
            for (int run = 0; run < 2; run++) {
                // FarmUpdate is emptied before each run so only that run's messages are counted.
                purge("FarmUpdate");
                IGuiceContext.get(SessionJSONCleanup2025Update.class).update(app());
                // Messages are gathered for 1.5 seconds and kept only if their server message
                // names one of the two sessions.
                List<JsonNode> sent = messagesWithin("FarmUpdate", 1500).stream().filter(m -> Stream.of(gone, old)
                        .anyMatch(x -> x.getPackingSessionId().toString().equals(m.at("/serverMessage/packingSessionId").asText()))).toList();
                assertEquals(1, sent.size(), "only the missing session planned from 2025, on every run");
                assertEquals("RemovePackingSessionToPackingShedAction", sent.get(0).get("farmAction").asText());
                assertEquals(List.of(gone.getPackingSessionId().toString(), SHED.toString()), List.of(
                        sent.get(0).at("/serverMessage/packingSessionId").asText(), sent.get(0).at("/serverMessage/packshedId").asText()));
                assertTrue(sent.get(0).at("/properties/packingSessionMetaData").asText().contains("\"reportName\":\"Gone\""));
                // The update only sends the request; the shed's list still holds both entries.
                assertTrue(shedList.containsAll(List.of(gone, old)), "the shed's list is left to the farm server");
            }
        } finally {
            // Takes both entries off the shed list and saves the sample farm back.
            shedList.removeAll(List.of(gone, old));
            farms.updateCache(null, FARM, farm, system()).await().indefinitely();
        }
    }

    /** Makes the update with the injector and runs its reactive form in a transaction, as the runner does. */
    private static void reactive(Class<? extends ISystemUpdate> type, EnterpriseRecord enterprise) {
        ISystemUpdate update = IGuiceContext.get(type);
        // withTransaction yields the update's Boolean result; the assertion needs true within 30
        // seconds.
        assertTrue(IGuiceContext.get(Mutiny.SessionFactory.class).withTransaction(s -> update.update(s, enterprise))
                .await().atMost(Duration.ofSeconds(30)));
    }

    /** Runs the update twice on a new enterprise holding only the GraderSystem; the second run must change nothing. */
    private static EnterpriseRecord twiceOnFresh(Class<? extends ISystemUpdate> type) {
        EnterpriseRecord e = new EnterpriseRecord("Update test");
        // The fresh enterprise holds only the GraderSystem that the updates register under.
        e.ensureSystem("GraderSystem");
        reactive(type, e);
        // The first run's snapshot must equal the second's, so a repeated run adds or changes
        // nothing.
        String first = snapshot(e);
        reactive(type, e);
        assertEquals(first, snapshot(e));
        return e;
    }

    private static String snapshot(EnterpriseRecord e) {
        // Classifications are keyed by name in a TreeMap, each mapped to its sorted parents
        // followed by its description, then resource item types in a sorted map, then arrangement
        // types; two classifications with one name would make toMap throw.
        return new TreeMap<>(e.getClassifications().values().stream().collect(Collectors.toMap(c -> c.getName(),
                c -> new TreeSet<>(c.getParents()) + c.getDescription()))) + " " + new TreeMap<>(e.getResourceItemTypes()) + e.getArrangementTypes();
    }

    /** Pairs of a classification and its only parent. */
    private static void assertParents(EnterpriseRecord e, String... pairs) {
        // pairs must have an even length; each pair's parent set must be exactly that one name,
        // e.g. StationIntake has only PackingSessionStationClassifications.
        for (int i = 0; i < pairs.length; i += 2) {
            assertEquals(Set.of(pairs[i + 1]), e.getClassifications().get(pairs[i]).getParents(), pairs[i]);
        }
    }

    private static EnterpriseRecord app() { return MemoryStore.get().applicationEnterprise(); }

    private static ISystems<?, ?> system() { return IActivityMasterService.getISystem("GraderSystem"); }

    /** A planned session of a shed of its own, so no shed's session list shows it unless a test puts it there. */
    private static PackingSession<?> plan(String name) {
        // Blocks on the planning Uni with no timeout.
        return sessions.planNewSession(null, null, null, null, shed(), name, null, system()).await().indefinitely();
    }

    /** A shed without a metadata item, with raw metadata entries (zero results) for the sessions. */
    private static PackingShed<?> shed(UUID... sessionIds) {
        PackingShed<?> shed = new PackingShed<>();
        shed.setId(UUID.randomUUID());
        for (UUID id : sessionIds) {
            PackingSessionMetaDataDTO dto = new PackingSessionMetaDataDTO();
            dto.setPackingSessionId(id);
            dto.setResults(new ResultsDTO<>());
            // Each entry holds only the session id and an empty ResultsDTO.
            shed.getPackingSessionMetaDataRaw().add(dto);
        }
        return shed;
    }

    private static Station<?> station(int number) {
        Station<?> st = new Station<>();
        st.setId(UUID.randomUUID());
        st.setStationNumber(number);
        return st;
    }

    private static SessionLine line(PackingSession<?> ps, Station<?>... stations) {
        SessionLine line = new SessionLine<>();
        line.setName("Update line");
        // Stations are added to the line together with the session before the line is added to the
        // session.
        Stream.of(stations).forEach(st -> line.addStation(st, ps));
        ps.addLine(line);
        return line;
    }

    private static <T extends SessionTotals> T raw(T t, int weighed, double weighedKg, int scanned, double scannedKg, int waste, double wasteKg) {
        // Sets the six raw totals in place and returns the same object, so it fills a
        // SessionTotals or a PackInstructionResults alike.
        t.setTotalWeighedCount(weighed);
        t.setTotalWeighedWeight(weighedKg);
        t.setTotalScannedCount(scanned);
        t.setTotalScannedWeight(scannedKg);
        t.setTotalWasteCount(waste);
        t.setTotalWasteWeight(wasteKg);
        return t;
    }

    private static void assertTotals(ResultsHolder r, int weighed, double weighedKg, int scanned, double scannedKg, int waste, double wasteKg) {
        // Only the PI1 entries are compared, as count then kilograms for the scale, barcode and
        // waste results, in that order.
        assertEquals(List.of(weighed, weighedKg, scanned, scannedKg, waste, wasteKg), List.of(r.getScaleResults().get(PI1).getUnitCount(),
                r.getScaleResults().get(PI1).getUnitWeighedKg(), r.getBarcodeResults().get(PI1).getUnitCount(),
                r.getBarcodeResults().get(PI1).getUnitWeighedKg(), r.getWasteResult().getUnitCount(), r.getWasteResult().getUnitWeighedKg()));
    }

    /** Runs the work with the session on the system farm's shed (the farm's own list), then takes it off. */
    private static void onSystemShed(PackingSession<?> ps, Runnable work) {
        Farm<?> farm = farms.getFarm(FARM, system());
        // Adds the session to the farm's own shed metadata under its report name.
        sessions.updateFarmPackingSessionMetaData(farm, farm.getSystemPackingShed(), ps.getReportName(), ps);
        try {
            work.run();
        } finally {
            // Drops every metadata entry for the session and saves the farm back, even when the
            // work failed.
            farm.getSystemPackingShed().getPackingSessionMetaData().removeIf(m -> ps.getId().equals(m.getPackingSessionId()));
            farms.updateCache(null, FARM, farm, system()).await().indefinitely();
        }
    }

    /** Runs the work with the session on the system shed's stored session list, then takes it off. */
    private static void onShedList(PackingSession<?> ps, Runnable work) {
        PackingShed<?> shed = farms.getFarm(FARM, system()).getSystemPackingShed();
        // The entry carries only the session id.
        PackingSessionMetaDataDTO dto = new PackingSessionMetaDataDTO();
        dto.setPackingSessionId(ps.getId());
        List<PackingSessionMetaDataDTO> list = list(shed);
        list.add(dto);
        // The shed's stored list is rewritten with the entry appended.
        metaData.updateSessionsMetaData(null, shed, list).await().indefinitely();
        try {
            work.run();
        } finally {
            // The list is read again after the work, then this entry is removed and the list
            // stored back.
            List<PackingSessionMetaDataDTO> now = list(shed);
            now.remove(dto);
            metaData.updateSessionsMetaData(null, shed, now).await().indefinitely();
        }
    }

    private static List<PackingSessionMetaDataDTO> list(PackingShed<?> shed) {
        // Blocks on the shed's stored session metadata list with no timeout.
        return metaData.getPackingShedSessionMetaData(null, shed).await().indefinitely();
    }

    private static Set<UUID> ids(Collection<PackingSessionMetaDataDTO> dtos) {
        // Collected into a set, so order and repeated ids do not affect the comparison.
        return dtos.stream().map(PackingSessionMetaDataDTO::getPackingSessionId).collect(Collectors.toSet());
    }

    /** The data of the resource items, as text. */
    private static String stored(UUID... items) {
        // Each item's bytes are decoded as UTF-8 and joined by newlines, so several items compare
        // as one string.
        return Stream.of(items).map(id -> new String(MemoryStore.get().findResourceItem(id).getBytes(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("\n"));
    }

    private static JsonObject json(UUID item) {
        // Callers await the store first, then parse the item's text as a Vert.x JsonObject.
        return new JsonObject(stored(item));
    }
}
