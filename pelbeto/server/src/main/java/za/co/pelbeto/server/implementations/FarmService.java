package za.co.pelbeto.server.implementations;

import com.guicedee.activitymaster.fsdm.client.memory.ResourceItemRecord;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.server.services.IFarmService;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Each farm is one "Farm" resource item: its id is the farm id, its value the farm name and its data the farm's
 * JSON (sheds, servers, graders, pack instructions, materials). Farms read once are cached.
 */
public class FarmService implements IFarmService<FarmService> {
    public static final String FARM_TYPE = "Farm";

    private final Map<UUID, Farm<?>> cache = new ConcurrentHashMap<>();

    @Override
    public Farm<?> getFarm(UUID farmId, ISystems<?, ?> system, UUID... identityToken) {
        return farmId == null ? null : cache.computeIfAbsent(farmId, id -> {
            ResourceItemRecord item = Records.item(id);
            return item == null || !FARM_TYPE.equals(item.getType()) ? null : Records.read(item.getBytes(), Farm.class);
        });
    }

    @Override
    public Uni<Farm<?>> getFarm(Mutiny.Session session, UUID farmId, ISystems<?, ?> system, UUID... identityToken) {
        return Uni.createFrom().item(() -> getFarm(farmId, system, identityToken));
    }

    /** The farm that holds the packing shed, or null: among the farms read so far, else among all stored farms. */
    Farm<?> farmOfShed(UUID packshedId) {
        return packshedId == null ? null : Stream.concat(cache.values().stream(),
                        Records.items(FARM_TYPE).map(item -> getFarm(item.getUuid(), null)))
                .filter(farm -> farm != null && farm.getPackingShed(packshedId) != null).findFirst().orElse(null);
    }

    /** By farm name. */
    @Override
    public Map<UUID, String> farmIdToNameMap() {
        Map<UUID, String> farms = new LinkedHashMap<>();
        Records.items(FARM_TYPE).sorted(Comparator.comparing(ResourceItemRecord::getValue, Comparator.nullsFirst(Comparator.naturalOrder())))
                .forEach(item -> farms.put(item.getUuid(), item.getValue()));
        return farms;
    }

    @Override
    public Uni<Map<UUID, String>> farmIdToNameMap(Mutiny.Session session) {
        return Uni.createFrom().item(this::farmIdToNameMap);
    }

    @Override
    public Uni<Void> updateCache(Mutiny.Session session, UUID farmId, Farm<?> farm, ISystems<?, ?> system, UUID... identityToken) {
        return Uni.createFrom().item(() -> store(farmId, farm, system)).replaceWithVoid();
    }

    Farm<?> store(UUID farmId, Farm<?> farm, ISystems<?, ?> system) {
        if (farm.getId() == null) {
            farm.setId(farmId);
        }
        Records.write(system, farm.getId(), FARM_TYPE, farm.getName(), Records.toBytes(farm));
        cache.put(farm.getId(), farm);
        return farm;
    }
}
