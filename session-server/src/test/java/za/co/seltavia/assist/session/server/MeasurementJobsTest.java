/*
 * Drives the measurement side of a packing session: grader statistics frames and measurement units
 * are fed in, and the totals that follow are checked at session, line, station and timesheet
 * level. Each test copies the seeded sample session under fresh session and station ids and caches
 * it, optionally starting it. XST handling uses the system packing session id and per-station
 * caches held by IUWESystem, so the setup saves the id before each test and restores it after.
 * Results are read from the session objects and from the StaffUpdate, FarmUpdate and web-client
 * queues, filtered to the copied session.
 */
package za.co.seltavia.assist.session.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.guicedee.activitymaster.fsdm.client.memory.MemoryStore;
import com.guicedee.client.IGuiceContext;
import com.guicedee.services.jsonrepresentation.IJsonRepresentation;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.PackingMeasurementUnit;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.totals.ScaleTotalsType;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.*;
import za.co.pelbeto.messaging.client.packinstructions.GetProductionStatisticsAcknowledgeImpl;
import za.co.pelbeto.server.services.*;

import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.*;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;
import static za.co.seltavia.assist.session.server.ServerHarness.*;

/** Grader statistics into measurement units, session/line/station totals, resets and removals. */
class MeasurementJobsTest {
    static final ObjectMapper JSON = IJsonRepresentation.getObjectMapper();
    /**
     * An empty anonymous implementation, so only the interface's default methods run; the system
     * session id and station caches are set and read through it.
     */
    static final IUWESystem SYSTEM = new IUWESystem() {};

    static IPackingSessionService<?> sessions() {
        boot();
        return IGuiceContext.get(IPackingSessionService.class);
    }

    static Farm<?> farm() {
        // Unlike sessions(), this does not boot; it relies on the harness already being booted by
        // the setup.
        return IGuiceContext.get(IFarmService.class).getFarm(FARM, null);
    }

    /** The sample session as seeded, stored under new session and station ids; started with staff 101, 102 at station 0. */
    static PackingSession<?> sessionCopy(boolean started) throws Exception {
        String state = null;
        // Takes the data of the resource item whose id ends in that suffix; if no item matches,
        // state stays null and parsing fails.
        for (JsonNode item : JSON.readTree(Path.of("../stubs/fsdm/seed/sample-seed.json").toFile()).at("/enterprises/0/resourceItems")) {
            if (item.get("id").asText().endsWith("000000000004")) {
                state = item.get("data").asText();
            }
        }
        PackingSession<?> ps = new PackingSession<>().fromJson(state);
        // New session, state and station ids keep the copy's stored arrangements and cache entries
        // apart from the seed session and from other tests.
        ps.setId(UUID.randomUUID());
        ps.setStateId(UUID.randomUUID());
        ps.setName("Copy " + ps.getId());
        for (Station<?> station : ps.getStations()) {
            station.setId(UUID.randomUUID());
            station.setStateId(UUID.randomUUID());
        }
        // Staff 101 and 102 are logged in at station 0, with the other three positions given as
        // -1; the staff-update counts below rely on exactly these two.
        ps.getStation(0).setStaffLoggedIn(ps.getId(), 101, 102, -1, -1, -1);
        sessions().updateCache(ps.getId(), ps, null);
        // Starting is awaited with Mutiny's await().indefinitely(), so the started session is
        // returned ready before any message is sent.
        return started ? sessions().startNewSession(null, "Sample Farm", farm(), "Packing Shed 1", ps.getName(), ps, null)
                                   .await().indefinitely() : ps;
    }

    static UWEServerMessage message(PackingSession<?> ps, Map<String, Object> data) {
        UWEServerMessage m = new UWEServerMessage();
        m.setFarmId(FARM);
        m.setPackshedId(SHED);
        // A null session gives a random id, for handlers that find their session through the
        // system session instead of the message.
        m.setPackingSessionId(ps == null ? UUID.randomUUID() : ps.getId());
        m.getData().putAll(data);
        return m;
    }

    static PackingSessionIdentifiableAction<?> action(SessionAction action, UWEServerMessage message) {
        return new PackingSessionIdentifiableAction<>(message).setSessionAction(action);
    }

