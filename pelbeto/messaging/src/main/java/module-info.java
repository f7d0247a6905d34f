/**
 * Exports the grader message packages and passes the constants module and serial-link client on to
 * any module that requires this one.
 */
module za.co.pelbeto.messaging {
    requires transitive za.co.pelbeto.constants;
    requires transitive com.guicedee.activitymaster.cerialmaster.client;
    requires static lombok;

    exports za.co.pelbeto.messaging.client;
    exports za.co.pelbeto.messaging.client.graders;
    exports za.co.pelbeto.messaging.client.packinstructions;
    exports za.co.pelbeto.messaging.client.responses;

    // Opened so Jackson can bind their private fields reflectively.
    opens za.co.pelbeto.messaging.client to com.fasterxml.jackson.databind;
    opens za.co.pelbeto.messaging.client.graders to com.fasterxml.jackson.databind;
    opens za.co.pelbeto.messaging.client.packinstructions to com.fasterxml.jackson.databind;
    opens za.co.pelbeto.messaging.client.responses to com.fasterxml.jackson.databind;
}
