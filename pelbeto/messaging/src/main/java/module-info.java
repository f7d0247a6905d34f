module za.co.pelbeto.messaging {
    requires transitive za.co.pelbeto.constants;
    requires transitive com.guicedee.activitymaster.cerialmaster.client;
    requires static lombok;
}