    /** A unit of the instruction with that file number (waste without one), made now. */
    static PackingMeasurementUnit unit(Integer fileNumber, int count, double kgs, boolean barcode) {
        PackingMeasurementUnit pmu = new PackingMeasurementUnit("test");
        pmu.setPackInstructionFileNumber(fileNumber);
        pmu.setCount(count);
        pmu.setKgs(kgs);
        pmu.setBarcode(barcode);
        // A unit counts as waste exactly when it has no file number.
        pmu.setWaste(fileNumber == null);
        pmu.setCreatedDate(OffsetDateTime.now());
        return pmu;
    }

    /** Waits up to ten seconds for n messages about the session on the queue (messages about others are dropped). */
    static List<JsonNode> awaitAbout(String queue, PackingSession<?> ps, int n) {
        List<JsonNode> found = new ArrayList<>();
        // drain removes every message it reads, so messages about other sessions are lost; fewer
        // than n may come back after ten seconds, and the callers assert the size.
        for (long end = System.currentTimeMillis() + 10_000; found.size() < n && System.currentTimeMillis() < end; sleep(100)) {
            drain(queue).stream().filter(m -> ps.getId().toString().equals(m.findPath("packingSessionId").asText())).forEach(found::add);
        }
        return found;
    }

    private UUID systemSession;

    @BeforeEach
    void keepSystemSession() {
        boot();
        systemSession = SYSTEM.getSystemPackingSessionId();
    }

    @AfterEach
    void restoreSystemSession() {
        SYSTEM.setSystemPackingSessionId(systemSession);
    }

    /** The XST as the graders' server sends it: JSON, so "message" arrives as a map. */
    private static String xst(PackingSession<?> ps, String frame) {
        GetProductionStatisticsAcknowledgeImpl statistics = new GetProductionStatisticsAcknowledgeImpl();
        // The frame is parsed into the acknowledgement object and then turned into a map, as the
        // graders' server would send it as JSON; the session action is null.
        statistics.deconstructMessage(frame);
        return request("XstReceivedGetMeasurements", action(null, message(ps, Map.of("message", JSON.convertValue(statistics, Map.class)))));
    }

