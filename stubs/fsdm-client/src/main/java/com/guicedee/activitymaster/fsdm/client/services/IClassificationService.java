package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

/**
 * Stand-in for the data warehouse's classifications. Create ensures by name; a parent that does not exist yet is
 * created by name, and a classification may have more than one parent.
 */
public interface IClassificationService<J extends IClassificationService<J>> {
    Uni<?> create(Mutiny.Session session, Enum<?> name, ISystems<?, ?> system, UUID... identityToken);

    Uni<?> create(Mutiny.Session session, Enum<?> name, ISystems<?, ?> system, Enum<?> parent, UUID... identityToken);

    Uni<?> create(Mutiny.Session session, String name, ISystems<?, ?> system, UUID... identityToken);

    Object create(Enum<?> name, ISystems<?, ?> system, Enum<?> parent, UUID... identityToken);
}
