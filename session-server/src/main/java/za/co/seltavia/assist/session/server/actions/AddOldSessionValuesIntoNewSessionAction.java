/*
 * Carries a previous packing session into the current one when the message's data holds an
 * "oldSession" entry. The old session is read from that entry's JSON text, and its bonus structure
 * is copied onto the current session, renamed to the current session's name and cached. Then, for
 * each old line, a new line is built with a fresh id and the old name, plus the graders of its
 * stations in the current pack shed. Each such line is written into one shared message, which is
 * published to the CreateLineListener queue once per line.
 */
package za.co.seltavia.assist.session.server.actions;

import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import com.guicedee.rabbit.QueuePublisher;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.java.Log;

import za.co.seltavia.assist.session.server.DefaultSessionAction;
import za.co.seltavia.assist.session.server.SessionActionable;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.constants.actions.SessionAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;

@SessionActionable(SessionAction.AddOldSessionValuesIntoNewSessionAction)
@Log
public class AddOldSessionValuesIntoNewSessionAction extends DefaultSessionAction<AddOldSessionValuesIntoNewSessionAction>
{
    /**
     * Queue that receives one serialized message for each line copied from the old session.
     */
    @Inject@Named("CreateLineListener")
    private QueuePublisher createLineListenerPublisher;

    @Override
    public void perform() throws Exception
    {
        UWEServerMessage message = getServerMessage();

        IPackingSessionService<?> packingSessionService = IGuiceContext.get(IPackingSessionService.class);
        IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);

        Farm<?> farm = farmService.getFarm(message.getFarmId(),system,identityToken);
        farm.getPackingShed(message.getPackshedId());
        PackingSession<?> packingSession = packingSessionService.getSession(message.getPackingSessionId());
        // Graders for the copied lines are resolved against this shed, taken from the farm named
        // in the message.
        PackingShed<?> packShed = farm.getPackShed(message.getPackshedId());

        // Without an "oldSession" entry the lookups above are the only work done.
        if(message.getData().containsKey("oldSession"))
        {
            System.out.println("olddy");
            // The entry's toString() must give JSON text that maps onto PackingSession, because it
            // is parsed again here rather than used as it is.
            PackingSession<?> oldSession = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                    .readValue(message.getData().get("oldSession")
                                            .toString(),
                                    PackingSession.class);
            packingSession.setBonusStructure(oldSession.getBonusStructure());
            // The copied bonus structure takes the new session's name so that it no longer carries
            // the old one's.
            packingSession.getBonusStructure().setSessionName(packingSession.getName());
            // The bonus structure is cached before any line message is published.
            packingSessionService.updateCache(packingSession.getId(), packingSession, system, identityToken);

            // Recreate each line of the old session and request its creation on the new one
            for (SessionLine oldLine : oldSession.getLineMap().values())
            {
                List<Grader> graders = new ArrayList<>();
                SessionLine line = new SessionLine();
                line.setId(UUID.randomUUID());
                line.setName(oldLine.getName());
                for (Station<?> station : oldLine.getStations())
                {
                    // There is no null check here, so a station with no grader in this shed makes
                    // the setSelected call below throw.
                    Grader grader = station.getGrader(packShed);
                    grader.setSelected(true);
                    graders.add(grader);
                }
                // The same message object is reused for every line, so these keys are overwritten
                // on each pass. Keys from an earlier line that the current line's map lacks remain
                // in the data.
                message.getData()
                        .put("line", line);
                message.getData()
                        .put("lineId", line.getId());
                message.getData()
                        .put("selectedGraders", graders);
                // Flattens the new line's own properties into the top level of the data, next to
                // the "line" entry.
                message.getData()
                        .putAll(IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                                .convertValue(line, Map.class));

                // The message is serialized at publish time, so later changes to it in the loop do
                // not alter lines already sent.
                createLineListenerPublisher.publish(writeValueAsString(message));

            }
        }

    }

}
