package za.co.pelbeto.client.session;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import za.co.pelbeto.client.JsonBean;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.PackInstructionGroup;
import za.co.pelbeto.client.session.totals.ResultsHolder;
import za.co.pelbeto.web.dto.session.PackingSessionBonusStructureDTO;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The members of {@link SessionLine}: its stations, its pack instruction group and its results.
 */
@JsonBean
@Getter
@Setter
public abstract class SessionLineBase extends ResultsHolder {
    private UUID id;
    private String name;
    @Setter(AccessLevel.NONE)
    private List<Station<?>> stations = new ArrayList<>();
    private PackInstructionGroup packInstructionGroup;

    /** The stations by id (a new map, in line order). */
    public Map<UUID, Station<?>> getStationsMap() {
        Map<UUID, Station<?>> map = new LinkedHashMap<>();
        stations.forEach(s -> map.put(s.getId(), s));
        return map;
    }

    /** The group assigned to the line, the live object; null when none is. */
    public PackInstructionGroup getAssignedPackInstructionGroup() {
        return packInstructionGroup;
    }

    /** The station with the number, null when the line has none. */
    public Station<?> getStation(Integer stationNumber) {
        if (stationNumber == null) {
            return null;
        }
        return stations.stream().filter(s -> stationNumber.equals(s.getStationNumber())).findFirst().orElse(null);
    }

    /**
     * Adds the station (replacing one with the same id). Station and line waste take the session's bonus structure
     * when they have none, and the line's waste is shared by its stations.
     */
    public void addStation(Station<?> station, PackingSession<?> session) {
        stations.removeIf(s -> s.getId() != null && s.getId().equals(station.getId()));
        stations.add(station);
        if (station.getLineName() == null) {
            station.setLineName(name);
        }
        PackingSessionBonusStructureDTO bonusStructure = session == null ? null : session.getBonusStructure();
        if (bonusStructure != null && station.getWasteResult().getBonusStructure() == null) {
            station.getWasteResult().setBonusStructure(bonusStructure);
        }
        if (bonusStructure != null && getWasteResult().getBonusStructure() == null) {
            getWasteResult().setBonusStructure(bonusStructure);
        }
        getWasteResult().setStaffMultiplier(stations.size());
    }

    /** The line's target EKW: the per-station target times its stations. */
    public double getTargetEkw() {
        return targetEkw(resultsBonusStructure()) * stations.size();
    }
}
