package com.guicedee.activitymaster.fsdm.db.abstraction.builders;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;

/** Stand-in for the data warehouse's query builder; only its date conversion is used. */
public class QueryBuilderSCD {
    /** The date and time as written, without its offset; null gives null. */
    public static LocalDateTime convertToLocalDateTime(OffsetDateTime offsetDateTime) {
        return offsetDateTime == null ? null : offsetDateTime.toLocalDateTime();
    }
}
