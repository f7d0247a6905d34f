package za.co.pelbeto.server.services;

import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

/**
 * The staff timesheets of the sessions, each a "PackingStaffTimesheet" resource item whose value is its session id.
 */
public interface IStaffTimesheetService<J extends IStaffTimesheetService<J>> extends IStaffTimesheetStore {
    /** The timesheets at the station begun by at; with openOnly only those still open at that time. */
    List<PackingStaffTimesheet> getStaffTimeSheets(UUID packingSessionId, int stationNumber, OffsetDateTime at, boolean openOnly);

    /** The timesheets at the station; with openOnly only those still open now. */
    Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(Mutiny.Session session, UUID packingSessionId, Integer stationNumber, boolean openOnly);

    /**
     * The timesheets open at the station at the given time, in the order of the station's logged-in slots; a single
     * placeholder timesheet of staff member -10111 when nobody was logged in.
     */
    Uni<List<PackingStaffTimesheet>> getOrderedStationStaffLoggedInList(Mutiny.Session session, PackingSession<?> packingSession,
            Station<?> station, OffsetDateTime at);
}
