/*
 * Starts a packing session. It runs the farm, packing shed and session lookups, sends a toast
 * saying members are being allocated to stations, then publishes a StartSessionAction built from
 * the same message to the session update queue.
 */
package za.co.seltavia.assist.session.server.queues;

import com.guicedee.rabbit.QueueDefinition;
import com.guicedee.rabbit.QueuePublisher;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Map;
import java.util.UUID;

import lombok.extern.java.Log;

import za.co.seltavia.assist.session.server.implementations.DefaultSessionsListener;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.constants.actions.PackingSessionIdentifiableAction;
import za.co.pelbeto.constants.actions.SessionAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;

@Log
@QueueDefinition("StartSession")
public class StartSessionListener
		extends DefaultSessionsListener
{

	@Inject
	@Named("ToastsUpdate")
	private QueuePublisher toastsUpdatePublisher;

	@Inject
	@Named("SessionUpdate")
	private QueuePublisher sessionUpdatePublisher;

	@Override
	public void consume(UWEServerMessage message) throws Exception
	{
		@SuppressWarnings("rawtypes")
		Farm<?> farm = farmService.getFarm(message.getFarmId(), system, new UUID[]{identityToken});
		// The results of this call and of the session lookup are not used. An exception from
		// either ends handling before anything is published.
		farm.getPackingShed(message.getPackshedId());

		packingSessionService.getSession(message.getPackingSessionId());

		message.setSuccess(true);
		message.getData()
		       .putAll(Map.of(
				       "success", "true",
				       "header", "Starting Session ",
				       "body", "Starting Session - Please wait while unallocated members are allocated to the stations"
		                     ));
		// The toast goes out first. The action below is built from the message after its data
		// already holds the toast fields.
		toastsUpdatePublisher.publish(writeValueAsString(message));

		PackingSessionIdentifiableAction<?> sia = new PackingSessionIdentifiableAction<>(message);
		sia.setSessionAction(SessionAction.StartSessionAction);
		sessionUpdatePublisher.publish(writeValueAsString(sia));
	}
}
