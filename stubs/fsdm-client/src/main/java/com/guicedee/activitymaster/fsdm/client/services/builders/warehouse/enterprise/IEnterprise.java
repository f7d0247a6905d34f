package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise;

/** Stand-in for the data warehouse's enterprise handle; callers only pass it on. */
public interface IEnterprise<J, Q> {
}
