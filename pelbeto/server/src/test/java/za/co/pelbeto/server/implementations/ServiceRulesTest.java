/*
 * Runs the session, farm and timesheet services end to end against the in-memory store, with a
 * null Mutiny session throughout. The session service is wired to the same farm and timesheet
 * service instances the tests read from, so the shed entries and timesheets that planning,
 * starting and ending write can be checked through those. The tests cover status changes and
 * dates, null or failure results for unknown ids, timesheet order by station slot, and the rebuilt
 * session list of a shed.
 */
package za.co.pelbeto.server.implementations;

import com.guicedee.activitymaster.fsdm.client.memory.MemoryStore;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.PackingSessionMetaData;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.web.dto.session.PackingSessionMetaDataDTO;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;
import static za.co.pelbeto.constants.enumerations.PackingSessionStatus.*;

/** The service rules callers rely on, against the in-memory data warehouse (the stand-in ignores the Mutiny session). */
class ServiceRulesTest {
    /**
     * Static, so it is evaluated once and every test uses the same system object; each test makes
     * fresh random ids, so their data do not collide.
     */
    static final ISystems<?, ?> SYSTEM = MemoryStore.get().ensureEnterprise("PelbeTo").ensureSystem("GraderSystem");

    final FarmService farms = new FarmService();
    final StaffTimesheetService timesheets = new StaffTimesheetService();
    /**
     * The session service shares the two instances above, so the farm it updates and the
     * timesheets it opens are the ones the assertions read back through farms and timesheets.
     */
    final PackingSessionService sessions = new PackingSessionService(farms, timesheets);
    Farm<?> farm;
    PackingShed<?> shed;

    @BeforeEach
    void storeFarm() {
        // Stores a farm holding one shed before each test, so planning a session in "Shed 1" finds
        // a shed the farm service knows.
        shed = shed("Shed 1");
        farm = new Farm<>();
        farm.setId(UUID.randomUUID());
        farm.setName("Farm");
        farm.getPackingSheds().add(shed);
        // Blocks until the farm is stored, so every test starts from a stored farm.
        farms.updateCache(null, farm.getId(), farm, SYSTEM).await().indefinitely();
    }

    @Test
    void planStartAndEndSetStatusAndDates() {
        // join() blocks on the future form of planNewSession; a planned session has a planning
        // date but no start date, and its entry on the shed carries the Planned status.
        PackingSession<?> ps = sessions.planNewSession("Farm", farm, "Shed 1", shed, "Morning", SYSTEM).join();
        assertEquals(PackingSessionPlanned, ps.getStatus());
        assertNotNull(ps.getPlanningDate());
        assertNull(ps.getStartDate());
        assertEquals(shed.getId(), ps.getPackshedId());
        assertEquals(PackingSessionPlanned, entry(ps).getStatus());

        // Starting changes ps in place; the shed entry's start date must match the session's start
        // date exactly.
        sessions.startNewSession(null, "Farm", farm, "Shed 1", ps.getName(), ps, SYSTEM).await().indefinitely();
        assertEquals(PackingSessionStarted, ps.getStatus());
        assertNotNull(ps.getStartDate());
        assertEquals(ps.getStartDate(), entry(ps).getPackingSessionStartDate());

        // The end date text has no offset, so it is read as local time in the system default zone;
        // the assertion compares instants so zone offsets cannot make it fail.
        sessions.endSession("Farm", farm, "Shed 1", ps.getName(), ps.getId(), ps, "2025-03-07T16:30:00", SYSTEM);
        assertEquals(PackingSessionFinalized, ps.getStatus());
        assertEquals(LocalDateTime.of(2025, 3, 7, 16, 30).atZone(ZoneId.systemDefault()).toInstant(), ps.getEndDate().toInstant());
        // Ended again with the name in the date slot (FinalizeSessionAction): the first end date stays.
        sessions.endSession(null, "Farm", farm, "Shed 1", ps.getName(), ps.getId(), ps, ps.getName(), SYSTEM).await().indefinitely();
        // The session name is not an ISO date-time, which alone would mean now, but an ended
        // session keeps its first end date, so the year is still the one first given.
        assertEquals(2025, ps.getEndDate().getYear());
        assertEquals(PackingSessionFinalized, entry(ps).getStatus());

        // Stored GZIP when compressed; a service with an empty cache reads the same session back.
        ps.setCompressed(true);
        sessions.updateCache(ps.getId(), ps, SYSTEM);
        // The first stored byte is compared with the first byte of the GZIP magic number.
        assertEquals((byte) 0x1f, Records.item(ps.getStateId()).getBytes()[0]);
        // A second service instance is used so the session must be read back from its stored state
        // rather than from the first service's cache.
        PackingSession<?> read = new PackingSessionService(farms, timesheets).getSession(ps.getId());
        assertEquals(PackingSessionFinalized, read.getStatus());
        assertEquals(ps.getEndDate().toInstant(), read.getEndDate().toInstant());

        // A session planned in its place carries the ended session's bonus structure.
        ps.getBonusStructure().setTargetReachEKW(15);
        // Passing ps's id as the previous session is what carries its bonus structure over; the
        // new session still gets an id of its own.
        PackingSession<?> next = sessions.planNewSession(null, "Farm", farm, "Shed 1", shed, "New Session", ps.getId(), SYSTEM)
                .await().indefinitely();
        assertEquals(15, next.getBonusStructure().getTargetReachEKW());
        assertNotEquals(ps.getId(), next.getId());
    }

