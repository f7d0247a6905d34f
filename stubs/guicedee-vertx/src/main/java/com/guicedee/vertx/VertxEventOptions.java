package com.guicedee.vertx;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Stand-in: how a consumer runs (on a worker pool of a given size, taking at most batchMax messages at once). */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface VertxEventOptions {
    boolean worker() default false;

    String workerPool() default "";

    int workerPoolSize() default 20;

    int batchMax() default 0;
}
