/*
 * Answers a request for a packing session's lines by publishing them, sorted by name, to the web
 * client queue. The session comes from the inherited session service. If that service finds no
 * session for the message's id, the system packing session is used instead.
 */
package za.co.seltavia.assist.session.server.queues;

import com.guicedee.client.IGuiceContext;
import com.guicedee.rabbit.QueueDefinition;
import com.guicedee.rabbit.QueuePublisher;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

import za.co.seltavia.assist.session.server.TypeMappings;
import za.co.seltavia.assist.session.server.implementations.DefaultSessionsListener;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.actions.UWEWebSocketGroups;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.web.dto.session.PackingSessionLineDTO;

@QueueDefinition("SessionLinesListDataFetch")
public class SessionLinesListListener
		extends DefaultSessionsListener
{

	@Inject
	@Named("DataToWebClient")
	private QueuePublisher dataToWebClientPublisher;

	public SessionLinesListListener()
	{
		//Empty
	}

	@Override
	public void consume(UWEServerMessage message) throws Exception
	{
		@SuppressWarnings({"rawtypes", "unchecked"})
		PackingSession<?> packingSession = packingSessionService.getSession(message.getPackingSessionId());
		// If the fallback also returns null, getLineMap below throws and nothing is published.
		if (packingSession == null)
		{
			packingSession = IGuiceContext.get(IPackingSessionService.class).getSession(getSystemPackingSessionId());
		}

		message.setSuccess(true);
		message.getData()
		       .put("socketId", message.getSocketId());
		message.getData()
		       .put("listener-name", UWEWebSocketGroups.SessionLinesListWebUpdates);
		// The reply goes to the group, but the requesting socket id is still included in the data.
		message.setSendToGroup(true);

		// The line DTOs arrive as a set, so they are ordered by name here. toList returns an
		// unmodifiable list.
		Set<PackingSessionLineDTO> listDTOS = TypeMappings.INSTANCE.toLineDTO(packingSession.getLineMap()
		                                                                                     .values());
		List<PackingSessionLineDTO> list = listDTOS.stream()
		                                           .sorted(Comparator.comparing(PackingSessionLineDTO::getName))
		                                           .toList();

		message.getData()
		       .put("data", list);
		// The whole message is serialized and published: its original fields plus the success flag
		// and the data entries added above.
		dataToWebClientPublisher.publish(writeValueAsString(message));

	}
}
