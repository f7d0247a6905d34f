package za.co.pelbeto.server.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

/**
 * The timesheet members used through a raw IStaffTimesheetService, non-generic so that they keep their types.
 */
public interface IStaffTimesheetStore {
    /** Every timesheet of the session (empty when it has none). */
    Uni<List<PackingStaffTimesheet>> getSessionTimeSheetsMap(Mutiny.Session session, UUID packingSessionId);

    /** Re-caches the timesheets of the session; with persist they are also stored. */
    Uni<Void> updateCache(Mutiny.Session session, boolean persist, UUID packingSessionId, List<PackingStaffTimesheet> timesheets);

    /** Stores the timesheet of the staff member at the station, ending it at endDateTime when one is given. */
    Uni<Void> updateTimesheet(Mutiny.Session session, Farm<?> farm, PackingStaff staff, Station<?> station,
            PackingSession<?> packingSession, PackingStaffTimesheet timesheet, OffsetDateTime endDateTime,
            ISystems<?, ?> system, UUID... identityToken);
}
