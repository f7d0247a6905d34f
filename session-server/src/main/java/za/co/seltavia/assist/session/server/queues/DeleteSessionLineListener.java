/*
 * Turns a delete-line request into a RemoveLineFromSessionAction and publishes it on the
 * SessionUpdate queue, after copying the line id from the sessionLineId key into the lineId key.
 */
package za.co.seltavia.assist.session.server.queues;

import com.guicedee.rabbit.QueueDefinition;
import com.guicedee.rabbit.QueuePublisher;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import za.co.seltavia.assist.session.server.implementations.DefaultSessionsListener;
import za.co.pelbeto.constants.actions.PackingSessionIdentifiableAction;
import za.co.pelbeto.constants.actions.SessionAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;

@QueueDefinition("DeleteLineListener")
public class DeleteSessionLineListener extends DefaultSessionsListener {
    @Inject
    @Named("SessionUpdate")
    private QueuePublisher sessionUpdatePublisher;

    public DeleteSessionLineListener() {
    }

    @Override
    public void consume(UWEServerMessage message) throws Exception {
        // If sessionLineId is missing, get returns null and toString throws a
        // NullPointerException, so consume exits and nothing is published.
        String lineIdString = message.getData().get("sessionLineId")
                .toString();
        // This runs before the action is built, so the message already holds lineId when it is
        // passed to the constructor.
        message.getData().put("lineId",lineIdString);
        PackingSessionIdentifiableAction<?> sia = new PackingSessionIdentifiableAction(message);
        sia.setSessionAction(SessionAction.RemoveLineFromSessionAction);
        sessionUpdatePublisher.publish(writeValueAsString(sia));
    }
}
