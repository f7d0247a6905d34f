package com.guicedee.activitymaster.fsdm.services;

import com.guicedee.activitymaster.fsdm.client.memory.ArrangementRecord;
import com.guicedee.activitymaster.fsdm.client.memory.MemoryStore;
import com.guicedee.activitymaster.fsdm.client.services.IArrangementsService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements.IArrangement;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import jakarta.persistence.NoResultException;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

/** Stand-in for the data warehouse's arrangement service, answered from the in-memory store. */
public class ArrangementsService implements IArrangementsService<ArrangementsService> {
    @Override
    public Uni<String> createArrangementType(Mutiny.Session session, Enum<?> name, ISystems<?, ?> system, UUID... identityToken) {
        return Uni.createFrom().item(() -> MemoryStore.enterpriseOf(system).ensureArrangementType(Names.name(name)));
    }

    @Override
    public Uni<IArrangement<?, ?>> find(Mutiny.Session session, UUID id) {
        return Uni.createFrom().item(() -> require(id));
    }

    @Override
    public IArrangement<?, ?> find(String id) {
        return require(id == null ? null : UUID.fromString(id));
    }

    private ArrangementRecord require(UUID id) {
        ArrangementRecord arrangement = MemoryStore.get().findArrangement(id);
        if (arrangement == null) {
            throw new NoResultException("No arrangement " + id);
        }
        return arrangement;
    }
}
