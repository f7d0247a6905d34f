/** Stand-in for the data warehouse client: records kept in memory. */
module com.guicedee.activitymaster.fsdm.client {
    requires transitive com.guicedee.vertx;
    requires static lombok;

    exports com.guicedee.activitymaster.fsdm.client.services;
    exports com.guicedee.activitymaster.fsdm.client.services.administration;
    exports com.guicedee.activitymaster.fsdm.client.services.systems;
    exports com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements;
    exports com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise;
    exports com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem;
    exports com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems;
    exports com.guicedee.activitymaster.fsdm.client.memory;
}
