/*
 * Looks up packing staff by staff number, reading each staff member's JSON from the PackingStaff
 * items and keeping it in a map shared by every caller of this singleton. getStaff fills the cache
 * lazily, one number at a time, while getAllStaff reads every item and refreshes the cache with
 * all of them.
 */
package za.co.pelbeto.server.implementations;

import com.guicedee.activitymaster.fsdm.client.memory.ResourceItemRecord;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.server.services.IStaffService;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each staff member is a "PackingStaff" resource item: its value is the staff number and its data the staff
 * member's JSON. One staff list serves every farm. Staff members read once are cached.
 */
public class StaffService implements IStaffService<StaffService> {
    public static final String STAFF_TYPE = "PackingStaff";

    /**
     * Keyed by staff number. Entries are never removed, so a change to a stored staff member shows
     * only after getAllStaff reads it again.
     */
    private final Map<Integer, PackingStaff> cache = new ConcurrentHashMap<>();

    @Override
    public Uni<PackingStaff> getStaff(Mutiny.Session session, Integer staffNumber) {
        // A null number yields a null item. When no item's value matches, computeIfAbsent records
        // nothing, so an unknown number is searched again on every call.
        return Uni.createFrom().item(() -> staffNumber == null ? null : cache.computeIfAbsent(staffNumber,
                n -> Records.items(STAFF_TYPE).filter(i -> n.toString().equals(i.getValue())).findFirst().map(StaffService::read).orElse(null)));
    }

    @Override
    public Uni<List<PackingStaff>> getAllStaff(Mutiny.Session session, Farm<?> farm, ISystems<?, ?> system, UUID... identityToken) {
        return Uni.createFrom().item(() -> Records.items(STAFF_TYPE).map(i -> {
            PackingStaff staff = read(i);
            // The item's value is parsed as the staff number key and overwrites any cached entry.
            cache.put(Integer.valueOf(i.getValue()), staff);
            return staff;
        }).toList());
    }

    private static PackingStaff read(ResourceItemRecord item) {
        return Records.read(item.getBytes(), PackingStaff.class);
    }
}
