module za.co.pelbeto.client {
    requires transitive za.co.pelbeto.config;
    requires transitive za.co.pelbeto.web.dto;
    requires transitive com.guicedee.activitymaster.fsdm.client;
    requires static lombok;
}
