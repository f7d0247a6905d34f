package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.memory.MemoryStore;
import com.guicedee.activitymaster.fsdm.client.memory.SystemRecord;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import jakarta.persistence.NoResultException;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

/**
 * Stand-in for the data warehouse's system lookups, answered from the in-memory store. The reactive forms fail the
 * Uni with NoResultException when the enterprise, system or token is missing; the blocking forms use the
 * application enterprise and throw it.
 */
public interface IActivityMasterService {
    static Uni<ISystems<?, ?>> getISystem(Mutiny.Session session, String systemName, IEnterprise<?, ?> enterprise) {
        return Uni.createFrom().item(() -> MemoryStore.system(enterprise, systemName));
    }

    static Uni<UUID> getISystemToken(Mutiny.Session session, String systemName, IEnterprise<?, ?> enterprise) {
        return Uni.createFrom().item(() -> token(MemoryStore.system(enterprise, systemName)));
    }

    static ISystems<?, ?> getISystem(String systemName) {
        return MemoryStore.system(MemoryStore.get().applicationEnterprise(), systemName);
    }

    static UUID getISystemToken(String systemName) {
        return token(MemoryStore.system(MemoryStore.get().applicationEnterprise(), systemName));
    }

    private static UUID token(SystemRecord system) {
        if (system.getToken() == null) {
            throw new NoResultException("System " + system.getName() + " has no identity token");
        }
        return system.getToken();
    }
}
