/**
 * Exports the shared constants, actions and enumerations, and opens the latter two to Jackson for
 * reflective JSON binding.
 */
module za.co.pelbeto.constants {
    requires transitive com.guicedee.vertx;
    requires static lombok;

    exports za.co.pelbeto.constants;
    exports za.co.pelbeto.constants.actions;
    exports za.co.pelbeto.constants.enumerations;

    opens za.co.pelbeto.constants.actions to com.fasterxml.jackson.databind;
    opens za.co.pelbeto.constants.enumerations to com.fasterxml.jackson.databind;
}
