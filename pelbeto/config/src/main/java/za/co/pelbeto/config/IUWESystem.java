package za.co.pelbeto.config;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.guicedee.services.jsonrepresentation.IJsonRepresentation;

import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What every listener, action and update of the session server shares: JSON writing with the default ObjectMapper,
 * the system farm, shed and session, the grader system and token ({@link IUWESystemIdentity}), and the running
 * values last reported by each station's grader. All state is process-wide.
 */
public interface IUWESystem extends IUWESystemIdentity {
    /** Running counts per 0-based station number: products 0..4, waste at 5. */
    Map<Integer, Integer[]> STATION_INDEX_RUNNING_COUNT_MAP = new ConcurrentHashMap<>();
    /** Running totals (kg) per 0-based station number: products 0..4, waste at 5. */
    Map<Integer, Double[]> STATION_INDEX_RUNNING_TOTAL_MAP = new ConcurrentHashMap<>();

    default String writeValueAsString(Object o) {
        try {
            return IJsonRepresentation.getObjectMapper().writeValueAsString(o);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    default byte[] writeValueAsBytes(Object o) {
        try {
            return IJsonRepresentation.getObjectMapper().writeValueAsBytes(o);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    @JsonIgnore
    default UUID getSystemFarmId() {
        return SystemState.systemFarmId;
    }

    @JsonIgnore
    default UUID getSystemPackingShedId() {
        return SystemState.systemPackingShedId;
    }

    /**
     * The session the graders' statistics (XST) are booked to; null until one is planned or configured.
     */
    @JsonIgnore
    default UUID getSystemPackingSessionId() {
        return SystemState.systemPackingSessionId;
    }

    default void setSystemPackingSessionId(UUID packingSessionId) {
        SystemState.systemPackingSessionId = packingSessionId;
    }

    /**
     * The cached running counts of a station: at least six entries, none null. Six zeros are cached when there are
     * none, and a shorter array is padded with zeros. Callers change the array and write it back.
     */
    default Integer[] getStationIndexRunningCounts(Integer stationNo) {
        return STATION_INDEX_RUNNING_COUNT_MAP.compute(stationNo, (k, counts) -> {
            if (counts != null && counts.length >= 6 && Arrays.stream(counts).noneMatch(Objects::isNull)) {
                return counts;
            }
            Integer[] padded = counts == null ? new Integer[6] : Arrays.copyOf(counts, Math.max(6, counts.length));
            Arrays.setAll(padded, i -> padded[i] == null ? 0 : padded[i]);
            return padded;
        });
    }

    /**
     * The cached running totals of a station, padded like {@link #getStationIndexRunningCounts}.
     */
    default Double[] getStationIndexRunningTotals(Integer stationNo) {
        return STATION_INDEX_RUNNING_TOTAL_MAP.compute(stationNo, (k, totals) -> {
            if (totals != null && totals.length >= 6 && Arrays.stream(totals).noneMatch(Objects::isNull)) {
                return totals;
            }
            Double[] padded = totals == null ? new Double[6] : Arrays.copyOf(totals, Math.max(6, totals.length));
            Arrays.setAll(padded, i -> padded[i] == null ? 0D : padded[i]);
            return padded;
        });
    }

    /** Caches a station's running counts; null forgets them. */
    default void setStationIndexRunningCounts(Integer stationNo, Integer[] counts) {
        if (counts == null) {
            STATION_INDEX_RUNNING_COUNT_MAP.remove(stationNo);
        } else {
            STATION_INDEX_RUNNING_COUNT_MAP.put(stationNo, counts);
        }
    }

    /** Caches a station's running totals; null forgets them. */
    default void setStationIndexRunningTotals(Integer stationNo, Double[] totals) {
        if (totals == null) {
            STATION_INDEX_RUNNING_TOTAL_MAP.remove(stationNo);
        } else {
            STATION_INDEX_RUNNING_TOTAL_MAP.put(stationNo, totals);
        }
    }

    /** The lockout count a station's grader last reported; 0 when none. */
    default int getStationRunningLockouts(Integer stationNo) {
        return SystemState.stationRunningLockouts.getOrDefault(stationNo, 0);
    }

    default void setStationRunningLockouts(Integer stationNo, Integer lockouts) {
        SystemState.stationRunningLockouts.put(stationNo, lockouts == null ? 0 : lockouts);
    }
}
