package za.co.pelbeto.client.session;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.guicedee.services.jsonrepresentation.IJsonRepresentation;
import za.co.pelbeto.client.JsonBean;

import java.io.UncheckedIOException;

/**
 * A packing session: lines of stations packing for one shed over a day, with results at session, line and station
 * level. Its members live in {@link PackingSessionBase}, so raw users keep their types.
 */
@JsonBean
public class PackingSession<J extends PackingSession<J>> extends PackingSessionBase {
    /** A new session of this class read from the JSON. */
    @SuppressWarnings("unchecked")
    public J fromJson(String json) {
        try {
            return (J) IJsonRepresentation.getObjectMapper().readValue(json, getClass());
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
