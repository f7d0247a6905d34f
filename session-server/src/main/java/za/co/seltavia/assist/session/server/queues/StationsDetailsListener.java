/*
 * Publishes details of the session's enabled stations, sorted by station number, to the web client
 * queue under the StationsDetailsListWebUpdates listener name. The farm and packing shed are
 * fetched but their results are not used. Any exception from them or from the session lookup
 * leaves consume before anything is sent. A failure while building or publishing the list sends a
 * failure toast instead.
 */
package za.co.seltavia.assist.session.server.queues;

import com.guicedee.rabbit.QueueDefinition;
import com.guicedee.rabbit.QueuePublisher;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import za.co.seltavia.assist.session.server.TypeMappings;
import za.co.seltavia.assist.session.server.implementations.DefaultSessionsListener;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.web.dto.StationDetailsDTO;

@QueueDefinition("StationsDetailsListener")
public class StationsDetailsListener
		extends DefaultSessionsListener
{

	@Inject
	@Named("DataToWebClient")
	private QueuePublisher dataToWebClientPublisher;

	@Inject
	@Named("ToastsUpdate")
	private QueuePublisher toastsUpdatePublisher;

	public StationsDetailsListener()
	{
	}

	@Override
	public void consume(UWEServerMessage message) throws Exception
	{
		@SuppressWarnings("rawtypes")
		Farm<?> farm = farmService.getFarm(message.getFarmId(), system, new UUID[]{identityToken});
		farm.getPackingShed(message.getPackshedId());

		@SuppressWarnings("unchecked")
		PackingSession<?> packingSession = packingSessionService.getSession(message.getPackingSessionId());

		try
		{
			message.setSuccess(true);
			// Replacing the data map drops anything the request carried. socketId is kept only
			// when the reply targets one client.
			message.setData(new HashMap<>());
			if (!message.isSendToGroup())
			{
				message.getData()
				       .put("socketId", message.getSocketId());
			}
			message.getData()
			       .put("listener-name", "StationsDetailsListWebUpdates");

			List<StationDetailsDTO> listDTOS = TypeMappings.INSTANCE.toStationDetailDTOs(packingSession.getStationsEnabled());
			// The list is sorted in place, so the mapper's list must be mutable. If it is not, the
			// exception becomes the failure toast below.
			listDTOS.sort(Comparator.comparing(StationDetailsDTO::getStationNumber));
			message.getData()
			       .put("data", listDTOS);
			dataToWebClientPublisher.publish(writeValueAsString(message));
		}
		catch (Exception e)
		{
			// On failure the list is replaced by a toast holding the exception message, or the
			// exception itself when it has none.
			message.setData(Map.of("success", "false", "header", "Station Details List Send Failed", "body", Objects.toString(e.getMessage(), e.toString())));
			toastsUpdatePublisher.publish(writeValueAsString(message));
		}

	}

}
