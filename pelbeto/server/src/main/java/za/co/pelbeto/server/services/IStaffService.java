package za.co.pelbeto.server.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.staff.PackingStaff;

import java.util.List;
import java.util.UUID;

/**
 * The staff members, each a "PackingStaff" resource item whose value is the staff number.
 */
public interface IStaffService<J extends IStaffService<J>> extends IStaffLookup {
    /** Loads (and caches) the staff members; the result lists them. */
    Uni<List<PackingStaff>> getAllStaff(Mutiny.Session session, Farm<?> farm, ISystems<?, ?> system, UUID... identityToken);
}
