package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems;

/** Stand-in for the data warehouse's system handle; callers only pass it on. */
public interface ISystems<J, E> {
}
