package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Stand-in for the data warehouse's resource items and resource item types (types are ensured by name). */
public interface IResourceItemService<J extends IResourceItemService<J>> {
    Uni<?> createType(Mutiny.Session session, Enum<?> name, ISystems<?, ?> system, UUID... identityToken);

    Uni<?> createType(Mutiny.Session session, String name, String description, ISystems<?, ?> system, UUID... identityToken);

    Object createType(Enum<?> name, String description, ISystems<?, ?> system, UUID... identityToken);

    /** Creates the item with the given id, or answers the existing item of that id unchanged. */
    Uni<IResourceItem<?, ?>> create(Mutiny.Session session, String type, UUID key, String value, byte[] data,
            ISystems<?, ?> system, UUID... identityToken);

    /** Creates an item with a new id; the future completes once it exists. */
    CompletableFuture<IResourceItem<?, ?>> create(String type, String value, byte[] data, ISystems<?, ?> system, UUID... identityToken);

    /** The item with that id, or null. */
    IResourceItem<?, ?> findByUUID(UUID id);
}
