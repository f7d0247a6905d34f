package za.co.pelbeto.server.scoping;

import java.util.UUID;

/**
 * Marks the farm, pack shed, packing session, station and season that the service calls made until exit() work on.
 * Entered before the first service call and exited in a finally block; nothing here reads the scope.
 */
public class ServiceScoper {
    public void enter(UUID farmId, UUID packshedId, UUID packingSessionId, Integer stationNumber, int season) {
    }

    public void exit() {
    }
}
