package com.guicedee.activitymaster.fsdm.services;

import com.guicedee.activitymaster.fsdm.client.memory.MemoryStore;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

/** Stand-in for the data warehouse's enterprise service, answered from the in-memory store. */
public class EnterpriseService implements IEnterpriseService<EnterpriseService> {
    @Override
    public Uni<IEnterprise<?, ?>> getEnterprise(Mutiny.Session session, String name) {
        return Uni.createFrom().item(() -> getEnterprise(name));
    }

    @Override
    public IEnterprise<?, ?> getEnterprise(String name) {
        return MemoryStore.get().requireEnterprise(name);
    }

    @Override
    public boolean doesEnterpriseExist(String name) {
        return MemoryStore.get().getEnterprise(name) != null;
    }
}
