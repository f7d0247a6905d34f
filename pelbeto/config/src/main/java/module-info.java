/**
 * Exports the config package and passes both required modules on to its users.
 */
module za.co.pelbeto.config {
    requires transitive za.co.pelbeto.constants;
    requires transitive com.guicedee.activitymaster.fsdm.client;
    requires static lombok;

    exports za.co.pelbeto.config;
}
