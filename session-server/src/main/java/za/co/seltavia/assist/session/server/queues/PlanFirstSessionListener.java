/*
 * Starts planning a new session. It gives the message a new random UUID as its packing session id
 * and publishes a PlanNewSessionAction built from that message on the SessionUpdate queue.
 */
package za.co.seltavia.assist.session.server.queues;

import com.guicedee.rabbit.QueueDefinition;
import com.guicedee.rabbit.QueuePublisher;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.UUID;

import za.co.seltavia.assist.session.server.implementations.DefaultSessionsListener;
import za.co.pelbeto.constants.actions.PackingSessionIdentifiableAction;
import za.co.pelbeto.constants.actions.SessionAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;

@QueueDefinition("PlanFirstSession")
public class PlanFirstSessionListener extends DefaultSessionsListener {
    @Inject
    @Named("SessionUpdate")
    private QueuePublisher sessionUpdatePublisher;

    public PlanFirstSessionListener() {
    }

    @Override
    public void consume(UWEServerMessage message) throws Exception {
        // The id is generated here rather than read from the request, so each handled message
        // yields a distinct session id. It is set on the message before the action is built from
        // it.
        UUID newSessionId = UUID.randomUUID();
        message.setPackingSessionId(newSessionId);
        PackingSessionIdentifiableAction<?> sia = new PackingSessionIdentifiableAction(message);
        sia.setSessionAction(SessionAction.PlanNewSessionAction);
        sessionUpdatePublisher.publish(writeValueAsString(sia));
    }
}