    @Test
    void xstStatisticsBecomeMeasurementUnitsOnTheStartedSystemSession() throws Exception {
        PackingSession<?> ps = sessionCopy(true);
        SYSTEM.setSystemPackingSessionId(ps.getId());
        // Clearing station 0's running counts, totals and lockouts makes the first frame a
        // baseline, so only later changes become units.
        SYSTEM.setStationIndexRunningCounts(0, null);
        SYSTEM.setStationIndexRunningTotals(0, null);
        SYSTEM.setStationRunningLockouts(0, 0);
        // first XST: product 2 at 100 kg is carryover (a baseline only); product 0 and waste are new units
        assertEquals("success", xst(ps, "XST,1,8,1.0,0,0,50,100.0,0,0,0,0,1,0.2,2"));
        // Each frame that yields two units is announced for each of the two logged-in staff,
        // giving four StaffUpdate messages.
        assertEquals(4, awaitAbout("StaffUpdate", ps, 4).size(), "two units for each of staff 101 and 102");
        assertEquals("success", xst(ps, "XST,1,8,1.0,0,0,550,1100.0,0,0,0,0,3,0.5,5"));
        List<JsonNode> staff = awaitAbout("StaffUpdate", ps, 4);
        assertEquals("AddMeasurementUnitToStaffStationAction", staff.get(0).get("staffAction").asText());
        assertEquals(Set.of(101, 102), Set.of(staff.get(0).at("/serverMessage/staffNumber").asInt(), staff.get(1).at("/serverMessage/staffNumber").asInt()));
        JsonNode pmu = staff.get(0).at("/serverMessage/data/packingMeasurementUnit");
        // The second frame moves product 2 from 50 to 550, a new count of 500; the expected EKW is
        // 500 times 2.0 over 15, about 66.67, and its bonus over 60 is about 6.67.
        double ekw = 500 * 2.0 / 15;
        assertEquals(500, pmu.get("count").asInt());
        assertEquals(ekw, pmu.get("ekwCount").asDouble(), 1e-9);
        assertEquals(ekw - 60, pmu.get("bonusEkw").asDouble(), 1e-9);

        Station<?> station = ps.getStation(0);
        for (var level : List.of(ps, ps.getLine(station), station)) {
            // 508 is the 8 units of product 0 plus the 500 new units; 1001.0 kg is the 1.0 kg of
            // product 0 plus the 1000 kg between 100.0 and 1100.0.
            assertEquals(508, level.getScaleTotalCount());
            assertEquals(1001.0, level.getTotalWeighedWeight(), 1e-9);
            assertEquals(8 * 0.125 / 15 + ekw, level.getScaleTotalEkwCount(), 1e-9);
            assertEquals(ekw - 60, level.getScaleTotalBonusEkw(), 1e-9);
            // Bonus cents are five times the bonus EKW, about 33.33.
            assertEquals(5 * (ekw - 60), level.getScaleTotalBonusCents(), 1e-9);
            assertEquals(3, level.getWasteTotalCount());
            assertEquals(0.5, level.getWasteTotalKg(), 1e-9);
        }
        // The station's running counts now hold the latest frame's 8, 550 and 3 at indexes 0, 2
        // and 5, as the next baseline.
        assertArrayEquals(new Integer[]{8, 0, 550, 0, 0, 3}, station.getGraderIndexRunningCounts());
        assertEquals(4, MemoryStore.get().findArrangement(station.getId()).getLinks().size(), "units stored on the station");
        // the lockout cache (5, stored by product 2 although product 0 did not move) reaches the station,
        // and the grader update goes out
        assertEquals(5, station.getRunningLockout());
        // The second FarmUpdate about this session is the grader update; the first is not checked
        // here.
        JsonNode graderUpdate = awaitAbout("FarmUpdate", ps, 2).get(1);
        assertEquals("UpdateGraderAction", graderUpdate.get("farmAction").asText());
        assertEquals("true", graderUpdate.at("/serverMessage/data/lastXstTime").asText());
        // products 1 and 2 move in one report: the 4 new lockouts are counted once (2 + 3 + 4 in all)
        assertEquals("success", xst(ps, "XST,1,8,1.0,4,0.5,560,1120.0,0,0,0,0,3,0.5,9"));
        assertEquals(4, awaitAbout("StaffUpdate", ps, 4).size());
        // The lockouts summed over all scale results reach 9 and match the station's running
        // lockout.
        assertEquals(9, station.getScaleResults().values().stream().mapToInt(ScaleTotalsType::getLocks).sum());
        assertEquals(9, station.getRunningLockout());

        SYSTEM.setSystemPackingSessionId(null);
        // Once the system session id is cleared, a frame is accepted but changes nothing, so
        // station 0's cached count stays 8.
        assertEquals("success", xst(ps, "XST,1,9,2.0,0,0,550,1100.0,0,0,0,0,3,0.5,5"), "no system session: ignored");
        assertEquals(8, SYSTEM.getStationIndexRunningCounts(0)[0]);
    }

    @Test
    void xstReceivedStoresEachUnitOnceWithItsEkw() throws Exception {
        PackingSession<?> ps = sessionCopy(true);
        SYSTEM.setSystemPackingSessionId(ps.getId());
        PackingMeasurementUnit pmu = unit(2, 12, 3.0, false);
        pmu.setId(UUID.randomUUID());
        Map<String, Object> data = Map.of("message", Map.of("graderNumber", 2), "measurements", List.of(JSON.convertValue(pmu, Map.class)));
        assertEquals("success", request("XstReceived", message(null, data)));
        // The unit id makes the repeat a duplicate, so the totals below count 12 once, not 24.
        assertEquals("success", request("XstReceived", message(null, data)), "the same unit again is skipped");
        assertEquals(12, ps.getScaleTotalCount());
        // Grader 2 books to station 1, the same grader-to-station offset of one.
        assertEquals(12, ps.getStation(1).getScaleTotalCount());
        byte[] stored = MemoryStore.get().findArrangement(ps.getStation(1).getId()).getLinks().get(0).item().getBytes();
        // EKW of the stored unit: 12 times 0.25 over 15, which is 0.2.
        assertEquals(12 * 0.25 / 15, JSON.readValue(stored, PackingMeasurementUnit.class).getEkwCount(), 1e-9);
        assertEquals(500, failureCode("XstReceived", message(null, Map.of("message", Map.of("graderNumber", 9)))), "no station 8");

        // a unit that failed to store is not skipped as a duplicate when it is sent again
        PackingMeasurementUnit unknown = unit(9, 6, 1.5, false);
        unknown.setId(UUID.randomUUID());
        Map<String, Object> failing = Map.of("message", Map.of("graderNumber", 2), "measurements", List.of(JSON.convertValue(unknown, Map.class)));
        // Instruction 9 is not on the farm, so storing fails; because the failed unit was not
        // recorded, the second attempt fails again instead of being skipped.
        assertEquals(500, failureCode("XstReceived", message(null, failing)), "no instruction 9 on the farm");
        assertEquals(500, failureCode("XstReceived", message(null, failing)), "tried again");
        assertEquals(12, ps.getScaleTotalCount());
    }

