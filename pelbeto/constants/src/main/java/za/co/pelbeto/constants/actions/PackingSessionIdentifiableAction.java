package za.co.pelbeto.constants.actions;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;

import org.hibernate.reactive.mutiny.Mutiny;

/**
 * A request for work on a packing session: which {@link SessionAction}, the message that caused it, and when it
 * was raised. Sent as JSON to the "SessionUpdate" queue or as an object over the event bus; the session server
 * hands it to the classes registered for its action.
 * <p>
 * The legacy hooks do nothing here. {@link #perform(Mutiny.Session)} and {@link #performAfter(Mutiny.Session)}
 * call {@link #perform()} and {@link #performAfter()}, so an action that overrides only the plain forms is still
 * reached through the session-taking ones.
 */
@Getter
public class PackingSessionIdentifiableAction<J extends PackingSessionIdentifiableAction<J>> {
    private SessionAction sessionAction;
    private UUID id = UUID.randomUUID();
    private String datafile;
    private Map<String, String> properties = new HashMap<>();
    private LocalDateTime actionDateTime = LocalDateTime.now();
    private UWEServerMessage serverMessage;

    public PackingSessionIdentifiableAction() {
    }

    /**
     * @param serverMessage the message this action carries; it is kept, not copied
     */
    public PackingSessionIdentifiableAction(UWEServerMessage serverMessage) {
        this.serverMessage = serverMessage;
    }

    public void perform() throws Exception {
    }

    public void performAfter() throws Exception {
    }

    public void perform(Mutiny.Session session) throws Exception {
        perform();
    }

    public void performAfter(Mutiny.Session session) throws Exception {
        performAfter();
    }

    @SuppressWarnings("unchecked")
    public J setSessionAction(SessionAction sessionAction) {
        this.sessionAction = sessionAction;
        return (J) this;
    }

    @SuppressWarnings("unchecked")
    public J setId(UUID id) {
        this.id = id;
        return (J) this;
    }

    @SuppressWarnings("unchecked")
    public J setDatafile(String datafile) {
        this.datafile = datafile;
        return (J) this;
    }

    @SuppressWarnings("unchecked")
    public J setProperties(Map<String, String> properties) {
        this.properties = properties;
        return (J) this;
    }

    @SuppressWarnings("unchecked")
    public J setActionDateTime(LocalDateTime actionDateTime) {
        this.actionDateTime = actionDateTime;
        return (J) this;
    }

    @SuppressWarnings("unchecked")
    public J setServerMessage(UWEServerMessage serverMessage) {
        this.serverMessage = serverMessage;
        return (J) this;
    }
}
