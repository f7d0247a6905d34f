package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

/** Stand-in for the data warehouse's enterprise lookups. */
public interface IEnterpriseService<J extends IEnterpriseService<J>> {
    /** The enterprise of that name; fails with NoResultException when it does not exist. */
    Uni<IEnterprise<?, ?>> getEnterprise(Mutiny.Session session, String name);

    /** The enterprise of that name; throws NoResultException when it does not exist. */
    IEnterprise<?, ?> getEnterprise(String name);

    boolean doesEnterpriseExist(String name);
}
