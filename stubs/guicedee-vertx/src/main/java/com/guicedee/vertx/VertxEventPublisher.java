package com.guicedee.vertx;

/** Stand-in: publishes or sends a body to the address it is named for, at once. */
public interface VertxEventPublisher<T> {
    void publish(T body);

    void send(T body);
}
