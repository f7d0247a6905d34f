module za.co.pelbeto.server {
    requires transitive za.co.pelbeto.client;
    requires transitive za.co.pelbeto.web.dto;
    requires transitive za.co.pelbeto.messaging;
    requires transitive com.guicedee.activitymaster.fsdm;
    requires static lombok;
}
