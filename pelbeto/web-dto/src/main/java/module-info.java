/**
 * Exports the three DTO packages and opens them to Jackson for reflection; Lombok is needed only
 * at compile time and the constants module passes on transitively.
 */
module za.co.pelbeto.web.dto {
    requires transitive za.co.pelbeto.constants;
    requires static lombok;

    exports za.co.pelbeto.web.dto;
    exports za.co.pelbeto.web.dto.session;
    exports za.co.pelbeto.web.dto.reports;

    opens za.co.pelbeto.web.dto to com.fasterxml.jackson.databind;
    opens za.co.pelbeto.web.dto.session to com.fasterxml.jackson.databind;
    opens za.co.pelbeto.web.dto.reports to com.fasterxml.jackson.databind;
}
