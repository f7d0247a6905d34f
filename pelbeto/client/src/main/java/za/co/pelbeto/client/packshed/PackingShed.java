package za.co.pelbeto.client.packshed;

import lombok.Getter;
import lombok.Setter;
import za.co.pelbeto.client.JsonBean;
import za.co.pelbeto.client.dashboards.DashboardConfig;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Monitor;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.client.session.PackingSessionMetaData;
import za.co.pelbeto.web.dto.session.PackingSessionMetaDataDTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * A packing shed: its grader servers (each with its graders), its dashboard monitors and the metadata of its
 * packing sessions. Lookups answer null when nothing matches.
 */
@JsonBean
@Getter
@Setter
public class PackingShed<J extends PackingShed<J>> {
    private UUID id;
    private String name;
    /** The resource item holding the session metadata JSON (the shed's own id). */
    private UUID sessionMetaDataResourceItemID;
    private Set<PackingSessionMetaData> packingSessionMetaData = new LinkedHashSet<>();
    private Set<PackingSessionMetaDataDTO> packingSessionMetaDataRaw = new LinkedHashSet<>();
    private List<Server<?>> servers = new ArrayList<>();
    private List<Monitor> monitors = new ArrayList<>();
    private DashboardConfig defaultConfig;

    /** The graders of all servers, as a new list. */
    public Collection<Grader> getAllGraders() {
        List<Grader> all = new ArrayList<>();
        for (Server<?> server : servers) {
            if (server != null && server.getGraders() != null) {
                server.getGraders().stream().filter(Objects::nonNull).forEach(all::add);
            }
        }
        return all;
    }

    public Grader getGrader(Integer graderNumber) {
        if (graderNumber == null) {
            return null;
        }
        return getAllGraders().stream().filter(g -> graderNumber.equals(g.getGraderNumber())).findFirst().orElse(null);
    }

    /** Grader number to the number of the server it is on. */
    public Map<Integer, Integer> getGradersServerLocation() {
        Map<Integer, Integer> location = new LinkedHashMap<>();
        for (Server<?> server : servers) {
            if (server != null && server.getGraders() != null) {
                for (Grader grader : server.getGraders()) {
                    if (grader != null && grader.getGraderNumber() != null) {
                        location.putIfAbsent(grader.getGraderNumber(), server.getServerNumber());
                    }
                }
            }
        }
        return location;
    }

    public Server<?> getServer(Integer serverNumber) {
        if (serverNumber == null) {
            return null;
        }
        return servers.stream().filter(s -> s != null && serverNumber.equals(s.getServerNumber())).findFirst().orElse(null);
    }

    public Monitor getMonitor(int monitorNumber) {
        return monitors.stream().filter(m -> m != null && m.getMonitorNumber() == monitorNumber).findFirst().orElse(null);
    }

    /** The dashboard used when no monitor slide applies; all stations with default settings when none is set. */
    public DashboardConfig getDefaultConfig() {
        if (defaultConfig == null) {
            defaultConfig = new DashboardConfig();
        }
        return defaultConfig;
    }
}
