/*
 * Keeps each packing session's staff timesheets in memory, loading them from the stored items the
 * first time a session is asked for and writing each change back when persistence is requested.
 * Every read goes through timesheets, which returns a copy of the session's cached sheets. Every
 * write goes through put, which caches first and then stores. On top of these, the class answers
 * which staff are open at a station at a given time, opens sheets for staff logged in at stations,
 * and ends every open sheet of a session.
 */
package za.co.pelbeto.server.implementations;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.server.services.IStaffTimesheetService;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each timesheet is a "PackingStaffTimesheet" resource item: its id is the timesheet id, its value the packing
 * session id and its data the timesheet's JSON. A session's timesheets are cached, in start order, once read.
 */
public class StaffTimesheetService implements IStaffTimesheetService<StaffTimesheetService> {
    public static final String TIMESHEET_TYPE = "PackingStaffTimesheet";
    /** The staff member of the timesheet given when nobody is logged in at a station. */
    public static final int NO_STAFF = -10111;

    /**
     * Maps each session id to that session's sheets, keyed by timesheet id. The inner maps are
     * synchronized LinkedHashMaps, so iteration follows insertion order.
     */
    private final Map<UUID, Map<UUID, PackingStaffTimesheet>> cache = new ConcurrentHashMap<>();

    @Override
    public Uni<List<PackingStaffTimesheet>> getSessionTimeSheetsMap(Mutiny.Session session, UUID packingSessionId) {
        return Uni.createFrom().item(() -> timesheets(packingSessionId));
    }

    @Override
    public Uni<Void> updateCache(Mutiny.Session session, boolean persist, UUID packingSessionId, List<PackingStaffTimesheet> timesheets) {
        return Uni.createFrom().item(() -> {
            for (PackingStaffTimesheet t : timesheets == null ? List.<PackingStaffTimesheet>of() : timesheets) {
                // With persist false the sheets only enter the cache; with persist true they are
                // also written, with no system given.
                put(packingSessionId, t, persist, null);
            }
            return true;
        }).replaceWithVoid();
    }

    @Override
    public Uni<Void> updateTimesheet(Mutiny.Session session, Farm<?> farm, PackingStaff staff, Station<?> station,
            PackingSession<?> packingSession, PackingStaffTimesheet timesheet, OffsetDateTime endDateTime,
            ISystems<?, ?> system, UUID... identityToken) {
        return Uni.createFrom().item(() -> {
            // A null end time leaves the sheet's existing end as it is.
            if (endDateTime != null) {
                timesheet.setEndDateTime(endDateTime);
            }
            // A station number already on the sheet is kept; the station only fills a missing one.
            if (timesheet.getStationNumber() == null && station != null) {
                timesheet.setStationNumber(station.getStationNumber());
            }
            return put(packingSession.getId(), timesheet, true, system);
        }).replaceWithVoid();
    }

    @Override
    public List<PackingStaffTimesheet> getStaffTimeSheets(UUID packingSessionId, int stationNumber, OffsetDateTime at, boolean openOnly) {
        // A sheet counts at that time if it is at this station and began no later than at; an
        // unset start counts as begun. With openOnly it must also not have ended by then. At
        // 10:00, a sheet ending at 10:00 is closed, and one ending at 10:30 is open.
        return timesheets(packingSessionId).stream()
                .filter(t -> Objects.equals(t.getStationNumber(), stationNumber))
                .filter(t -> t.getStartDateTime() == null || !t.getStartDateTime().isAfter(at))
                .filter(t -> !openOnly || openAt(t, at))
                .toList();
    }

    @Override
    public Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(Mutiny.Session session, UUID packingSessionId, Integer stationNumber, boolean openOnly) {
        // A null station number gives an empty list instead of being unboxed into the int
        // overload.
        return Uni.createFrom().item(() -> stationNumber == null ? new ArrayList<>()
                : new ArrayList<>(getStaffTimeSheets(packingSessionId, stationNumber, OffsetDateTime.now(), openOnly)));
    }

    @Override
    public Uni<List<PackingStaffTimesheet>> getOrderedStationStaffLoggedInList(Mutiny.Session session, PackingSession<?> packingSession,
            Station<?> station, OffsetDateTime at) {
        // A null time means now.
        return Uni.createFrom().item(() -> orderedLoggedIn(packingSession, station, at == null ? OffsetDateTime.now() : at));
    }

    /** Open at the station at that time, in slot order (then start order); the placeholder alone when none is. */
    List<PackingStaffTimesheet> orderedLoggedIn(PackingSession<?> packingSession, Station<?> station, OffsetDateTime at) {
        Integer[] slots = station.getStaffLoggedIn(packingSession.getId());
        List<Integer> order = slots == null ? List.of() : Arrays.asList(slots);
        List<PackingStaffTimesheet> open = new ArrayList<>(getStaffTimeSheets(packingSession.getId(), station.getStationNumber(), at, true));
        // Sheets sort by the position of their staff number in the station's logged-in slots, and
        // staff not in the slots go last. List.sort is stable, so ties keep start order. For
        // example, slots [7, 3] with open sheets for staff 3, 9 and 7 give 7, 3, 9.
        open.sort(Comparator.comparingInt((PackingStaffTimesheet t) -> {
            int slot = order.indexOf(t.getStaffMemberNumber());
            return slot < 0 ? Integer.MAX_VALUE : slot;
        }));
        if (open.isEmpty()) {
            // The placeholder is neither cached nor stored, and it gets a fresh id on each call.
            open.add(newTimesheet(NO_STAFF, station, at));
        }
        return open;
    }