    @Test
    void missingSessionOrFarmGivesNullOrFailure() {
        // For both sessions and farms, an unknown id gives null from the blocking getter and a
        // null item from the Uni form.
        UUID unknown = UUID.randomUUID();
        assertNull(sessions.getSession(unknown));
        assertNull(sessions.getSession(null, unknown).await().indefinitely());
        assertNull(farms.getFarm(unknown, SYSTEM));
        assertNull(farms.getFarm(null, unknown, SYSTEM).await().indefinitely());

        UUID bare = UUID.randomUUID();
        // An arrangement of the session type with no state item: the Uni getter fails with
        // IllegalStateException, while the blocking getter answers null for the same id.
        MemoryStore.get().ensureEnterprise("PelbeTo").createArrangement(bare, PackingSessionService.SESSION_TYPE);
        Exception noState = assertThrows(IllegalStateException.class, () -> sessions.getSession(null, bare).await().indefinitely());
        assertTrue(noState.getMessage().contains("No state ID"));
        assertNull(sessions.getSession(bare));

        // Ending an unknown id with no session object given fails with IllegalArgumentException
        // instead of answering null.
        assertThrows(IllegalArgumentException.class,
                () -> sessions.endSession(null, "Farm", farm, "Shed 1", "x", unknown, null, null, SYSTEM).await().indefinitely());
        // The check is made right after the call, so with a null shed the future must already be
        // failed when planNewSession returns.
        assertTrue(sessions.planNewSession("Farm", farm, "Shed 1", null, "x", SYSTEM).isCompletedExceptionally());
    }

