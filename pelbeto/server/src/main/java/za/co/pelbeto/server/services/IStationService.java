package za.co.pelbeto.server.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Future;

/**
 * The stations of a session: each is an arrangement of type PackingSessionGrader whose JSON state is the resource
 * item getStateId(), chained to its session.
 */
@SuppressWarnings("rawtypes")
public interface IStationService<J extends IStationService<J>> {
    /**
     * Stores a new station of the line; fails when the arrangement type is missing. The stored station is also put in
     * callables, completed, under its id.
     */
    Uni<Station<?>> createStation(Mutiny.Session session, String farmName, Farm<?> farm, String packshedName, SessionLine line,
            Integer stationNumber, Station<?> station, PackingSession<?> packingSession, Map<String, Future> callables,
            ISystems<?, ?> system, UUID... identityToken);

    /** Writes the station's state as it is now. */
    Uni<Void> updateStation(Mutiny.Session session, String farmName, Farm<?> farm, String packshedName, SessionLine line,
            Integer stationNumber, PackingSession<?> packingSession, Grader grader, Station<?> station,
            ISystems<?, ?> system, UUID... identityToken);

    void updateStation(String farmName, Farm<?> farm, String packshedName, SessionLine line, Integer stationNumber,
            PackingSession<?> packingSession, Grader grader, Station<?> station, ISystems<?, ?> system, UUID... identityToken);
}
