/**
 * Exposes the services, record-field and scoping packages, re-exports its client, DTO, messaging
 * and warehouse dependencies, opens the service and implementation packages to Guice, and supplies
 * ServerServicesModule as a Guice module.
 */
module za.co.pelbeto.server {
    requires transitive za.co.pelbeto.client;
    requires transitive za.co.pelbeto.web.dto;
    requires transitive za.co.pelbeto.messaging;
    requires transitive com.guicedee.activitymaster.fsdm;
    requires static lombok;

    exports za.co.pelbeto.server.services;
    exports za.co.pelbeto.server.dbfields;
    exports za.co.pelbeto.server.scoping;

    opens za.co.pelbeto.server.services to com.google.guice;
    opens za.co.pelbeto.server.implementations to com.google.guice;

    provides com.google.inject.Module with za.co.pelbeto.server.implementations.ServerServicesModule;
}
