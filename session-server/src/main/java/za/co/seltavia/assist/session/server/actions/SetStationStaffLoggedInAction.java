/*
 * Sets which staff are logged in at one station of the current packing session and stores the
 * result in the session cache. Staff numbers come from the "uuids" entry, the station from
 * "stationNumber", and the station is taken from the session itself.
 */
package za.co.seltavia.assist.session.server.actions;

import com.fasterxml.jackson.core.type.TypeReference;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;

import java.util.ArrayList;
import java.util.List;

import za.co.seltavia.assist.session.server.DefaultSessionAction;
import za.co.seltavia.assist.session.server.SessionActionable;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.constants.actions.SessionAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;

@SessionActionable(SessionAction.SetStationStaffLoggedInAction)
public class SetStationStaffLoggedInAction extends DefaultSessionAction<SetStationStaffLoggedInAction>
{
    @Override
    public void perform() throws Exception
    {
        UWEServerMessage message = getServerMessage();

        IPackingSessionService<?> packingSessionService = IGuiceContext.get(IPackingSessionService.class);
        IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);

        Farm<?> farm = farmService.getFarm(message.getFarmId(), system, identityToken);
        farm.getPackingShed(message.getPackshedId());
        PackingSession<?> packingSession = packingSessionService.getSession(message.getPackingSessionId());

        // staffNumbers holds integers parsed from the "uuids" entry's JSON text. A missing key gives
        // an empty list, which sets the station with no staff.
        List<Integer> staffNumbers = null;
        if(message.getData().containsKey("uuids")) {
            // The entry's text must be a JSON array of integers; for example "[12, 40]" yields the
            // numbers 12 and 40.
            staffNumbers = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).readValue(message.getData().get("uuids").toString(), new TypeReference<List<Integer>>(){});
        }
        else
        {
            System.out.println("No UUIDS for staff logged in action");
            staffNumbers = new ArrayList<>();
        }

        // "stationNumber" is required. A missing key throws on toString(), and non-numeric text
        // throws NumberFormatException; "3" gives station 3.
        int stationNumber= Integer.parseInt(message.getData().get("stationNumber").toString());
        Station<?> station = packingSession.getStation(stationNumber);
        // The logged-in staff are recorded against this session's id, replacing the station's list
        // with the parsed numbers.
        station.setStaffLoggedIn(packingSession.getId(), staffNumbers.toArray(new Integer[]{}));

        // The cache key is the message's session id, which is also the id the session was loaded
        // by.
        packingSessionService.updateCache(message.getPackingSessionId(), packingSession, system, identityToken);
    }
}
