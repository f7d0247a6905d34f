package com.guicedee.activitymaster.fsdm.services;

import com.guicedee.activitymaster.fsdm.client.memory.ClassificationRecord;
import com.guicedee.activitymaster.fsdm.client.memory.MemoryStore;
import com.guicedee.activitymaster.fsdm.client.services.IClassificationService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

/** Stand-in for the data warehouse's classification service: ensures classifications in the system's enterprise. */
public class ClassificationService implements IClassificationService<ClassificationService> {
    @Override
    public Uni<ClassificationRecord> create(Mutiny.Session session, Enum<?> name, ISystems<?, ?> system, UUID... identityToken) {
        return Uni.createFrom().item(() -> ensure(Names.name(name), Names.describe(name), null, system));
    }

    @Override
    public Uni<ClassificationRecord> create(Mutiny.Session session, Enum<?> name, ISystems<?, ?> system, Enum<?> parent, UUID... identityToken) {
        return Uni.createFrom().item(() -> create(name, system, parent, identityToken));
    }

    @Override
    public Uni<ClassificationRecord> create(Mutiny.Session session, String name, ISystems<?, ?> system, UUID... identityToken) {
        return Uni.createFrom().item(() -> ensure(name, name, null, system));
    }

    @Override
    public ClassificationRecord create(Enum<?> name, ISystems<?, ?> system, Enum<?> parent, UUID... identityToken) {
        return ensure(Names.name(name), Names.describe(name), parent == null ? null : parent.toString(), system);
    }

    private ClassificationRecord ensure(String name, String description, String parent, ISystems<?, ?> system) {
        return MemoryStore.enterpriseOf(system).ensureClassification(name, description, parent);
    }
}