    @Test
    void timesheetsComeBackInSlotOrder() {
        PackingSession<?> ps = sessions.planNewSession("Farm", farm, "Shed 1", shed, "Morning", SYSTEM).join();
        // One line holding station number 2 is added before the start, so starting opens
        // timesheets for the staff logged in at that station.
        SessionLine<?> line = new SessionLine<>();
        line.setName("Line 1");
        Station<?> station = new Station<>();
        station.setId(UUID.randomUUID());
        station.setStationNumber(2);
        line.addStation(station, ps);
        ps.addLine(line);
        // Slots hold 12, -1 and 7; only 12 and 7 get timesheets, which is why the counts below are
        // two.
        station.setStaffLoggedIn(ps.getId(), 12, -1, 7);
        sessions.startNewSession(null, "Farm", farm, "Shed 1", ps.getName(), ps, SYSTEM).await().indefinitely();
        // A minute after the start both timesheets opened at the start are still open.
        OffsetDateTime during = ps.getStartDate().plusMinutes(1);

        assertEquals(java.util.List.of(12, 7), staff(timesheets.orderedLoggedIn(ps, station, during)));
        // Reordering the slots to 7, 12 reorders the answer without touching the timesheets, so
        // order comes from the station's slots at call time.
        station.setStaffLoggedIn(ps.getId(), 7, 12);
        assertEquals(java.util.List.of(7, 12), staff(timesheets.getOrderedStationStaffLoggedInList(null, ps, station, during)
                .await().indefinitely()));
        // Nobody was logged in before the start: the placeholder alone.
        assertEquals(java.util.List.of(StaffTimesheetService.NO_STAFF), staff(timesheets.orderedLoggedIn(ps, station, ps.getStartDate().minusMinutes(1))));
        // A new timesheet service instance still finds both sheets, so starting stored them and
        // did not only cache them.
        assertEquals(2, new StaffTimesheetService().getSessionTimeSheetsMap(null, ps.getId()).await().indefinitely().size());

        // With a null end date the session ends now; afterwards no sheet is open a minute past the
        // end, yet both still count as begun by the end time.
        sessions.endSession("Farm", farm, "Shed 1", ps.getName(), ps.getId(), ps, null, SYSTEM);
        assertTrue(timesheets.getStaffTimeSheets(ps.getId(), 2, ps.getEndDate().plusMinutes(1), true).isEmpty());
        assertEquals(2, timesheets.getStaffTimeSheets(ps.getId(), 2, ps.getEndDate(), false).size());
    }

    @Test
    void metaDataRefreshListsTheShedsSessions() {
        // Sessions A and B go in Shed 1 and C in a separate Shed 2; only B is started.
        PackingSession<?> a = sessions.planNewSession("Farm", farm, "Shed 1", shed, "A", SYSTEM).join();
        PackingSession<?> b = sessions.planNewSession("Farm", farm, "Shed 1", shed, "B", SYSTEM).join();
        sessions.planNewSession("Farm", farm, "Shed 2", shed("Shed 2"), "C", SYSTEM).join();
        sessions.startNewSession(null, "Farm", farm, "Shed 1", "B", b, SYSTEM).await().indefinitely();

        // Built over the same session service, so the refresh reads the sessions stored above.
        SessionMetaDataService metaData = new SessionMetaDataService(sessions);
        // Refreshing Shed 1 by its id lists exactly A and B; C belongs to another shed and is left
        // out.
        var listed = metaData.refreshSessionsMetaData(null, shed.getId()).await().indefinitely();
        assertEquals(Set.of(a.getId(), b.getId()), listed.stream().map(PackingSessionMetaDataDTO::getPackingSessionId).collect(Collectors.toSet()));
        // The entry status is the enum constant's text, so started B lists as
        // PackingSessionStarted's toString.
        assertEquals(PackingSessionStarted.toString(), listed.stream().filter(m -> m.getPackingSessionId().equals(b.getId())).findFirst()
                .orElseThrow().getStatus());
        // The refresh stored its list, so reading the shed's list afterwards gives the same number
        // of entries.
        assertEquals(listed.size(), metaData.getPackingShedSessionMetaData(null, shed).await().indefinitely().size());
    }

    /**
     * Each shed gets a random id, so sheds with the same name in different tests never share an
     * id.
     */
    private static PackingShed<?> shed(String name) {
        PackingShed<?> shed = new PackingShed<>();
        shed.setId(UUID.randomUUID());
        shed.setName(name);
        return shed;
    }

    /**
     * Reads the farm back from the farm service and finds this session's entry on its shed;
     * orElseThrow fails the test when no entry was written.
     */
    private PackingSessionMetaData entry(PackingSession<?> ps) {
        return farms.getFarm(farm.getId(), SYSTEM).getPackingShed(ps.getPackshedId()).getPackingSessionMetaData().stream()
                .filter(m -> ps.getId().equals(m.getPackingSessionId())).findFirst().orElseThrow();
    }

    /**
     * Staff numbers in the order of the given sheets, so comparing with List.of also checks order.
     */
    private static java.util.List<Integer> staff(java.util.List<PackingStaffTimesheet> sheets) {
        return sheets.stream().map(PackingStaffTimesheet::getStaffMemberNumber).toList();
    }
}
