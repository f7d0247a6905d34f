/*
 * Stores session lines and a station's measurement units as JSON through Records, and gives a
 * random id to any object that arrives without one. Each public method returns a lazy Uni whose
 * supplier does the write, so nothing is stored until it is subscribed, and each resubscription
 * writes again. Lines go through the shared write helper. Measurement units are written as items
 * and then linked to the station's arrangement, which is first looked up or made.
 */
package za.co.pelbeto.server.implementations;

import com.guicedee.activitymaster.fsdm.client.memory.ResourceItemRecord;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;
import za.co.pelbeto.client.PackingMeasurementUnit;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.server.dbfields.PackingSessionClassifications;
import za.co.pelbeto.server.services.ISessionLineService;

import java.util.UUID;

/**
 * Each line is an arrangement of type PackingSessionLineClassifications (its id is the line id) with its JSON in a
 * linked state item. Measurement units are "MeasurementUnit" items (value: the session id) linked to their station.
 */
@SuppressWarnings("rawtypes")
public class SessionLineService implements ISessionLineService<SessionLineService> {
    public static final String LINE_TYPE = PackingSessionClassifications.PackingSessionLineClassifications.toString();
    public static final String UNIT_TYPE = PackingSessionClassifications.MeasurementUnit.toString();

    @Override
    public Uni<SessionLine> createSessionLine(Mutiny.Session session, String farmName, Farm<?> farm, String packshedName,
            PackingShed<?> packingShed, String lineName, PackingSession<?> packingSession, SessionLine line,
            ISystems<?, ?> system, UUID... identityToken) {
        return Uni.createFrom().item(() -> {
            // A null lineName keeps whatever name the line object already has.
            if (lineName != null) {
                line.setName(lineName);
            }
            return write(line, system);
        });
    }

    @Override
    public Uni<Void> updateSessionLine(Mutiny.Session session, String farmName, Farm<?> farm, String packshedName,
            PackingShed<?> packingShed, String lineName, PackingSession<?> packingSession, SessionLine line,
            ISystems<?, ?> system, UUID... identityToken) {
        // This is the same write as createSessionLine but without the rename; the stored line is
        // dropped and only completion is signalled.
        return Uni.createFrom().item(() -> write(line, system)).replaceWithVoid();
    }

    @Override
    public Uni<Void> addMeasurementUnitToStation(Mutiny.Session session, Farm<?> farm, PackingSession<?> packingSession,
            Station<?> station, PackingMeasurementUnit measurementUnit, ISystems<?, ?> system, UUID... identityToken) {
        return Uni.createFrom().item(() -> {
            // This check comes first, so a station without an id fails the Uni and nothing is
            // written; the unit does not even get an id.
            UUID stationId = StationService.requireId(station);
            // Ids and station numbers are filled in on the caller's object, so calling again with
            // it rewrites the same unit instead of adding one.
            if (measurementUnit.getId() == null) {
                measurementUnit.setId(UUID.randomUUID());
            }
            if (measurementUnit.getStationNumber() == null) {
                measurementUnit.setStationNumber(station.getStationNumber());
            }
            // Storing the session id as the item's value is what ties the unit to one packing
            // session.
            ResourceItemRecord unit = Records.write(system, measurementUnit.getId(), UNIT_TYPE, packingSession.getId().toString(),
                    Records.toBytes(measurementUnit));
            // The link runs from the station's arrangement to the unit item, under the unit type.
            return Records.ensureArrangement(system, stationId, StationService.STATION_TYPE).link(UNIT_TYPE, unit, null);
        }).replaceWithVoid();
    }

    private static SessionLine write(SessionLine line, ISystems<?, ?> system) {
        // The id stays on the line, so an update after a create targets the same record.
        if (line.getId() == null) {
            line.setId(UUID.randomUUID());
        }
        // No state id is given here, unlike StationService.write, which passes the station's own.
        Records.writeState(system, line.getId(), LINE_TYPE, null, Records.toBytes(line));
        return line;
    }
}
