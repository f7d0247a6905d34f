package za.co.pelbeto.client.session;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.guicedee.activitymaster.fsdm.client.services.IArrangementsService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements.IArrangement;
import com.guicedee.client.IGuiceContext;
import com.guicedee.services.jsonrepresentation.IJsonRepresentation;
import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import za.co.pelbeto.client.JsonBean;
import za.co.pelbeto.client.KeepOffset;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.totals.PackInstructionResults;
import za.co.pelbeto.client.session.totals.SessionTotals;
import za.co.pelbeto.client.session.totals.ResultsHolder;
import za.co.pelbeto.client.session.totals.Totals;
import za.co.pelbeto.constants.enumerations.PackingSessionStatus;
import za.co.pelbeto.web.dto.session.PackingSessionBonusStructureDTO;

import java.io.UncheckedIOException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The members of {@link PackingSession}: the session's state, its lines (in the order added) and the session-wide
 * results. Non-generic, so raw users of PackingSession keep the member types.
 */
@JsonBean
@Getter
@Setter
public abstract class PackingSessionBase extends ResultsHolder implements IJsonRepresentation {
    private static final DateTimeFormatter REPORT_DATE = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm");

    private UUID id;
    private String name;
    @Getter(AccessLevel.NONE)
    private String reportName;
    private PackingSessionBonusStructureDTO bonusStructure;
    private PackingSessionStatus status;
    @KeepOffset
    private OffsetDateTime planningDate;
    @KeepOffset
    private OffsetDateTime startDate;
    @KeepOffset
    private OffsetDateTime endDate;
    /** The resource item holding this session's JSON. */
    private UUID stateId;
    private UUID packshedId;
    /** The stored JSON is GZIP-compressed. */
    private boolean compressed;
    private boolean sessionMigrated;
    /** The farm loaded for the current message; never stored. */
    @JsonIgnore
    private transient Farm<?> farm;
    private Map<String, Object> staffSessionsToStateMap = new HashMap<>();
    private Map<UUID, SessionLine> lineMap = new LinkedHashMap<>();
    /** Results stored before version 7. */
    private SessionTotals sessionResultsRaw;
    /** Results per pack instruction stored before version 7. */
    private Map<UUID, PackInstructionResults> packInstructionResultsMapRaw = new LinkedHashMap<>();

    @Override
    protected PackingSessionBonusStructureDTO resultsBonusStructure() {
        return bonusStructure;
    }

    public String getReportName() {
        return getReportName(false);
    }

    /**
     * The name reports use: the session name, then the time it ran ("name (2025/03/07 08:00 - 2025/03/07 16:30)",
     * an open end while it runs). Stored; rebuilt when refresh is set or none is stored.
     */
    public String getReportName(boolean refresh) {
        if (refresh || reportName == null) {
            StringBuilder report = new StringBuilder(name == null ? "" : name);
            if (startDate != null) {
                report.append(" (").append(REPORT_DATE.format(startDate)).append(" - ")
                      .append(endDate == null ? "" : REPORT_DATE.format(endDate)).append(')');
            }
            reportName = report.toString();
        }
        return reportName;
    }

    public SessionLine getLine(UUID lineId) {
        return lineId == null ? null : lineMap.get(lineId);
    }

    /** The line holding the station with this number, null when none does. */
    public SessionLine getLine(int stationNumber) {
        for (SessionLine line : lineMap.values()) {
            if (line.getStation(stationNumber) != null) {
                return line;
            }
        }
        return null;
    }

    /** The line holding the station (the same object or the same id), null when none does. */
    public SessionLine getLine(Station<?> station) {
        if (station == null) {
            return null;
        }
        for (SessionLine line : lineMap.values()) {
            for (Station<?> s : line.getStations()) {
                if (s == station || s.getId() != null && s.getId().equals(station.getId())) {
                    return line;
                }
            }
        }
        return null;
    }

    /** The station with the number on any line, null when there is none. */
    public Station<?> getStation(Integer stationNumber) {
        for (SessionLine line : lineMap.values()) {
            Station<?> station = line.getStation(stationNumber);
            if (station != null) {
                return station;
            }
        }
        return null;
    }

    /** Adds the line under its id (a new id when it has none), replacing a line with the same id. */
    public void addLine(SessionLine line) {
        if (line.getId() == null) {
            line.setId(UUID.randomUUID());
        }
        lineMap.put(line.getId(), line);
    }

    public void removeLine(SessionLine line) {
        if (line != null && line.getId() != null) {
            lineMap.remove(line.getId());
        }
    }

    /** The lines in the order added. */
    public List<SessionLine> getLines() {
        return new ArrayList<>(lineMap.values());
    }

    /** The stations of all lines, line by line (a new list). */
    public List<Station<?>> getStations() {
        List<Station<?>> stations = new ArrayList<>();
        lineMap.values().forEach(line -> stations.addAll(line.getStations()));
        return stations;
    }

    /**
     * The stations to show, as a new list the caller may change: all stations, less those whose grader is disabled
     * in the session's shed (known only when the farm is set on the session).
     */
    @SuppressWarnings("unchecked")
    public <T extends Station<?>> List<T> getStationsEnabled() {
        PackingShed<?> shed = null;
        if (farm != null) {
            shed = farm.getPackingShed(packshedId);
            if (shed == null) {
                shed = farm.getSystemPackingShed();
            }
        }
        List<T> enabled = new ArrayList<>();
        for (Station<?> station : getStations()) {
            Grader grader = station.getGrader(shed);
            if (grader == null || grader.isEnabled()) {
                enabled.add((T) station);
            }
        }
        return enabled;
    }

    /** The chart floor: the largest station waste, negated (waste is drawn below 0); 0 without waste. */
    public Number getMinWasteKg() {
        double min = 0;
        for (Station<?> station : getStations()) {
            min = Math.min(min, -Math.abs(station.getTotalWasteWeight()));
        }
        return min;
    }

    /**
     * The chart ceiling: the highest station EKW (scanned when barcode is set, else weighed) or station target,
     * whichever is larger; targets follow the given session's bonus structure.
     */
    public Number getMaxEKWOrTarget(boolean barcode, PackingSession<?> session) {
        double max = 0;
        for (Station<?> station : getStations()) {
            double ekw = barcode ? station.getScannedEkwCount() : station.getWeighedEkwCount();
            max = Math.max(max, Math.max(ekw, station.getStationTargetWeightEkw(session)));
        }
        return max;
    }

    public LocalDateTime getTimeOfFirstWeighedTransaction() {
        return local(first(getScaleResults().values(), Totals::getTimeOfFirstWeighedTransaction));
    }

    public LocalDateTime getTimeOfFirstScannedTransaction() {
        return local(first(getBarcodeResults().values(), Totals::getTimeOfFirstWeighedTransaction));
    }

    /** The session's arrangement in the data warehouse (its id is the session id). */
    public IArrangement<?, ?> getDb() {
        IArrangementsService<?> arrangements = IGuiceContext.get(IArrangementsService.class);
        return arrangements.find(id.toString());
    }

    public String toJson() {
        try {
            return IJsonRepresentation.getObjectMapper().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
