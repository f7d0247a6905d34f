package com.guicedee.services.jsonrepresentation;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/**
 * Stand-in: static access to the program-wide ObjectMapper (the one bound under ObjectBinderKeys.DefaultObjectMapper).
 * Dates are written as ISO text and unknown properties are skipped.
 */
public interface IJsonRepresentation {
    static ObjectMapper getObjectMapper() {
        return Holder.MAPPER;
    }

    final class Holder {
        private static final ObjectMapper MAPPER = new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

        private Holder() {
        }
    }
}
