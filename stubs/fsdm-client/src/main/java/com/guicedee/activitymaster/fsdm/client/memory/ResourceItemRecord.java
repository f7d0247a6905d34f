package com.guicedee.activitymaster.fsdm.client.memory;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import lombok.Getter;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

/** Stand-in for the data warehouse's resource item record: id, type name, value and data bytes. */
@Getter
public class ResourceItemRecord implements IResourceItem<ResourceItemRecord, SystemRecord> {
    private final UUID uuid;
    private final String type;
    private final String value;
    /** The data, never null. */
    private volatile byte[] bytes;

    public ResourceItemRecord(UUID uuid, String type, String value, byte[] data) {
        this.uuid = uuid;
        this.type = type;
        this.value = value;
        this.bytes = data == null ? new byte[0] : data;
    }

    @Override
    public String getId() {
        return uuid.toString();
    }

    @Override
    public void updateData(byte[] data, ISystems<?, ?> system, UUID... identityToken) {
        this.bytes = data == null ? new byte[0] : data;
    }

    @Override
    public Uni<byte[]> getData(Mutiny.Session session, UUID... identityToken) {
        return Uni.createFrom().item(() -> bytes);
    }
}