    @Test
    void addMeasurementUnitBooksBarcodeUnitsToTheStaffLoggedInAtTheirTime() throws Exception {
        PackingSession<?> ps = sessionCopy(true);
        PackingMeasurementUnit now = unit(1, 24, 3.0, true);
        PackingMeasurementUnit early = unit(1, 12, 1.5, true);
        // This unit is dated an hour before the session start, when no staff were logged in.
        early.setCreatedDate(ps.getStartDate().minusHours(1));
        for (PackingMeasurementUnit pmu : List.of(now, early)) {
            Map<String, Object> data = Map.of("stationNumber", 0, "packingMeasurementUnit", JSON.convertValue(pmu, Map.class));
            assertEquals("success", request("SessionUpdate", action(SessionAction.AddMeasurementUnitToSessionAction, message(ps, data))));
        }
        for (var level : List.of(ps, ps.getLine(ps.getStation(0)), ps.getStation(0))) {
            // 36 is 24 plus 12 units and 4.5 kg is 3.0 plus 1.5, the same at every level.
            assertEquals(36, level.getBarcodeTotalCount());
            assertEquals(4.5, level.getTotalScannedWeight(), 1e-9);
            assertEquals(36 * 0.125 / 15, level.getBarcodeTotalEkwCount(), 1e-9);
        }
        List<Integer> staff = awaitAbout("StaffUpdate", ps, 3).stream().map(m -> m.at("/serverMessage/staffNumber").asInt()).toList();
        // The timely unit goes to 101 and 102; the early one is booked to -10111, which is used
        // when nobody was logged in.
        assertEquals(List.of(101, 102, -10111), staff, "nobody was logged in before the start");
        JsonNode barcode = awaitAbout("FarmUpdate", ps, 1).get(0);
        assertEquals("AddBarcodeToPackInstructionAction", barcode.get("farmAction").asText());
        assertEquals(farm().getPackInstruction(1).getId().toString(), barcode.at("/serverMessage/data/packInstructionId").asText());
        assertEquals(1, barcode.at("/serverMessage/data/graderNumber").asInt());
        assertEquals(2, awaitAbout("SessionCurrentMetaDataListener", ps, 2).size());
        // Six web messages about this session are awaited and compared as a set of listener names.
        assertEquals(Set.of("uwe-session-result-service", "barcodeStationEkwGraph", "barcodeStationPerHourEkwGraph"), awaitAbout(
                "DataToWebClient", ps, 6).stream().map(m -> m.at("/data/listener-name").asText()).collect(Collectors.toSet()), "results and charts");
        Map<String, Object> data = Map.of("stationNumber", 9, "packingMeasurementUnit", JSON.convertValue(now, Map.class));
        // Station 9 does not exist in the copy, so the action fails with 500.
        assertEquals(500, failureCode("SessionUpdate", action(SessionAction.AddMeasurementUnitToSessionAction, message(ps, data))));
    }

