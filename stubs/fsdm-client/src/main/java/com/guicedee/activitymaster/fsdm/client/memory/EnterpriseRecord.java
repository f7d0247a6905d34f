package com.guicedee.activitymaster.fsdm.client.memory;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import lombok.Getter;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the data warehouse's enterprise record: its systems, classifications, arrangement and resource item
 * types (all by name), resource items and arrangements (by id). Every create ensures: an existing record is answered
 * unchanged.
 */
@Getter
public class EnterpriseRecord implements IEnterprise<EnterpriseRecord, SystemRecord> {
    private final String name;
    private final Map<String, SystemRecord> systems = new ConcurrentHashMap<>();
    private final Map<String, ClassificationRecord> classifications = new ConcurrentHashMap<>();
    private final Set<String> arrangementTypes = ConcurrentHashMap.newKeySet();
    /** Resource item type name to description. */
    private final Map<String, String> resourceItemTypes = new ConcurrentHashMap<>();
    private final Map<UUID, ResourceItemRecord> resourceItems = new ConcurrentHashMap<>();
    private final Map<UUID, ArrangementRecord> arrangements = new ConcurrentHashMap<>();

    public EnterpriseRecord(String name) {
        this.name = name;
    }

    /** The system of that name, or null. */
    public SystemRecord getSystem(String name) {
        return name == null ? null : systems.get(name);
    }

    /** Ensures the system; a new one gets a new identity token. */
    public SystemRecord ensureSystem(String name) {
        return systems.computeIfAbsent(Objects.requireNonNull(name), n -> new SystemRecord(n, this, UUID.randomUUID()));
    }

    /** Ensures the classification (description defaults to the name) and adds the parent, creating it by name. */
    public ClassificationRecord ensureClassification(String name, String description, String parent) {
        ClassificationRecord c = classifications.computeIfAbsent(Objects.requireNonNull(name),
                n -> new ClassificationRecord(n, description == null ? n : description));
        if (parent != null) {
            ensureClassification(parent, null, null);
            c.getParents().add(parent);
        }
        return c;
    }

    public String ensureArrangementType(String name) {
        arrangementTypes.add(Objects.requireNonNull(name));
        return name;
    }

    public String ensureResourceItemType(String name, String description) {
        resourceItemTypes.putIfAbsent(Objects.requireNonNull(name), description == null ? name : description);
        return name;
    }

    /** Creates the item with that id, or answers the existing one unchanged. */
    public ResourceItemRecord createResourceItem(UUID id, String type, String value, byte[] data) {
        return resourceItems.computeIfAbsent(Objects.requireNonNull(id), k -> new ResourceItemRecord(k, type, value, data));
    }

    /** Creates the arrangement with that id, or answers the existing one unchanged. */
    public ArrangementRecord createArrangement(UUID id, String type) {
        return arrangements.computeIfAbsent(Objects.requireNonNull(id), k -> new ArrangementRecord(k, type));
    }

    @Override
    public String toString() {
        return "Enterprise " + name;
    }
}
