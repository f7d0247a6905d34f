package za.co.pelbeto.server.services;

import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;
import za.co.pelbeto.client.staff.PackingStaff;

/**
 * The staff lookup, non-generic so that it keeps its types through a raw IStaffService.
 */
public interface IStaffLookup {
    /** The staff member with that number, or a null item for an unknown number. */
    Uni<PackingStaff> getStaff(Mutiny.Session session, Integer staffNumber);
}
