package com.guicedee.activitymaster.fsdm.client.services.systems;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the data warehouse's update marker: updates run at start in ascending {@link #sortOrder()};
 * {@link #taskCount()} is the number of steps it reports. The in-memory store is fresh at each start, so every
 * update runs once per start and {@link #force()} changes nothing.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SortedUpdate {
    int sortOrder();

    int taskCount() default 1;

    boolean force() default false;
}
