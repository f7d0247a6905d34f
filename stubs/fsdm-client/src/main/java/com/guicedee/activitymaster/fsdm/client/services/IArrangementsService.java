package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements.IArrangement;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

/** Stand-in for the data warehouse's arrangements and arrangement types (types are ensured by name). */
public interface IArrangementsService<J extends IArrangementsService<J>> {
    Uni<?> createArrangementType(Mutiny.Session session, Enum<?> name, ISystems<?, ?> system, UUID... identityToken);

    /** The arrangement; fails with jakarta.persistence.NoResultException when there is none. */
    Uni<IArrangement<?, ?>> find(Mutiny.Session session, UUID id);

    /** The arrangement; throws jakarta.persistence.NoResultException when there is none. */
    IArrangement<?, ?> find(String id);
}
