package za.co.pelbeto.server.scoping;

import java.util.UUID;

/**
 * Holds, for the calling thread, the farm, pack shed, packing session, station and season that the service calls
 * made until exit() work on. Entered before the first service call and exited in a finally block.
 */
public class ServiceScoper {
    /** The scope entered on one thread. */
    public record Scope(UUID farmId, UUID packshedId, UUID packingSessionId, Integer stationNumber, int season) {
    }

    private static final ThreadLocal<Scope> CURRENT = new ThreadLocal<>();

    public void enter(UUID farmId, UUID packshedId, UUID packingSessionId, Integer stationNumber, int season) {
        CURRENT.set(new Scope(farmId, packshedId, packingSessionId, stationNumber, season));
    }

    public void exit() {
        CURRENT.remove();
    }

    /** The scope entered on this thread, or null outside one. */
    public static Scope current() {
        return CURRENT.get();
    }
}
