package com.guicedee.client;

import com.google.inject.Key;
import com.guicedee.guicedinjection.GuiceContext;

/**
 * Stand-in for the framework's static access to the injector. Each call answers what Guice answers: a new instance
 * per call for unscoped classes, with its fields injected.
 */
public interface IGuiceContext {
    static <T> T get(Class<T> type) {
        return GuiceContext.instance().getInjector().getInstance(type);
    }

    static <T> T get(Key<T> key) {
        return GuiceContext.instance().getInjector().getInstance(key);
    }
}
