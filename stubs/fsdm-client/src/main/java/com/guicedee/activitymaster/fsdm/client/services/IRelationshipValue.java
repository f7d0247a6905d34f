package com.guicedee.activitymaster.fsdm.client.services;

/** Stand-in for the data warehouse's classified link between two records (primary to secondary). */
public interface IRelationshipValue<P, S, V> {
    /** The linked record, e.g. the resource item of an arrangement link. */
    S getSecondary();
}
