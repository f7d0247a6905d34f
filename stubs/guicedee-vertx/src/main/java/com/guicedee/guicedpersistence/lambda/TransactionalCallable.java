package com.guicedee.guicedpersistence.lambda;

import java.util.concurrent.Callable;

/**
 * Stand-in: runs its work as one unit; a failure is rethrown. The data-warehouse stand-in keeps its records in
 * memory, so there is no JTA transaction to open: the work runs as it is.
 */
@FunctionalInterface
public interface TransactionalCallable<T> extends Callable<T> {
    static <T> TransactionalCallable<T> of(Callable<T> work) {
        return work::call;
    }
}