    @Test
    void resetStationRunningValuesZeroesTheStationAndTheCaches() throws Exception {
        // Not started; the reset works on the cached session.
        PackingSession<?> ps = sessionCopy(false);
        for (int stationNumber : new int[]{1, 2}) {
            ps.getStation(stationNumber).setGraderIndexRunningCounts(new Integer[]{4, 0, 0, 0, 0, 1});
            ps.getStation(stationNumber).setRunningLockoutCount(3);
            SYSTEM.setStationIndexRunningTotals(stationNumber, new Double[]{0.5, 0D, 0D, 0D, 0D, 0.1});
            SYSTEM.setStationRunningLockouts(stationNumber, 3);
        }
        // By grader number 2 this resets station 1; the SessionUpdate path below resets station 2
        // by station number, and both must end zeroed in the station and in the system caches.
        assertEquals("success", request("ResetStationRunningValues", message(ps, Map.of("graderNumber", 2))));
        assertEquals("success", request("SessionUpdate", action(SessionAction.ResetStationRunningValues, message(ps, Map.of("stationNumber", 2)))));
        for (int stationNumber : new int[]{1, 2}) {
            assertArrayEquals(new Integer[]{0, 0, 0, 0, 0, 0}, ps.getStation(stationNumber).getGraderIndexRunningCounts());
            assertEquals(0, ps.getStation(stationNumber).getRunningLockout());
            assertArrayEquals(new Double[]{0D, 0D, 0D, 0D, 0D, 0D}, SYSTEM.getStationIndexRunningTotals(stationNumber));
            assertEquals(0, SYSTEM.getStationRunningLockouts(stationNumber));
        }
        // A request with neither a station nor a grader number fails with 500.
        assertEquals(500, failureCode("ResetStationRunningValues", message(ps, Map.of())), "no station or grader number");
    }

    @Test
    void removeTotalsFromSessionTakesTheOldTotalsOffSessionStationsAndTimesheets() throws Exception {
        PackingSession<?> old = sessionCopy(false);
        PackingSession<?> current = sessionCopy(true);
        var pi1 = farm().getPackInstruction(1);
        for (var level : List.of(old, old.getStation(0))) {
            // The old session and its station 0 each get 8 scale units, 4 barcode units and 1
            // waste unit.
            level.getScaleResult(pi1).addMeasurementUnit(unit(1, 8, 1.0, false));
            level.getBarcodeResult(farm().getPackInstruction(2)).addMeasurementUnit(unit(2, 4, 1.0, true));
            level.getWasteResult().addMeasurementUnit(unit(null, 1, 0.2, false));
        }
        for (var level : List.of(current, current.getStation(0))) {
            level.getScaleResult(pi1).addMeasurementUnit(unit(1, 20, 2.5, false));
            level.getWasteResult().addMeasurementUnit(unit(null, 3, 0.6, false));
        }
        IStaffTimesheetService<?> timesheets = IGuiceContext.get(IStaffTimesheetService.class);
        // The timesheet for station 0 of the current session holds 20 units of instruction 1, the
        // same as the current totals.
        PackingStaffTimesheet sheet = timesheets.getStaffTimeSheets(current.getId(), 0, OffsetDateTime.now(), true).get(0);
        sheet.getScaleResults().put(pi1.getId(), new ScaleTotalsType().setPackInstruction(pi1));
        sheet.getScaleResults().get(pi1.getId()).addMeasurementUnit(unit(1, 20, 2.5, false));

        assertEquals("success", request("RemoveTotalsFromSession", message(current, Map.of("oldSessionId", old.getId().toString()))));
        for (var level : List.of(current, current.getStation(0))) {
            // The old totals are taken off the current ones: 20 minus 8 gives 12, 2.5 minus 1.0
            // gives 1.5 kg, 3 minus 1 gives 2 waste units, and 0.6 minus 0.2 gives 0.4 kg.
            assertEquals(12, level.getScaleTotalCount());
            assertEquals(1.5, level.getTotalWeighedWeight(), 1e-9);
            assertEquals(2, level.getWasteTotalCount());
            assertEquals(0.4, level.getWasteTotalKg(), 1e-9);
            assertTrue(level.getBarcodeResults().isEmpty(), "totals the current session lacks are not added");
        }
        // The timesheet is reduced the same way, from 20 to 12 units.
        assertEquals(12, sheet.getScaleResults().get(pi1.getId()).getUnitCount());
        UWEServerMessage unknownOld = message(current, Map.of("oldSessionId", UUID.randomUUID().toString()));
        // An old session id that cannot be found fails the action with 500.
        assertEquals(500, failureCode("SessionUpdate", action(SessionAction.RemoveTotalValuesFromLastSessionAction, unknownOld)));
    }
}
