/*
 * Publishes the graders a packing shed can still offer for a session: enabled graders not yet used
 * by any station on any of the session's lines, ordered by grader number. The farm, shed and
 * session are fetched for the message's ids. The result goes to the web client queue under the
 * StationsAvailableSelectListWebUpdates listener name. If building or publishing that reply
 * throws, a failure toast is sent instead; errors in the lookups before it propagate out of
 * consume.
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
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.actions.UWEWebSocketGroups;
import za.co.pelbeto.web.dto.StationSelectDTO;

@QueueDefinition("StationsAvailableListener")
public class StationsAvailableListener
		extends DefaultSessionsListener
{

	@Inject
	@Named("DataToWebClient")
	private QueuePublisher dataToWebClientPublisher;

	@Inject
	@Named("ToastsUpdate")
	private QueuePublisher toastsUpdatePublisher;

	public StationsAvailableListener()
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
		// The session is given the farm before its stations are asked for their graders below.
		packingSession.setFarm(farm);

		// The graders are copied into an ArrayList so disabled and in-use ones can be removed. For
		// example, graders 1 to 4 with 3 disabled and 2 on a station leave [1, 4].
		List<Grader> graders = new ArrayList<>(packingShed.getAllGraders());
		graders.removeIf(grader -> !grader.isEnabled());
		graders.sort(Comparator.comparing(Grader::getGraderNumber));

		packingSession.getLineMap()
		              .forEach((lineId, line) -> line.getStationsMap()
		                                            .forEach((stationId, station) -> {
			                                            @SuppressWarnings("unchecked") Grader grader = station.getGrader(packingShed);
			                                            // remove takes out the first grader equal to the
			                                            // station's grader, so this relies on Grader
			                                            // equality. A grader that is not in the list is
			                                            // ignored.
			                                            graders.remove(grader);
		                                            }));

		try
		{
			message.setSuccess(true);
			// A fresh data map drops any entries the incoming message carried. socketId is added
			// only when the reply goes to one client, not to a group.
			message.setData(new HashMap<>());
			if (!message.isSendToGroup())
			{
				message.getData()
				       .put("socketId", message.getSocketId());
			}
			message.getData()
			       .put("listener-name", UWEWebSocketGroups.StationsAvailableSelectListWebUpdates.toString());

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
