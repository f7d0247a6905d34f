/**
 * Stand-in for the GuicedEE framework (DI, Vert.x event bus, RabbitMQ, persistence lambdas), whose 2.x artifacts
 * are not served. It holds only the members the session server calls and re-exports the libraries the session
 * server uses without requiring them itself.
 */
module com.guicedee.vertx {
    requires transitive com.google.guice;
    requires transitive io.vertx.core;
    requires transitive io.vertx.client.rabbitmq;
    requires transitive io.smallrye.mutiny;
    requires transitive hibernate.reactive.core;
    requires transitive jakarta.persistence;
    requires transitive io.github.classgraph;
    requires transitive com.fasterxml.jackson.databind;
    requires transitive com.fasterxml.jackson.datatype.jsr310;
    requires transitive jakarta.inject;
    requires transitive jakarta.validation;
    requires transitive jakarta.transaction;
    requires transitive com.google.common;
    requires transitive org.apache.commons.lang3;
    requires transitive org.apache.logging.log4j;
    requires transitive org.apache.logging.log4j.core;
    requires transitive java.logging;
    requires static lombok;

    exports com.guicedee.client;
    exports com.guicedee.client.utils;
    exports com.guicedee.client.implementations;
    exports com.guicedee.guicedinjection;
    exports com.guicedee.guicedinjection.interfaces;
    exports com.guicedee.guicedinjection.pairing;
    exports com.guicedee.vertx;
    exports com.guicedee.vertx.spi;
    exports com.guicedee.rabbit;
    exports com.guicedee.guicedpersistence.lambda;
    exports com.guicedee.services.jsonrepresentation;

    uses com.guicedee.guicedinjection.interfaces.IGuiceScanModuleInclusions;
    uses com.guicedee.guicedinjection.interfaces.IGuicePostStartup;
    uses com.google.inject.Module;
}
