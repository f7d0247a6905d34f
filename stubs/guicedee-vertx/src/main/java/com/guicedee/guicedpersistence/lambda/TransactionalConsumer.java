package com.guicedee.guicedpersistence.lambda;

import java.util.function.Consumer;

/**
 * Stand-in: runs each accept as one unit; a failure is rethrown. The data-warehouse stand-in keeps its records in
 * memory, so there is no JTA transaction to open: the work runs as it is.
 */
@FunctionalInterface
public interface TransactionalConsumer<T> extends Consumer<T> {
    static <T> TransactionalConsumer<T> of(Consumer<T> work) {
        return work::accept;
    }
}
