/*
 * Creates and saves packing-session stations as JSON state attached to a station arrangement,
 * giving each station a random id and state id the first time it is seen. createStation checks
 * that the enterprise knows the station arrangement type, fills in missing fields, writes the
 * station and publishes it in the caller's map. Both updateStation forms only write: the Uni form
 * on subscription, the plain form at once. SessionLineService also calls requireId before linking
 * measurement units.
 */
package za.co.pelbeto.server.implementations;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.server.dbfields.GraderArrangementTypes;
import za.co.pelbeto.server.services.IStationService;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * Each station is an arrangement of type PackingSessionGrader (its id is the station id) with its JSON in the state
 * item getStateId().
 */
@SuppressWarnings("rawtypes")
public class StationService implements IStationService<StationService> {
    public static final String STATION_TYPE = GraderArrangementTypes.PackingSessionGrader.toString();

    @Override
    public Uni<Station<?>> createStation(Mutiny.Session session, String farmName, Farm<?> farm, String packshedName, SessionLine line,
            Integer stationNumber, Station<?> station, PackingSession<?> packingSession, Map<String, Future> callables,
            ISystems<?, ?> system, UUID... identityToken) {
        return Uni.createFrom().item(() -> {
            // This check comes before any field is touched, so a missing type fails the Uni and
            // leaves the station unchanged.
            if (!Records.enterprise(system).getArrangementTypes().contains(STATION_TYPE)) {
                throw new IllegalStateException("Missing arrangement type " + STATION_TYPE);
            }
            if (station.getId() == null) {
                station.setId(UUID.randomUUID());
            }
            // Values already on the station win over the number and line passed in, and the line
            // name is taken only when a line is given.
            if (station.getStationNumber() == null) {
                station.setStationNumber(stationNumber);
            }
            if (station.getLineName() == null && line != null) {
                station.setLineName(line.getName());
            }
            write(station, system);
            // Stored as an already completed future under the station id's text, so whoever reads
            // the map gets the station without waiting; any earlier entry for the same id is
            // replaced.
            callables.put(station.getId().toString(), CompletableFuture.completedFuture(station));
            return station;
        });
    }

    @Override
    public Uni<Void> updateStation(Mutiny.Session session, String farmName, Farm<?> farm, String packshedName, SessionLine line,
            Integer stationNumber, PackingSession<?> packingSession, Grader grader, Station<?> station,
            ISystems<?, ?> system, UUID... identityToken) {
        return Uni.createFrom().item(() -> write(station, system)).replaceWithVoid();
    }

    @Override
    public void updateStation(String farmName, Farm<?> farm, String packshedName, SessionLine line, Integer stationNumber,
            PackingSession<?> packingSession, Grader grader, Station<?> station, ISystems<?, ?> system, UUID... identityToken) {
        write(station, system);
    }

    private static Station<?> write(Station<?> station, ISystems<?, ?> system) {
        UUID id = requireId(station);
        // The state id is made once and kept on the station, so later writes go to the same state
        // item.
        if (station.getStateId() == null) {
            station.setStateId(UUID.randomUUID());
        }
        Records.writeState(system, id, STATION_TYPE, station.getStateId(), Records.toBytes(station));
        return station;
    }

    /** The station's id; a station without one cannot be stored or linked to. */
    static UUID requireId(Station<?> station) {
        // Thrown synchronously from the plain updateStation, and as a failed Uni from the other
        // methods.
        if (station.getId() == null) {
            throw new IllegalArgumentException("Station " + station.getStationNumber() + " has no id");
        }
        return station.getId();
    }
}
