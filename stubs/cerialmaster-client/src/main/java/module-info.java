/** Stand-in for the graders' serial link (a device): it records and logs each frame it would send. */
module com.guicedee.activitymaster.cerialmaster.client {
    requires transitive com.guicedee.vertx;
    requires static lombok;

    exports com.guicedee.activitymaster.cerialmaster.client;
}
