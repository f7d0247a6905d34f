/*
 * Starts a new packing session for a farm's packing shed within a reactive transaction, then
 * announces it as a farm update. The Vert.x "StartSession" handler opens its own transaction,
 * while performReactive uses the caller's session and the action's stored server message; both
 * delegate to processStartSession. That method flags the message, resolves the enterprise and the
 * "GraderSystem" system and token, and loads the farm, its packing shed and the packing session
 * named in the message. It passes their names and objects to startNewSession, computes the started
 * session's report name, and publishes a StartSessionMetaDataAction built from the message.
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
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.FarmAction;
import za.co.pelbeto.constants.actions.FarmIdentifiableAction;
import za.co.pelbeto.constants.actions.SessionAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;

@SessionActionable(SessionAction.StartSessionAction)
public class StartSessionAction extends DefaultSessionAction<StartSessionAction> implements IUWESystem
{
    private static final Logger log = LogManager.getLogger(StartSessionAction.class);

    /**
     * Used to broadcast the StartSessionMetaDataAction once the session has started.
     */
    @Inject
    @Named("FarmUpdate")
    private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;

    @Inject
    @Named("SessionCurrentMetaDataListener")
    private VertxEventPublisher<UWEServerMessage> sessionCurrentMetaDataListenerPublisher;

    // Define vertx event handler method
    @VertxEventDefinition("StartSession")
    public Uni<String> handleStartSession(Message<UWEServerMessage> message) {
        log.info("\ud83d\udd14 Start session event received");
        
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        // The reply is "success" only after the transaction finishes. The failure hook logs
        // without recovering, so errors still propagate to the caller.
        return sessionFactory.withTransaction(session -> 
            processStartSession(session, message.body())
        )
        .onItem().transform(result -> "success")
        .onItem().invoke(() -> log.info("\u2705 Successfully processed session start"))
        .onFailure().invoke(error -> log.error("\u274c Failed to process session start", error));
    }

    @Override
    public Uni<Void> performReactive(Mutiny.Session session){
        log.info("\ud83d\udd14 Processing session start via performReactive");

        UWEServerMessage serverMessage = getServerMessage();
        // The logging hooks pass the item or failure through unchanged to whoever subscribes.
        return processStartSession(session, serverMessage)
                .onItem().invoke(() -> log.info("\u2705 Successfully processed session start via performReactive"))
                .onFailure().invoke(err -> log.error("\u274c Failed to process session start via performReactive", err));
    }

    private Uni<Void> processStartSession(Mutiny.Session session, UWEServerMessage message) {
        log.debug("\ud83d\udccb Processing session start with session: {}", session.hashCode());
        
        // The flag is written into the message data before any lookup and stays even if a later
        // step fails. Because this same message is later wrapped for publishing, the flag travels
        // with the broadcast.
        message.getData().put("skipImportStaffStartingStations","true");
        IPackingSessionService<?> packingSessionService = IGuiceContext.get(IPackingSessionService.class);
        IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);
        IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);
        
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .chain(identityToken -> farmService.getFarm(session, message.getFarmId(), system, identityToken)
                                        .chain(farm -> {
                                            // The shed is looked up before the session is loaded
                                            // because its name is one of the arguments to
                                            // startNewSession.
                                            PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                                            return packingSessionService.getSession(session, message.getPackingSessionId())
                                                    .chain(packingSession -> 
                                                            packingSessionService.startNewSession(session, 
                                                                    farm.getName(), 
                                                                    farm, 
                                                                    packingShed.getName(), 
                                                                    packingSession.getName(), 
                                                                    packingSession, 
                                                                    system, 
                                                                    identityToken)
                                                    .chain(startedSession -> {
                                                        // The report name is computed on the started
                                                        // session, and the same object is passed on
                                                        // unchanged to the publishing step.
                                                        startedSession.getReportName(true);
                                                        return Uni.createFrom().item(startedSession);
                                                    })
                                                    .chain(startedSession -> {
                                                        // The message is given the ID of the session loaded
                                                        // from the message's own ID before it is wrapped in
                                                        // the FarmIdentifiableAction.
                                                        message.setPackingSessionId(packingSession.getId());
                                                        var fia = new FarmIdentifiableAction<>(message);
                                                        fia.setFarmAction(FarmAction.StartSessionMetaDataAction);
                                                        // Publishing is not awaited; it happens once the
                                                        // session has started and before the Uni completes.
                                                        farmUpdatePublisher.publish(fia);
                                                        
                                                        log.info("\u2705 Session started successfully: {}", startedSession.getId());
                                                        return Uni.createFrom().item(startedSession);
                                                    }));
                                        }))))
                .replaceWithVoid();
    }

}
