package za.co.pelbeto.server.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * The packing sessions: each is an arrangement whose JSON state is the resource item getStateId(), with its scale,
 * barcode and waste results in linked items.
 */
public interface IPackingSessionService<J extends IPackingSessionService<J>> {
    /** The session, or null when there is none with that id. */
    PackingSession<?> getSession(UUID packingSessionId);

    /**
     * The session, or a null item when there is none with that id; fails with "No state ID" when the session has no
     * state item.
     */
    Uni<PackingSession<?>> getSession(Mutiny.Session session, UUID packingSessionId);

    /** Writes the whole session (lines, stations, results) back and re-caches it. */
    void updateCache(UUID packingSessionId, PackingSession<?> packingSession, ISystems<?, ?> system, UUID... identityToken);

    Uni<Void> updateCache(Mutiny.Session session, UUID packingSessionId, PackingSession<?> packingSession,
            ISystems<?, ?> system, UUID... identityToken);

    /** Marks the session started now and opens timesheets for the staff logged in at its stations. */
    Uni<PackingSession<?>> startNewSession(Mutiny.Session session, String farmName, Farm<?> farm, String packshedName,
            String sessionName, PackingSession<?> packingSession, ISystems<?, ?> system, UUID... identityToken);

    /**
     * Marks the session finalized at endDate (ISO date-time; now when it is not one) and closes its open timesheets.
     * A session already ended keeps its end date.
     */
    PackingSession<?> endSession(String farmName, Farm<?> farm, String packshedName, String sessionName, UUID packingSessionId,
            PackingSession<?> packingSession, String endDate, ISystems<?, ?> system, UUID... identityToken);

    Uni<PackingSession<?>> endSession(Mutiny.Session session, String farmName, Farm<?> farm, String packshedName, String sessionName,
            UUID packingSessionId, PackingSession<?> packingSession, String endDate, ISystems<?, ?> system, UUID... identityToken);

    /** Plans (creates and stores) a new session in the pack shed, carrying the bonus structure of the previous one. */
    Uni<PackingSession<?>> planNewSession(Mutiny.Session session, String farmName, Farm<?> farm, String packshedName,
            PackingShed<?> packingShed, String sessionName, UUID previousSessionId, ISystems<?, ?> system, UUID... identityToken);

    /** Plans a new session; the future completes with it once stored. */
    CompletableFuture<PackingSession<?>> planNewSession(String farmName, Farm<?> farm, String packshedName,
            PackingShed<?> packingShed, String sessionName, ISystems<?, ?> system, UUID... identityToken);

    /** Puts the session's current metadata entry on the pack shed and stores the farm. */
    void updateFarmPackingSessionMetaData(Farm<?> farm, PackingShed<?> packingShed, String reportName, PackingSession<?> packingSession);

    /** Opens a timesheet for each staff member logged in at the session's stations who has none open there. */
    void updateNewSessionAssignedTimesheets(PackingSession<?> packingSession, ISystems<?, ?> system, UUID... identityToken);
}
