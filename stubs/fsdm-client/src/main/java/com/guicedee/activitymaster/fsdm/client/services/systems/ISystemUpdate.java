package com.guicedee.activitymaster.fsdm.client.services.systems;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import io.smallrye.mutiny.Uni;
import org.apache.logging.log4j.LogManager;
import org.hibernate.reactive.mutiny.Mutiny;

/**
 * Stand-in for the data warehouse's install/upgrade step. An update overrides one of the two forms: the reactive one
 * runs inside a Hibernate Reactive transaction, the blocking one directly.
 */
public interface ISystemUpdate {
    default Uni<Boolean> update(Mutiny.Session session, IEnterprise<?, ?> enterprise) {
        return Uni.createFrom().item(true);
    }

    default void update(IEnterprise<?, ?> enterprise) {
    }

    default void logProgress(String title, String message) {
        LogManager.getLogger(getClass()).info("[{}] {}", title, message);
    }
}