    /** Opens a timesheet at that time for each staff member logged in at a station who has none open there. */
    void openForLoggedInStaff(PackingSession<?> packingSession, OffsetDateTime at, ISystems<?, ?> system) {
        for (Station<?> station : packingSession.getStations()) {
            Integer[] slots = station.getStaffLoggedIn(packingSession.getId());
            for (Integer staffNumber : slots == null ? new Integer[0] : slots) {
                // Skips empty slots and zero or negative numbers, including NO_STAFF, as well as
                // anyone already open at this station at that time. Because put caches each new
                // sheet before the next check, a number that appears twice in the slots gets only
                // one sheet.
                if (staffNumber == null || staffNumber <= 0 || getStaffTimeSheets(packingSession.getId(), station.getStationNumber(), at, true)
                        .stream().anyMatch(t -> staffNumber.equals(t.getStaffMemberNumber()))) {
                    continue;
                }
                put(packingSession.getId(), newTimesheet(staffNumber, station, at), true, system);
            }
        }
    }

    /** A new timesheet of the staff member at the station, begun at that time. */
    private static PackingStaffTimesheet newTimesheet(int staffNumber, Station<?> station, OffsetDateTime at) {
        PackingStaffTimesheet t = new PackingStaffTimesheet();
        t.setId(UUID.randomUUID());
        t.setStaffMemberNumber(staffNumber);
        t.setStationNumber(station.getStationNumber());
        t.setStartDateTime(at);
        return t;
    }

    /** Ends, at that time, every timesheet of the session still open then. */
    void closeOpen(UUID packingSessionId, OffsetDateTime at, ISystems<?, ?> system) {
        // Iterates a copy, so the puts inside the loop cannot disturb it. A sheet that ends after
        // at is also open then, so its end is pulled back to at.
        for (PackingStaffTimesheet t : timesheets(packingSessionId)) {
            if (openAt(t, at)) {
                t.setEndDateTime(at);
                put(packingSessionId, t, true, system);
            }
        }
    }

    private static boolean openAt(PackingStaffTimesheet t, OffsetDateTime at) {
        return t.getEndDateTime() == null || t.getEndDateTime().isAfter(at);
    }

    private List<PackingStaffTimesheet> timesheets(UUID packingSessionId) {
        // A null session gets an empty answer and is never cached, which also keeps a null key out
        // of the ConcurrentHashMap.
        if (packingSessionId == null) {
            return new ArrayList<>();
        }
        Map<UUID, PackingStaffTimesheet> sheets = sheets(packingSessionId);
        // A synchronized map must be locked by hand while it is iterated, and copying its values
        // iterates it.
        synchronized (sheets) {
            return new ArrayList<>(sheets.values());
        }
    }

    private Map<UUID, PackingStaffTimesheet> sheets(UUID packingSessionId) {
        // Each session is loaded once: its items are read, unreadable ones are dropped, and the
        // rest are sorted by start (unset starts first) and inserted in that order. Items written
        // later by other means are not picked up.
        return cache.computeIfAbsent(packingSessionId, id -> {
            Map<UUID, PackingStaffTimesheet> sheets = Collections.synchronizedMap(new LinkedHashMap<>());
            Records.items(TIMESHEET_TYPE).filter(i -> id.toString().equals(i.getValue()))
                    .map(i -> Records.read(i.getBytes(), PackingStaffTimesheet.class))
                    .filter(Objects::nonNull)
                    .sorted(Comparator.comparing(PackingStaffTimesheet::getStartDateTime, Comparator.nullsFirst(Comparator.naturalOrder())))
                    .forEach(t -> sheets.put(t.getId(), t));
            return sheets;
        });
    }

    private PackingStaffTimesheet put(UUID packingSessionId, PackingStaffTimesheet t, boolean persist, ISystems<?, ?> system) {
        if (t.getId() == null) {
            t.setId(UUID.randomUUID());
        }
        // Re-putting an existing id keeps its place in the LinkedHashMap, while a new id goes to
        // the end, after the loaded sheets, whatever its start time. The cache changes before the
        // write, so a failed write still leaves the change cached.
        sheets(packingSessionId).put(t.getId(), t);
        if (persist) {
            // The session id stored as the item's value is what sheets filters on when loading.
            Records.write(system, t.getId(), TIMESHEET_TYPE, packingSessionId.toString(), Records.toBytes(t));
        }
        return t;
    }
}
