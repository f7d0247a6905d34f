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
import java.util.function.IntFunction;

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
        return padded(STATION_INDEX_RUNNING_COUNT_MAP, stationNo, 0, Integer[]::new);
    }

    /**
     * The cached running totals of a station, padded like {@link #getStationIndexRunningCounts}.
     */
    default Double[] getStationIndexRunningTotals(Integer stationNo) {
        return padded(STATION_INDEX_RUNNING_TOTAL_MAP, stationNo, 0D, Double[]::new);
    }

    /** Caches a station's running counts; null forgets them. */
    default void setStationIndexRunningCounts(Integer stationNo, Integer[] counts) {
        cache(STATION_INDEX_RUNNING_COUNT_MAP, stationNo, counts);
    }

    /** Caches a station's running totals; null forgets them. */
    default void setStationIndexRunningTotals(Integer stationNo, Double[] totals) {
        cache(STATION_INDEX_RUNNING_TOTAL_MAP, stationNo, totals);
    }

    /** The lockout count a station's grader last reported; 0 when none. */
    default int getStationRunningLockouts(Integer stationNo) {
        return SystemState.stationRunningLockouts.getOrDefault(stationNo, 0);
    }

    default void setStationRunningLockouts(Integer stationNo, Integer lockouts) {
        SystemState.stationRunningLockouts.put(stationNo, lockouts == null ? 0 : lockouts);
    }

    /** The station's cached values, padded to at least six with zero in place of null; zeros cached when none. */
    private static <T> T[] padded(Map<Integer, T[]> cache, Integer stationNo, T zero, IntFunction<T[]> newArray) {
        return cache.compute(stationNo, (k, values) -> {
            if (values != null && values.length >= 6 && Arrays.stream(values).noneMatch(Objects::isNull)) {
                return values;
            }
            T[] padded = values == null ? newArray.apply(6) : Arrays.copyOf(values, Math.max(6, values.length));
            Arrays.setAll(padded, i -> padded[i] == null ? zero : padded[i]);
            return padded;
        });
    }

    private static <T> void cache(Map<Integer, T[]> cache, Integer stationNo, T[] values) {
        if (values == null) {
            cache.remove(stationNo);
        } else {
            cache.put(stationNo, values);
        }
    }
}
