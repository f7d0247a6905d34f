/*
 * Ends a packing session. It loads the farm, its packing shed and the session, sends a toast to
 * the client, asks the session service to end the session, and then publishes a
 * FinalizeSessionAction on the SessionUpdate queue. One message object is marked successful, given
 * the toast fields and then passed to the action, so it still holds those fields when the action
 * is built.
 */
package za.co.seltavia.assist.session.server.queues;

import com.guicedee.rabbit.QueueDefinition;
import com.guicedee.rabbit.QueuePublisher;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;

import za.co.seltavia.assist.session.server.implementations.DefaultSessionsListener;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.constants.actions.PackingSessionIdentifiableAction;
import za.co.pelbeto.constants.actions.SessionAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;

@QueueDefinition("FinalizeSession")
public class FinalizeSessionListener extends DefaultSessionsListener
{
    /**
     * Queue that carries the success flag and the header and body text the client shows.
     */
    @Inject
    @Named("ToastsUpdate")
    private QueuePublisher toastsUpdatePublisher;
    @Inject
    @Named("SessionUpdate")
    private QueuePublisher sessionUpdatePublisher;

    public FinalizeSessionListener()
    {
    }

    @Override
    public void consume(UWEServerMessage message) throws Exception
    {
        Farm<?> farm = farmService.getFarm(message.getFarmId(),system,new UUID[]{identityToken});
        PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
        PackingSession<?> packingSession = packingSessionService.getSession(message.getPackingSessionId());

        // The toast is published before endSession runs, so the client sees it even if ending the
        // session throws; in that case the exception leaves consume and no FinalizeSessionAction
        // is sent.
        message.setSuccess(true);
        message.getData().putAll(Map.of("success", "true",
                "header", "Starting Session ",
                "body", "Ending the session Line and saving farm state "));
        toastsUpdatePublisher.publish(writeValueAsString(message));

        // The end time is the server's local time formatted with ISO_DATE_TIME; a LocalDateTime
        // has no zone, so the string carries no offset.
        packingSessionService.endSession(farm.getName(), farm, packingShed.getName(), packingSession.getName(), packingSession.getId(), packingSession, LocalDateTime.now()
                .format(DateTimeFormatter.ISO_DATE_TIME), system,new UUID[]{identityToken});

        PackingSessionIdentifiableAction<?> sia = new PackingSessionIdentifiableAction(message);
        sia.setSessionAction(SessionAction.FinalizeSessionAction);
        sessionUpdatePublisher.publish(writeValueAsString(sia));
    }
}
