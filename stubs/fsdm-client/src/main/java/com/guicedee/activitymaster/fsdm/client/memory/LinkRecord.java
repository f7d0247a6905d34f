package com.guicedee.activitymaster.fsdm.client.memory;

import com.guicedee.activitymaster.fsdm.client.services.IRelationshipValue;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements.IArrangement;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;

/** Stand-in for the data warehouse's arrangement-to-resource-item link under a classification name. */
public record LinkRecord(String classification, ResourceItemRecord item, String value)
        implements IRelationshipValue<IArrangement<?, ?>, IResourceItem<?, ?>, String> {
    @Override
    public IResourceItem<?, ?> getSecondary() {
        return item;
    }
}
