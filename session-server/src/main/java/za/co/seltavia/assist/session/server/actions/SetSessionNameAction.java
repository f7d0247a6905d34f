/*
 * Renames a packing session inside a Hibernate Reactive transaction and broadcasts the change as a
 * farm update. The Vert.x "SetSessionName" handler, perform and performReactive all funnel into
 * processSetSessionName. The handler and perform each open their own transaction, while
 * performReactive runs on the session it is given. Processing resolves the enterprise and the
 * "GraderSystem" system and token, then loads the farm and the packing session. It sets the new
 * name, copies the refreshed report name into the message data, writes the session to the cache,
 * and only then publishes a FarmIdentifiableAction tagged SessionMetaSetSessionName.
 */
package za.co.seltavia.assist.session.server.actions;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.assist.session.server.DefaultSessionAction;
import za.co.seltavia.assist.session.server.SessionActionable;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.FarmAction;
import za.co.pelbeto.constants.actions.FarmIdentifiableAction;
import za.co.pelbeto.constants.actions.SessionAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;

@SessionActionable(SessionAction.SetSessionNameAction)
public class SetSessionNameAction extends DefaultSessionAction<SetSessionNameAction> implements IUWESystem
{
    private static final Logger log = LogManager.getLogger(SetSessionNameAction.class);

    /**
     * Receives the FarmIdentifiableAction built from the incoming message, and only after the
     * cache update has succeeded.
     */
    @Inject
    @Named("FarmUpdate")
    private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;

    // Define vertx event handler method
    @VertxEventDefinition("SetSessionName")
    public Uni<String> handleSetSessionName(Message<UWEServerMessage> message) {
        log.info("\ud83d\udd14 Set session name event received");
        
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        // The reply Uni yields "success" only after the transaction completes. The
        // onFailure().invoke hook only logs, so a failure still reaches the event-bus caller.
        return sessionFactory.withTransaction(session -> 
            processSetSessionName(session, message.body())
        )
        .onItem().transform(result -> "success")
        .onItem().invoke(() -> log.info("\u2705 Successfully processed session name update"))
        .onFailure().invoke(error -> log.error("\u274c Failed to process session name update", error));
    }

    @Override
    public void perform(Mutiny.Session session) throws Exception {
        log.info("\ud83d\udd14 Processing session name update via perform method");
        
        // The message is read before subscribing, so the lambda works on the message current at
        // call time.
        UWEServerMessage serverMessage = getServerMessage();
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        
        sessionFactory.withTransaction(transactionSession -> 
            processSetSessionName(transactionSession, serverMessage)
        )
        .subscribe()
        .with(
            result -> log.info("\u2705 Successfully processed session name update via perform"),
            error -> log.error("\u274c Failed to process session name update via perform", error)
        );
    }

    @Override
    public Uni<Void> performReactive(Mutiny.Session session) {
        UWEServerMessage message = ensureServerMessage(null);
        // Runs directly on the caller's session, so the rename joins that transaction instead of
        // starting its own.
        return processSetSessionName(session, message);
    }

    private Uni<Void> processSetSessionName(Mutiny.Session session, UWEServerMessage message) {
        log.debug("\ud83d\udccb Processing session name update with session: {}", session.hashCode());
        
        IPackingSessionService<?> packingSessionService = IGuiceContext.get(IPackingSessionService.class);
        IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);
        IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);
        
        // The chains are nested rather than flat so that later steps can still reach enterprise,
        // system and identityToken, which the cache update needs.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .chain(identityToken -> farmService.getFarm(session, message.getFarmId(), system, identityToken)
                                        .chain(farm -> {
                                            farm.getPackingShed(message.getPackshedId());
                                            return packingSessionService.getSession(session, message.getPackingSessionId())
                                                    .chain(packingSession -> {
                                                        // Returning a failed Uni inside withTransaction
                                                        // causes that transaction to fail instead of
                                                        // committing.
                                                        if (packingSession == null) {
                                                            log.error("\u274c Packing session not found for ID: {}", message.getPackingSessionId());
                                                            return Uni.createFrom().failure(new IllegalStateException("Cannot find packing session. ID: " + message.getPackingSessionId()));
                                                        }
                                                        
                                                        // "newSessionName" must be present in the data. If
                                                        // it is missing, toString throws
                                                        // NullPointerException inside the chain mapper, and
                                                        // Mutiny turns that into a failed Uni.
                                                        String newSessionName = message.getData().get("newSessionName").toString();
                                                        log.debug("\ud83c\udff7\ufe0f Setting new session name: {}", newSessionName);
                                                        packingSession.setName(newSessionName);
                                                        packingSession.getReportName(true);

                                                        // This is the same message object that is wrapped
                                                        // for publishing below, so the broadcast action
                                                        // carries the new reportName.
                                                        message.getData().put("reportName", packingSession.getReportName());
                                                        // Publishing is chained after updateCache, so
                                                        // nothing is broadcast if the cache write fails.
                                                        return packingSessionService.updateCache(session, message.getPackingSessionId(), packingSession, system, identityToken)
                                                                .chain(() -> {
                                                                    var fia = new FarmIdentifiableAction<>(message);
                                                                    fia.setFarmAction(FarmAction.SessionMetaSetSessionName);
                                                                    // The publish call is not awaited; the Uni completes
                                                                    // without waiting for any listener.
                                                                    farmUpdatePublisher.publish(fia);
                                                                    
                                                                    log.info("\u2705 Successfully updated session name to: {}", newSessionName);
                                                                    return Uni.createFrom().voidItem();
                                                                });
                                                    });
                                        })))
                )
                .onFailure().invoke(error -> 
                    log.error("\u274c Error processing session name update", error));
    }
}
