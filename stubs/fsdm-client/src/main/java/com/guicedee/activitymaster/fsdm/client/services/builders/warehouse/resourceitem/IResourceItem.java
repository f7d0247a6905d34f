package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.io.Serializable;
import java.util.UUID;

/** Stand-in for the data warehouse's resource item: an id, a type, a value and its data bytes. */
public interface IResourceItem<J, Q> {
    /** The id: a String holding a UUID. */
    Serializable getId();

    /** Overwrites the data. */
    void updateData(byte[] data, ISystems<?, ?> system, UUID... identityToken);

    /** The data (never null). */
    Uni<byte[]> getData(Mutiny.Session session, UUID... identityToken);
}
