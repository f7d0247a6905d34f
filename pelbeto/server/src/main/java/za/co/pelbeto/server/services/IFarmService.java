package za.co.pelbeto.server.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;
import za.co.pelbeto.client.farms.Farm;

import java.util.Map;
import java.util.UUID;

/**
 * The farms (with their pack sheds, graders, servers, pack instructions and materials), each kept whole.
 */
public interface IFarmService<J extends IFarmService<J>> {
    /** The farm, or null when there is none with that id. */
    Farm<?> getFarm(UUID farmId, ISystems<?, ?> system, UUID... identityToken);

    /** The farm, or a null item when there is none with that id. */
    Uni<Farm<?>> getFarm(Mutiny.Session session, UUID farmId, ISystems<?, ?> system, UUID... identityToken);

    /** Every farm's id with its name. */
    Map<UUID, String> farmIdToNameMap();

    Uni<Map<UUID, String>> farmIdToNameMap(Mutiny.Session session);

    /** Stores the farm as it is now and re-caches it. */
    Uni<Void> updateCache(Mutiny.Session session, UUID farmId, Farm<?> farm, ISystems<?, ?> system, UUID... identityToken);
}
