/*
 * Zeros one grader station's running index totals, running index counts and lockout count within a
 * packing session, then writes the session back to the cache. The "ResetStationRunningValues"
 * event handler stores the message on the action and opens its own transaction. perform opens a
 * separate fire-and-forget transaction, and performReactive works on the caller's session. All
 * three use processResetStationRunningValues, which first resolves the station number from the
 * message and fails early if it can't. The zeroed arrays are also passed to the inherited
 * per-station setters before the cache update.
 */
package za.co.seltavia.assist.session.server.actions;

import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.assist.session.server.DefaultSessionAction;
import za.co.seltavia.assist.session.server.SessionActionable;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.SessionAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.services.IPackingSessionService;

@SessionActionable(SessionAction.ResetStationRunningValues)
public class StationResetRunningValues extends DefaultSessionAction<StationResetRunningValues> implements IUWESystem
{
    private static final Logger log = LogManager.getLogger(StationResetRunningValues.class);

    // Define vertx event handler method
    @VertxEventDefinition("ResetStationRunningValues")
    public Uni<String> handleResetStationRunningValues(Message<UWEServerMessage> message) {
        log.trace("\ud83d\udd14 Reset station running values event received");
        
        // Stores the message on the action before the transaction starts, although processing
        // below reads message.body() directly.
        setServerMessage(message.body());
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        return sessionFactory.withTransaction(session ->
                processResetStationRunningValues(session, message.body())
        )
        .onItem().transform(result -> "success")
        .onItem().invoke(() -> log.trace("\u2705 Successfully processed station running values reset"))
        .onFailure().invoke(error -> log.error("\u274c Failed to process station running values reset", error));
    }

    @Override
    public void perform(Mutiny.Session session) throws Exception {
        log.trace("\ud83d\udd14 Processing station running values reset via perform method");
        
        UWEServerMessage serverMessage = getServerMessage();
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        
        sessionFactory.withTransaction(transactionSession -> 
            processResetStationRunningValues(transactionSession, serverMessage)
        )
        .subscribe()
        .with(
            result -> log.trace("\u2705 Successfully processed station running values reset via perform"),
            error -> log.error("\u274c Failed to process station running values reset via perform", error)
        );
    }

    @Override
    public Uni<Void> performReactive(Mutiny.Session session){
        log.trace("\ud83d\udd01 performReactive: resetting station running values reactively");
        UWEServerMessage serverMessage = ensureServerMessage(null);
        // Uses the caller's session, so the cache update commits or rolls back with the caller's
        // transaction.
        return processResetStationRunningValues(session, serverMessage);
    }

    private Uni<Void> processResetStationRunningValues(Mutiny.Session session, UWEServerMessage message) {
        log.trace("\ud83d\udccb Processing station running values reset with session: {}", session.hashCode());
        
        IPackingSessionService<?> packingSessionService = IGuiceContext.get(IPackingSessionService.class);
        
        Integer stationNumber = extractStationNumber(message);
        // This check comes before any enterprise or system lookup, so a message without a usable
        // station key does no database work. The method returns a failed Uni rather than throwing.
        if (stationNumber == null) {
            log.error("\u274c Unable to get station to reset values");
            return Uni.createFrom().failure(new IllegalStateException("Unable to get station to reset values"));
        }
        
        IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .chain(identityToken -> packingSessionService.getSession(session, message.getPackingSessionId())
                                        .chain(packingSession -> {
                                            // The station is looked up in the loaded packing
                                            // session by the number extracted earlier.
                                            Station<?> station = packingSession.getStation(stationNumber);
                                            if (station == null) {
                                                log.error("\u274c Station not found for number: {}", stationNumber);
                                                return Uni.createFrom().failure(new IllegalStateException("Cannot find station with number: " + stationNumber));
                                            }
                                            
                                            // Fresh six-element arrays replace the station's
                                            // existing ones, so every slot starts again from zero.
                                            station.setGraderIndexRunningTotals(new Double[]{0D, 0D, 0D, 0D, 0D, 0D});
                                            station.setGraderIndexRunningCounts(new Integer[]{0, 0, 0, 0, 0, 0});
                                            station.setRunningLockoutCount(0);
                                            
                                            // The inherited setters get the same array instances
                                            // that were just assigned to the station, not copies.
                                            setStationIndexRunningCounts(stationNumber, station.getGraderIndexRunningCounts());
                                            setStationIndexRunningTotals(stationNumber, station.getGraderIndexRunningTotals());
                                            setStationRunningLockouts(stationNumber, station.getRunningLockout());
                                            
                                            log.info("\u2705 Reset running values for station: {}", stationNumber);
                                            // Writes the whole packing session back under its own
                                            // ID, using the system and token resolved above. The
                                            // cached item is discarded, leaving a void result.
                                            return packingSessionService.updateCache(session, packingSession.getId(), packingSession, system, identityToken)
                                                    .replaceWithVoid();
                                        }))));
    }

    /**
     * Prefers "stationNumber" when both keys are present. "graderNumber" is shifted down by one,
     * so stationNumber "3" gives 3 while graderNumber "3" gives 2. With neither key the result is
     * null. A non-numeric value makes Integer.valueOf throw NumberFormatException.
     */
    private Integer extractStationNumber(UWEServerMessage message) {
        if (message.getData().containsKey("stationNumber")) {
            return Integer.valueOf(message.getData().get("stationNumber").toString());
        } else if (message.getData().containsKey("graderNumber")) {
            return Integer.valueOf(message.getData().get("graderNumber").toString()) - 1;
        }
        return null;
    }
}
