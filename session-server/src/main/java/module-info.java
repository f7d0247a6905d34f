/**
 * Declares what the session server module depends on and which of its packages the frameworks may
 * reach. Each package is exported only to the named Guice, GuicedEE Vert.x, MapStruct and Jackson
 * modules, and is opened to the same modules so they can use reflection on it. The module also
 * registers a Guice scan inclusion service implementation.
 */
@SuppressWarnings({"CheckForOutOfMemoryOnLargeArrayAllocation", "OverwrittenKey"})
module za.co.seltavia.assist.session.server {
    requires za.co.pelbeto.messaging;
    requires za.co.pelbeto.client;

    requires za.co.pelbeto.constants;
    requires za.co.pelbeto.web.dto;

    requires com.guicedee.vertx;

    requires org.mapstruct;
    requires za.co.pelbeto.server;
    requires com.guicedee.activitymaster.fsdm.client;
    requires com.guicedee.activitymaster.cerialmaster.client;
    requires com.guicedee.activitymaster.fsdm;

    requires za.co.pelbeto.config;
    requires org.jboss.logging;
    requires com.jwebmp.core.base.angular.client;


    // Lombok is needed only at compile time, so it is not required at run time.
    requires static lombok;

    requires org.apache.logging.log4j.core;

    exports za.co.seltavia.assist.session.server to com.google.guice, com.guicedee.vertx,org.mapstruct,com.fasterxml.jackson.databind;
    exports za.co.seltavia.assist.session.server.queues
            to com.google.guice, com.guicedee.vertx,org.mapstruct,com.fasterxml.jackson.databind;
    // The actions package is also exported to PelbeTo.test, so that module can use these action
    // types.
    exports za.co.seltavia.assist.session.server.actions to com.google.guice, com.guicedee.vertx,com.fasterxml.jackson.databind,org.mapstruct,PelbeTo.test;
    exports za.co.seltavia.assist.session.server.queues.graphs to com.fasterxml.jackson.databind, com.google.guice, org.mapstruct,com.guicedee.vertx;
    exports za.co.seltavia.assist.session.server.queues.graphs.datasets to com.fasterxml.jackson.databind, com.google.guice, org.mapstruct,com.guicedee.vertx;
    exports za.co.seltavia.assist.session.server.db to com.fasterxml.jackson.databind, com.google.guice, org.mapstruct,com.guicedee.vertx;


    // The implementations package is opened but not exported, so the named frameworks can reach it
    // only by reflection.
    opens za.co.seltavia.assist.session.server.implementations to com.google.guice, com.guicedee.vertx,org.mapstruct,com.fasterxml.jackson.databind;
    opens za.co.seltavia.assist.session.server to com.google.guice, com.guicedee.vertx,org.mapstruct,com.fasterxml.jackson.databind;
    opens za.co.seltavia.assist.session.server.queues to com.google.guice, com.guicedee.vertx,org.mapstruct,com.fasterxml.jackson.databind;
    opens za.co.seltavia.assist.session.server.actions to com.google.guice, com.guicedee.vertx,com.fasterxml.jackson.databind,org.mapstruct;
    opens za.co.seltavia.assist.session.server.queues.graphs to com.fasterxml.jackson.databind, com.google.guice, org.mapstruct,com.guicedee.vertx;
    opens za.co.seltavia.assist.session.server.queues.graphs.datasets to com.fasterxml.jackson.databind, com.google.guice, org.mapstruct,com.guicedee.vertx;
    opens za.co.seltavia.assist.session.server.db to com.fasterxml.jackson.databind, com.google.guice, org.mapstruct,com.guicedee.vertx;

    // Registered through the module system, so a ServiceLoader lookup on this interface finds the
    // inclusion class.
    provides com.guicedee.guicedinjection.interfaces.IGuiceScanModuleInclusions
            with za.co.seltavia.assist.session.server.implementations.SessionActionsPackagesScanInclude;
}
