/*
 * Ends a packing session and plans its replacement, run either from a "FinalizeSession" event-bus
 * message or through performReactive with a caller-supplied Hibernate reactive session. Both entry
 * points lead into processFinalizeSession, which resolves the enterprise, the "GraderSystem"
 * system and its identity token, then the farm, packing shed and packing session named by the
 * message ids. The session is ended with the current time, a FinalizeSessionMetaDataAction is
 * published on the "FarmUpdate" publisher, and a new session is then planned for the same packing
 * shed.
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

import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny.Session;
import org.hibernate.reactive.mutiny.Mutiny.SessionFactory;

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

@SessionActionable(SessionAction.FinalizeSessionAction)
@Log4j2
public class FinalizeSessionAction
        extends DefaultSessionAction<FinalizeSessionAction>
        implements IUWESystem {

    @Inject
    @Named("FarmUpdate")
    private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;

    /**
     * Each received message runs in its own transaction; the reply is "success" once the whole
     * chain completes, while a failure is logged and still propagates to the caller.
     */
    @VertxEventDefinition("FinalizeSession")
    public Uni<String> handleFinalizeSession(Message<UWEServerMessage> message) {
        log.trace("🔔 Finalize session event received");

        SessionFactory sessionFactory = IGuiceContext.get(SessionFactory.class);

        return sessionFactory.withTransaction(session ->
                processFinalizeSession(session, message.body())
        )
        .onItem().transform(__ -> "success")
        .onItem().invoke(() -> log.trace("✅ Successfully processed session finalization"))
        .onFailure().invoke(error -> log.error("❌ Failed to process session finalization", error));
    }

    @Override
    public Uni<Void> performReactive(Session session) {
        log.trace("🔔 Processing session finalization via performReactive");
        // The message comes from ensureServerMessage here rather than from an event body.
        UWEServerMessage serverMessage = ensureServerMessage(null);
        return processFinalizeSession(session, serverMessage);
    }

    /**
     * Process the actual session finalization logic reactively
     */
    private Uni<Void> processFinalizeSession(Session session, UWEServerMessage message) {
        log.trace("📋 Processing session finalization with session: {}", session.hashCode());

        IPackingSessionService<?> packingSessionService = IGuiceContext.get(IPackingSessionService.class);
        IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);
        IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);

        // The lookups are nested rather than flattened so that system and identityToken stay in
        // scope for every later step, and each step starts only after the previous Uni emits.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService
                        .getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService
                                .getISystemToken(session, "GraderSystem", enterprise)
                                .chain((UUID identityToken) ->
                                        farmService.getFarm(session, message.getFarmId(), system, identityToken)
                                                .chain(farm -> {
                                                    // The shed is looked up by the message's packshed
                                                    // id; its name is used both when ending the old
                                                    // session and when planning the new one, and the
                                                    // shed itself is passed to planNewSession.
                                                    PackingShed<? extends PackingShed<?>> packingShed = farm.getPackingShed(message.getPackshedId());
                                                    // The end time is formatted with ISO_DATE_TIME from
                                                    // the server's local clock at the moment endSession
                                                    // is called.
                                                    return packingSessionService.getSession(session, message.getPackingSessionId())
                                                            // End the active session, then plan a new one in its place
                                                            .chain(packingSession -> packingSessionService.endSession(session, farm.getName(), farm,
                                                                            packingShed.getName(), packingSession.getName(),
                                                                            packingSession.getId(), packingSession,
                                                                            java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ISO_DATE_TIME),
                                                                            system, identityToken)
                                                                    .chain(endedSession -> {
                                                                        // The incoming message is wrapped as is, so the
                                                                        // farm, packshed and packing session ids it carries
                                                                        // travel with the event.
                                                                        FarmIdentifiableAction<?> fia = new FarmIdentifiableAction<>(message);
                                                                        fia.setFarmAction(FarmAction.FinalizeSessionMetaDataAction);
                                                                        // Publishing happens after endSession succeeds but
                                                                        // before planNewSession runs, so the event is
                                                                        // already sent if planning later fails.
                                                                        farmUpdatePublisher.publish(fia);
                                                                        log.info("✅ Session finalized successfully: {}", packingSession.getId());
                                                                        // The ended session is passed on unchanged so the
                                                                        // next step can link the new plan to it through its
                                                                        // id.
                                                                        return Uni.createFrom().item(endedSession);
                                                                    })
                                                                    .chain(endedSession ->
                                                                            packingSessionService.planNewSession(session, farm.getName(), farm,
                                                                                    packingShed.getName(), packingShed, "New Session",
                                                                                    endedSession.getId(), system, identityToken)
                                                                    ));
                                                })
                                )
                        )
                )
                .onFailure().invoke(error ->
                        log.error("❌ Error processing session finalization", error)
                )
                .replaceWithVoid();
    }

}
