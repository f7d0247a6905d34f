package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements;

import com.guicedee.activitymaster.fsdm.client.services.IRelationshipValue;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import java.io.Serializable;
import java.util.Optional;
import java.util.UUID;

/** Stand-in for the data warehouse's arrangement: an id with resource items linked under classification names. */
public interface IArrangement<J, Q> {
    /** The id: a String holding a UUID. */
    Serializable getId();

    /**
     * The link to a resource item under the classification (and value, when given): with {@code latest} the most
     * recently added one, else the first; empty when there is none.
     */
    Optional<IRelationshipValue<IArrangement<?, ?>, IResourceItem<?, ?>, String>> findResourceItem(String classificationName, String value,
            ISystems<?, ?> system, boolean first, boolean latest, UUID... identityToken);

    /** Links the item under the classification, or answers the existing link of that classification to that item. */
    Object addOrReuseResourceItem(String classificationName, IResourceItem<?, ?> resourceItem, String value,
            ISystems<?, ?> system, UUID... identityToken);
}
