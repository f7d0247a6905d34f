/*
 * Removes one line from a packing session and writes the session back to the cache. Requests
 * arrive on the "RemoveSessionLine" event bus address, inside a new transaction, or through
 * performReactive on a session the caller already has. The code resolves the enterprise, the
 * "GraderSystem" system and token, the farm and the session; a missing farm or session fails the
 * Uni. It then reads the line id from the message data. After the line is removed, two farm
 * metadata events are published if no lines remain. The cache is then updated, and afterwards each
 * of the line's station records and its arrangement are looked up on the same session.
 */
package za.co.seltavia.assist.session.server.actions;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IArrangementsService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import jakarta.persistence.NoResultException;

import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.assist.session.server.DefaultSessionAction;
import za.co.seltavia.assist.session.server.SessionActionable;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.FarmAction;
import za.co.pelbeto.constants.actions.FarmIdentifiableAction;
import za.co.pelbeto.constants.actions.SessionAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.web.dto.session.PackingSessionLineDTO;

@SessionActionable(SessionAction.RemoveLineFromSessionAction)
public class RemoveSessionLineAction extends DefaultSessionAction<RemoveSessionLineAction> implements IUWESystem
{
    private static final Logger log = LogManager.getLogger(RemoveSessionLineAction.class);
    
    /**
     * This publisher is used only when the last line of a session is removed, to send the two
     * session metadata events.
     */
    @Inject
    @Named("FarmUpdate")
    private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;

    /**
     * Used only after the cache update, to look up the arrangement whose id is the removed line's
     * id.
     */
    @Inject
    private IArrangementsService<?> arrangementsService;
    
    /**
     * Wraps the removal in its own transaction and replies "success" once it commits. The failure
     * callback only logs, so the event bus caller still receives the failure.
     */
    @VertxEventDefinition("RemoveSessionLine")
    public Uni<String> handleRemoveSessionLine(Message<UWEServerMessage> message)
    {
        log.info("🔔 Remove session line event received");
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        return sessionFactory.withTransaction(session ->
                        processRemoveSessionLine(session, message.body())
                )
                .onItem().transform(result -> "success")
                .onItem().invoke(() -> log.trace("✅ Successfully processed session line removal"))
                .onFailure().invoke(error -> log.error("❌ Failed to process session line removal", error));
    }

    /**
     * Shares the removal logic with the event handler but opens no transaction; it relies on the
     * caller's session.
     */
    @Override
    public Uni<Void> performReactive(Mutiny.Session session)
    {
        log.info("🔔 Processing session line removal via performReactive");
        UWEServerMessage serverMessage = ensureServerMessage(null);
        return processRemoveSessionLine(session, serverMessage)
                .onItem().invoke(() -> log.trace("✅ Successfully processed session line removal via performReactive"))
                .onFailure().invoke(err -> log.error("❌ Failed to process session line removal via performReactive", err));
    }
    
