package za.co.pelbeto.config;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide state behind {@link IUWESystem}. The system farm, packing shed and (initial) packing session are
 * settings of the installation, read from the system property or else the environment variable
 * {@code SYSTEM_FARM_ID}, {@code SYSTEM_PACKING_SHED_ID} and {@code SYSTEM_PACKING_SESSION_ID}; unset means none.
 */
final class SystemState {
    static final UUID systemFarmId = setting("SYSTEM_FARM_ID");
    static final UUID systemPackingShedId = setting("SYSTEM_PACKING_SHED_ID");
    static volatile UUID systemPackingSessionId = setting("SYSTEM_PACKING_SESSION_ID");
    static final Map<Integer, Integer> stationRunningLockouts = new ConcurrentHashMap<>();

    private SystemState() {
    }

    private static UUID setting(String name) {
        String value = System.getProperty(name, System.getenv(name));
        return value == null || value.isBlank() ? null : UUID.fromString(value.trim());
    }
}
