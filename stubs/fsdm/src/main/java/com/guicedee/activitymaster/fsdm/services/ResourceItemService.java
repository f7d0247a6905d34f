package com.guicedee.activitymaster.fsdm.services;

import com.guicedee.activitymaster.fsdm.client.memory.MemoryStore;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Stand-in for the data warehouse's resource item service: types and items in the system's enterprise. */
public class ResourceItemService implements IResourceItemService<ResourceItemService> {
    /**
     * In this stub the session and the identity tokens are ignored and types and items live only
     * in the in-memory store, whereas the data warehouse service persists them through the given
     * session.
     */
    @Override
    public Uni<String> createType(Mutiny.Session session, Enum<?> name, ISystems<?, ?> system, UUID... identityToken) {
        return Uni.createFrom().item(() -> createType(name, Names.describe(name), system, identityToken));
    }

    @Override
    public Uni<String> createType(Mutiny.Session session, String name, String description, ISystems<?, ?> system, UUID... identityToken) {
        return Uni.createFrom().item(() -> MemoryStore.enterpriseOf(system).ensureResourceItemType(name, description));
    }

    @Override
    public String createType(Enum<?> name, String description, ISystems<?, ?> system, UUID... identityToken) {
        return MemoryStore.enterpriseOf(system).ensureResourceItemType(Names.name(name), description);
    }

    @Override
    public Uni<IResourceItem<?, ?>> create(Mutiny.Session session, String type, UUID key, String value, byte[] data,
            ISystems<?, ?> system, UUID... identityToken) {
        return Uni.createFrom().item(() -> MemoryStore.enterpriseOf(system).createResourceItem(key, type, value, data));
    }

    @Override
    public CompletableFuture<IResourceItem<?, ?>> create(String type, String value, byte[] data, ISystems<?, ?> system, UUID... identityToken) {
        return CompletableFuture.supplyAsync(() -> MemoryStore.enterpriseOf(system).createResourceItem(UUID.randomUUID(), type, value, data));
    }

    @Override
    public IResourceItem<?, ?> findByUUID(UUID id) {
        return MemoryStore.get().findResourceItem(id);
    }
}