    /**
     * Both entry points run this method. It resolves the farm and session context, works out which
     * line to remove, then either refreshes the cache when the line is absent or hands off to
     * processLineRemoval.
     */
    private Uni<Void> processRemoveSessionLine(Mutiny.Session session, UWEServerMessage message)
    {
        // The session's hash code is logged so that log lines from one reactive session can be
        // grouped together.
        log.debug("📋 Processing session line removal with session: {}", session.hashCode());
        IPackingSessionService<?> packingSessionService = IGuiceContext.get(IPackingSessionService.class);
        IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);
        IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);
        
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.<IEnterprise<?, ?>>getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService.<IEnterprise<?, ?>>getISystemToken(session, "GraderSystem", enterprise)
                                .chain(identityToken -> farmService.getFarm(session, message.getFarmId(),
                                                system, identityToken)
                                        .chain(farm -> {
                                            // A missing farm fails the Uni with
                                            // IllegalStateException instead of completing
                                            // silently, so both entry points log it as a failure.
                                            if (farm == null) {
                                                log.error("❌ Farm not found for ID: {}", message.getFarmId());
                                                return Uni.createFrom().failure(new IllegalStateException("Cannot find farm. ID: " + message.getFarmId()));
                                            }
                                            
                                                PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                                                if (packingShed == null) {
                                                    log.debug("ℹ️ PackingShed not found, using system packing shed");
                                                    packingShed = farm.getSystemPackingShed();
                                                }
                                            
                                            return packingSessionService.getSession(session, message.getPackingSessionId())
                                                    .chain(packingSession -> {
                                                        // A missing session is treated the same way as a
                                                        // missing farm: a failed Uni with
                                                        // IllegalStateException.
                                                        if (packingSession == null) {
                                                            log.error("❌ Packing session not found for ID: {}", message.getPackingSessionId());
                                                            return Uni.createFrom().failure(new IllegalStateException("Cannot find packing session. ID: " + message.getPackingSessionId()));
                                                        }
                                                        
                                                        // The line id is the "sessionLine" PackingSessionLineDTO's
                                                        // id (an object or its JSON map), else the "lineId" text
                                                        // DeleteLineListener sends. A missing or bad id throws inside
                                                        // the chain and fails the Uni.
                                                        PackingSessionLineDTO lineDto = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).convertValue(message.getData().get("sessionLine"), PackingSessionLineDTO.class);
                                                        String lineId = lineDto != null ? lineDto.getId() : (String) message.getData().get("lineId");
                                                            SessionLine line = packingSession.getLine(UUID.fromString(lineId));
                                                            
                                                            // An id with no matching line in the session is not
                                                            // an error. The session is still written back to the
                                                            // cache and the Uni completes normally, so the
                                                            // caller sees success.
                                                            if (line == null) {
                                                            log.warn("⚠️ Session line not found; refreshing cache via updateCache");
                                                            return packingSessionService.updateCache(
                                                                    session,
                                                                    packingSession.getId(),
                                                                    packingSession,
                                                                    system,
                                                                    identityToken
                                                            ).replaceWithVoid();
                                                        }
                                                        
                                                            return processLineRemoval(session, message, packingSession, line, 
                                                                packingSessionService, system, identityToken);
                                                    });
                                        })
                                )
                        )
                )
                .onFailure().invoke(error -> log.error("❌ Error processing session line removal", error));
    }
    
    /**
     * The order matters. The line is removed first, so the emptiness check sees the session
     * without it. The cache is then updated, and the line's station and arrangement lookups run
     * only after the cache write succeeds. If updateCache fails, those lookups never run.
     */
    private Uni<Void> processLineRemoval(Mutiny.Session session, UWEServerMessage message,
                                        PackingSession<?> packingSession, SessionLine line,
                                        IPackingSessionService<?> packingSessionService, ISystems<?, ?> system, UUID... identityToken)
    {
        log.debug("🗑️ Removing line: {} from session: {}", line.getName(), packingSession.getId());
        // Remove the session line from the packing session domain
            packingSession.removeLine(line);
            
            // Handle session metadata updates if no lines remain
            if (packingSession.getLineMap().isEmpty()) {
            log.debug("📊 Session has no lines, updating metadata");
                // One action object is built from the message and published twice, with its farm
                // action changed between the two calls.
                FarmIdentifiableAction<?> fia = new FarmIdentifiableAction<>(message);
                fia.setFarmAction(FarmAction.SessionMetaDataDoneLines);
                // Both flags go into the same message data map. By the second publish the map
                // holds doneLines "true" and doneGroups "false".
                message.getData().put("doneLines", "true");
                farmUpdatePublisher.publish(fia);
                
                fia.setFarmAction(FarmAction.SessionMetaDataDoneGroups);
                message.getData().put("doneGroups", "false");
                farmUpdatePublisher.publish(fia);
            }
            
            // Update the cache using the session
            return packingSessionService.updateCache(session, packingSession.getId(), packingSession, system, identityToken)
                    .chain(() -> {
                        // After updating cache, expire the line and station database objects using the provided session
                        return expireLineObjects(session, line);
                    });
    }
    
    /**
     * The stations are read from the line object that was just removed. Each station's record and
     * then the line's arrangement are fetched on the given session. A NoResultException becomes a
     * null item that is ignored. Any other failure fails the Uni.
     */
    private Uni<Void> expireLineObjects(Mutiny.Session session, SessionLine line)
    {
        log.debug("🔄 Expiring line and station database objects");
        
        return Uni.createFrom().voidItem()
                // Expire all station objects
                .chain(() -> {
                    // The chain starts with an already completed Uni, so a line with no stations
                    // goes straight to the arrangement lookup.
                    Uni<Void> stationChain = Uni.createFrom().voidItem();
                    for (Station<?> station : line.getStations()) {
                        // Each station lookup is chained after the previous one instead of being
                        // combined, so only one operation at a time uses the Hibernate Reactive
                        // session. A reactive session must not be used by concurrent operations.
                        stationChain = stationChain.chain(() -> 
                            station.getDb(session)
                                .onFailure(NoResultException.class)
                                .recoverWithItem(() -> null)
                                .chain(db -> Uni.createFrom().voidItem())
                        );
                    }
                    // The returned chain finishes only after the last station lookup, and the
                    // arrangement lookup is chained after it.
                    return stationChain;
                })
                // Expire the main arrangement
                .chain(() -> arrangementsService.find(session, line.getId())
                        .onFailure(NoResultException.class)
                        .recoverWithItem(() -> null)
                        .chain(db -> Uni.createFrom().voidItem()));
    }
}
