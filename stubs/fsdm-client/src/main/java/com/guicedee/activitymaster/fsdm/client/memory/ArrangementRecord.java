package com.guicedee.activitymaster.fsdm.client.memory;

import com.guicedee.activitymaster.fsdm.client.services.IRelationshipValue;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements.IArrangement;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import lombok.Getter;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the data warehouse's arrangement record: id, type name and its classified links, oldest first. */
@Getter
public class ArrangementRecord implements IArrangement<ArrangementRecord, SystemRecord> {
    private final UUID uuid;
    private final String type;
    private final List<LinkRecord> links = new CopyOnWriteArrayList<>();

    public ArrangementRecord(UUID uuid, String type) {
        this.uuid = uuid;
        this.type = type;
    }

    @Override
    public String getId() {
        return uuid.toString();
    }

    @Override
    public Optional<IRelationshipValue<IArrangement<?, ?>, IResourceItem<?, ?>, String>> findResourceItem(String classificationName,
            String value, ISystems<?, ?> system, boolean first, boolean latest, UUID... identityToken) {
        List<LinkRecord> found = links.stream().filter(l -> l.classification().equals(classificationName))
                .filter(l -> value == null || value.equals(l.value())).toList();
        return found.isEmpty() ? Optional.empty() : Optional.of(latest ? found.get(found.size() - 1) : found.get(0));
    }

    @Override
    public LinkRecord addOrReuseResourceItem(String classificationName, IResourceItem<?, ?> resourceItem, String value,
            ISystems<?, ?> system, UUID... identityToken) {
        if (!(resourceItem instanceof ResourceItemRecord item)) {
            throw new IllegalArgumentException("No resource item to link under " + classificationName);
        }
        return link(classificationName, item, value);
    }

    /** Links the item under the classification, or answers the existing link of that classification to that item. */
    public synchronized LinkRecord link(String classificationName, ResourceItemRecord item, String value) {
        return links.stream().filter(l -> l.classification().equals(classificationName) && l.item().getUuid().equals(item.getUuid()))
                .findFirst().orElseGet(() -> {
                    LinkRecord l = new LinkRecord(Objects.requireNonNull(classificationName), item, value);
                    links.add(l);
                    return l;
                });
    }
}
