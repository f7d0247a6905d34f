package com.guicedee.guicedinjection.interfaces;

import io.vertx.core.Future;

import java.util.List;

/** Stand-in: a hook run once the injector is built, in {@link #sortOrder()} order; its futures are awaited. */
public interface IGuicePostStartup<J extends IGuicePostStartup<J>> {
    List<Future<Boolean>> postLoad();

    default Integer sortOrder() {
        return 100;
    }
}
