package com.guicedee.activitymaster.fsdm.client.memory;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import lombok.Getter;
import lombok.Setter;

import java.util.UUID;

/** Stand-in for the data warehouse's system record: a name within an enterprise and its one identity token. */
@Getter
public class SystemRecord implements ISystems<SystemRecord, EnterpriseRecord> {
    private final String name;
    private final EnterpriseRecord enterprise;
    @Setter
    private volatile UUID token;

    public SystemRecord(String name, EnterpriseRecord enterprise, UUID token) {
        this.name = name;
        this.enterprise = enterprise;
        this.token = token;
    }

    @Override
    public String toString() {
        return "System " + name + " of " + enterprise.getName();
    }
}
