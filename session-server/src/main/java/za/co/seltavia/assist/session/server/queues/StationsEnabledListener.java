/*
 * Publishes the graders attached to a session's enabled stations, ordered by grader number, to the
 * web client queue under the StationsEnabledListWebUpdates listener name. Each grader is looked up
 * through its station in the message's packing shed and is given the station's id, so every listed
 * grader carries its station's id. Lookup errors propagate out of consume. A failure while
 * building or publishing the list sends a failure toast instead.
 */
package za.co.seltavia.assist.session.server.queues;

import com.guicedee.rabbit.QueueDefinition;
import com.guicedee.rabbit.QueuePublisher;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import za.co.seltavia.assist.session.server.TypeMappings;
import za.co.seltavia.assist.session.server.implementations.DefaultSessionsListener;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.actions.UWEWebSocketGroups;
import za.co.pelbeto.web.dto.StationSelectDTO;

@QueueDefinition("StationsEnabledListener")
public class StationsEnabledListener
		extends DefaultSessionsListener
{

	@Inject
	@Named("DataToWebClient")
	private QueuePublisher dataToWebClientPublisher;

	@Inject
	@Named("ToastsUpdate")
	private QueuePublisher toastsUpdatePublisher;

	public StationsEnabledListener()
	{
	}

	@SuppressWarnings("unchecked")
	@Override
	public void consume(UWEServerMessage message) throws Exception
	{
		@SuppressWarnings("rawtypes")
		Farm<?> farm = farmService.getFarm(message.getFarmId(), system, new UUID[]{identityToken});
		PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());

		PackingSession<?> packingSession = packingSessionService.getSession(message.getPackingSessionId());

		List<Grader> graders = new ArrayList<>();
		for (Station<?> station : packingSession.getStationsEnabled())
		{
			// setId returns the grader, so the station id is set and the grader added in one step.
			// A station whose grader lookup returns null throws NullPointerException here, outside
			// the try.
			graders.add(station.getGrader(packingShed)
			                   .setId(station.getId()));
		}
		// For example, stations using graders 5, 2 and 7 give the order 2, 5, 7, whatever order
		// getStationsEnabled returns them in.
		graders.sort(Comparator.comparing(Grader::getGraderNumber));

		try
		{
			message.setSuccess(true);
			// A fresh data map drops the request's entries. socketId is added only when the reply
			// targets a single client rather than a group.
			message.setData(new HashMap<>());
			if (!message.isSendToGroup())
			{
				message.getData()
				       .put("socketId", message.getSocketId());
			}
			message.getData()
			       .put("listener-name", UWEWebSocketGroups.StationsEnabledListWebUpdates.toString());

			List<StationSelectDTO> listDTOS = TypeMappings.INSTANCE.toGradersSelectList(graders);
			message.getData()
			       .put("data", listDTOS);
			dataToWebClientPublisher.publish(writeValueAsString(message));
		}
		catch (Exception e)
		{
			// On failure the list is replaced by a toast holding the exception message, or the
			// exception itself when it has none.
			message.setData(Map.of("success", "false", "header", "Graders List Failed", "body", Objects.toString(e.getMessage(), e.toString())));
			toastsUpdatePublisher.publish(writeValueAsString(message));
		}

	}

}
