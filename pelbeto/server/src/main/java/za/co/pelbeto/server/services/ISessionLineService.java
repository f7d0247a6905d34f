package za.co.pelbeto.server.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;
import za.co.pelbeto.client.PackingMeasurementUnit;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;

import java.util.UUID;

/**
 * The lines of a session (each an arrangement chained to its session) and the measurement units taken at their
 * stations.
 */
@SuppressWarnings("rawtypes")
public interface ISessionLineService<J extends ISessionLineService<J>> {
    /** Stores the line under the name given and answers the persisted line. */
    Uni<SessionLine> createSessionLine(Mutiny.Session session, String farmName, Farm<?> farm, String packshedName,
            PackingShed<?> packingShed, String lineName, PackingSession<?> packingSession, SessionLine line,
            ISystems<?, ?> system, UUID... identityToken);

    /** Stores the unit as a MeasurementUnit item linked to the station. */
    Uni<Void> addMeasurementUnitToStation(Mutiny.Session session, Farm<?> farm, PackingSession<?> packingSession,
            Station<?> station, PackingMeasurementUnit measurementUnit, ISystems<?, ?> system, UUID... identityToken);

    /** Writes the line as it is now. */
    Uni<Void> updateSessionLine(Mutiny.Session session, String farmName, Farm<?> farm, String packshedName,
            PackingShed<?> packingShed, String lineName, PackingSession<?> packingSession, SessionLine line,
            ISystems<?, ?> system, UUID... identityToken);
}
