package com.guicedee.activitymaster.fsdm.client.memory;

import com.guicedee.activitymaster.fsdm.client.services.administration.ActivityMasterConfiguration;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import jakarta.persistence.NoResultException;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Stand-in for the data warehouse's database: every record kept in memory for the life of the process, reachable
 * through {@link #get()}. Enterprises are kept by name and hold all other records.
 */
public final class MemoryStore {
    private static final MemoryStore INSTANCE = new MemoryStore();

    private final Map<String, EnterpriseRecord> enterprises = new ConcurrentHashMap<>();

    public static MemoryStore get() {
        return INSTANCE;
    }

    /** The enterprise of that name, or null. */
    public EnterpriseRecord getEnterprise(String name) {
        return name == null ? null : enterprises.get(name);
    }

    public EnterpriseRecord ensureEnterprise(String name) {
        return enterprises.computeIfAbsent(Objects.requireNonNull(name), EnterpriseRecord::new);
    }

    public Collection<EnterpriseRecord> getEnterprises() {
        return enterprises.values();
    }

    /** The enterprise of that name; throws NoResultException when it does not exist. */
    public EnterpriseRecord requireEnterprise(String name) {
        EnterpriseRecord enterprise = getEnterprise(name);
        if (enterprise == null) {
            throw new NoResultException("No enterprise named " + name);
        }
        return enterprise;
    }

    /** The enterprise named by ActivityMasterConfiguration; throws NoResultException when it does not exist. */
    public EnterpriseRecord applicationEnterprise() {
        return requireEnterprise(ActivityMasterConfiguration.get().getApplicationEnterpriseName());
    }

    /** The resource item with that id in any enterprise, or null. */
    public ResourceItemRecord findResourceItem(UUID id) {
        return find(id, EnterpriseRecord::getResourceItems);
    }

    /** The arrangement with that id in any enterprise, or null. */
    public ArrangementRecord findArrangement(UUID id) {
        return find(id, EnterpriseRecord::getArrangements);
    }

    private <T> T find(UUID id, Function<EnterpriseRecord, Map<UUID, T>> records) {
        return id == null ? null : enterprises.values().stream().map(e -> records.apply(e).get(id))
                .filter(Objects::nonNull).findFirst().orElse(null);
    }

    /** The system of that name in the given enterprise; throws NoResultException when either is missing. */
    public static SystemRecord system(IEnterprise<?, ?> enterprise, String systemName) {
        if (!(enterprise instanceof EnterpriseRecord e)) {
            throw new NoResultException("No enterprise given");
        }
        SystemRecord system = e.getSystem(systemName);
        if (system == null) {
            throw new NoResultException("No system named " + systemName + " in " + e.getName());
        }
        return system;
    }

    /** The enterprise the system belongs to, or the application enterprise when no system of this store is given. */
    public static EnterpriseRecord enterpriseOf(ISystems<?, ?> system) {
        return system instanceof SystemRecord s ? s.getEnterprise() : INSTANCE.applicationEnterprise();
    }
}
