package com.guicedee.vertx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Stand-in: marks a method {@code Uni<?> m(Message<T>)} as the consumer of an event-bus address. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface VertxEventDefinition {
    String value();

    VertxEventOptions options() default @VertxEventOptions;
}
