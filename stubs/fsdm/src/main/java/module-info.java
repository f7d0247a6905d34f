/** Stand-in for the data warehouse's database layer and services: records kept in memory. */
module com.guicedee.activitymaster.fsdm {
    requires transitive com.guicedee.activitymaster.fsdm.client;
    requires static lombok;

    exports com.guicedee.activitymaster.fsdm.db.abstraction.builders;
    exports com.guicedee.activitymaster.fsdm.services;
    opens com.guicedee.activitymaster.fsdm.services to com.google.guice;

    provides com.google.inject.Module with com.guicedee.activitymaster.fsdm.services.FsdmModule;
    provides com.guicedee.guicedinjection.interfaces.IGuicePostStartup with com.guicedee.activitymaster.fsdm.services.FsdmStartup;
}
