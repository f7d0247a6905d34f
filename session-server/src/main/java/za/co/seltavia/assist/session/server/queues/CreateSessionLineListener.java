/*
 * Creates a session line for each "CreateLineListener" event bus message inside one Hibernate
 * Reactive transaction, then announces the new line. handleCreateLine opens the transaction.
 * processCreateLine resolves the enterprise, the "GraderSystem" system and its identity token.
 * processCreateLineInternal stores the message on the instance and loads the farm, packing shed
 * and packing session. createSessionLine converts and persists the submitted line and works out
 * the free graders. processAfterCreation then publishes a session update and a station list for
 * the web client. The stored message and the graders field are instance state: both are written
 * earlier in the chain and read back later by processAfterCreation, so that order must hold.
 */
package za.co.seltavia.assist.session.server.queues;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.assist.session.server.TypeMappings;
import za.co.seltavia.assist.session.server.actions.AddSessionLineAction;
import za.co.seltavia.assist.session.server.implementations.DefaultSessionsListener;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.PackingSessionIdentifiableAction;
import za.co.pelbeto.constants.actions.PropagationPolicy;
import za.co.pelbeto.constants.actions.SessionAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.actions.UWEWebSocketGroups;
import za.co.pelbeto.constants.actions.UweServerMessagePropagation;
import za.co.pelbeto.server.services.ISessionLineService;
import za.co.pelbeto.web.dto.StationSelectDTO;

/**
 * Reactive session line creation listener, processing each event within a transaction
 */
public class CreateSessionLineListener extends DefaultSessionsListener {

    private static final Logger log = LogManager.getLogger(CreateSessionLineListener.class);

    @Inject
    @Named("DataToWebClient")
    private VertxEventPublisher<UWEServerMessage> dataToWebClientPublisher;

    @Inject
    @Named("SessionUpdate")
    private VertxEventPublisher<PackingSessionIdentifiableAction<?>> sessionUpdatePublisher;
    /**
     * Free graders worked out by createSessionLine for the current event; processAfterCreation
     * maps them to the web client select list, so they must be filled before it runs.
     */
    private List<Grader> graders;

    /**
     * Only after the whole chain completes is the bus message answered with "success". Any failure
     * rolls the transaction back and fails the message with code 500 and the error text, prefixed
     * by the address name.
     */
    @VertxEventDefinition("CreateLineListener")
    public Uni<Void> handleCreateLine(Message<UWEServerMessage> message) {
        log.trace("🔔 Create session line event received");

        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        return sessionFactory.withTransaction(session -> {
                    UWEServerMessage serverMessage = message.body();
                    return processCreateLine(session, serverMessage);
                })
                .onItem().invoke(() -> {
                    log.trace("✅ Successfully processed create session line");
                    message.reply("success");
                })
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process create session line", err);
                    message.fail(500, "CreateLineListener - " + err.getMessage());
                });
    }

    private Uni<Void> processCreateLine(Mutiny.Session session, UWEServerMessage message) {
        log.trace("🔄 Processing create line for session: {}", session.hashCode());

        IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);

        // Each lookup nests inside the previous one because the system and token both need the
        // enterprise. The failure handler only logs, so errors still propagate to
        // handleCreateLine.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .chain(token -> processCreateLineInternal(session, message, system, token))))
                .onFailure().invoke(err -> log.error("❌ Error processing create line: {}", err.getMessage(), err));
    }

    private Uni<Void> processCreateLineInternal(Mutiny.Session session, UWEServerMessage message,
                                                ISystems<?, ?> system, UUID identityToken) {
        log.trace("📊 Processing create line data for session: {}", message.getPackingSessionId());

        // processAfterCreation reads the message back through getServerMessage instead of taking
        // it as a parameter, so this call must come before it.
        setServerMessage(message);

        return farmService.getFarm(session, message.getFarmId(), system, identityToken)
                .chain(farm -> {
                    PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                    // When the farm has no shed for the message's packshed id, getPackingShed
                    // returns null and the farm's system packing shed is used instead.
                    PackingShed<?> finalPackingShed = packingShed == null ? farm.getSystemPackingShed() : packingShed;

                    return packingSessionService.getSession(session, message.getPackingSessionId())
                            .chain(packingSession -> createSessionLine(session, message, system, identityToken,
                                    farm, finalPackingShed, packingSession));
                })
                .onFailure().invoke(err -> log.error("❌ Failed to process create line data", err));
    }

    private Uni<Void> createSessionLine(Mutiny.Session session, UWEServerMessage message,
                                        ISystems<?, ?> system, UUID identityToken,
                                        Farm<?> farm, PackingShed<?> packingShed,
                                        PackingSession<?> packingSession) {

        // The message data must carry a "line" entry holding SessionLine fields as a map; the
        // default object mapper turns that map into a SessionLine.
        Map<String, Object> lineMap = (Map<String, Object>) message.getData().get("line");
        SessionLine sessionLine = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                .convertValue(lineMap, SessionLine.class);

        log.info("🆕 Creating new session line - {}", sessionLine.getName());
        // A new random id is always assigned, so any id in the submitted map is replaced.
        sessionLine.setId(UUID.randomUUID());

        ISessionLineService<?> sessionLineService = IGuiceContext.get(ISessionLineService.class);
        // The shed's enabled graders that no station of the session uses yet and that the new line does not
        // take, sent to the web tier afterwards
        graders = new ArrayList<>(packingShed.getAllGraders());
        // Example: the shed has enabled graders on stations 1 and 3 and a disabled one on station
        // 2, and the session already has station 1. Only the grader on station 3 is left before
        // the taken graders are removed.
        graders.removeIf(grader -> !grader.isEnabled() || packingSession.getStation(grader.getStationNumber()) != null);
        // Matching here depends on Grader equality with the graders returned by gradersTaken.
        graders.removeAll(AddSessionLineAction.gradersTaken(message.getData()));

        return sessionLineService.createSessionLine(session, farm.getName(), farm, packingShed.getName(),
                        packingShed, sessionLine.getName(), packingSession, sessionLine, system, identityToken)
                .chain(createdSessionLine -> {
                    log.trace("📤 Sending line for addition into the session...");
                    // The message being changed is the same object stored by setServerMessage, so
                    // processAfterCreation copies from a message whose "line" is now the persisted
                    // line rather than the submitted map.
                    message.getData().put("line", createdSessionLine);
                    return processAfterCreation();
                });
    }

    private Uni<Void> processAfterCreation() {
        log.trace("🔄 Processing after session line creation");

        UWEServerMessage message = getServerMessage();
        // This is null only if setServerMessage was not called first; the failed Uni then rolls
        // back the transaction that holds the new line.
        if (message == null) {
            log.error("❌ Server message is null");
            return Uni.createFrom().failure(new IllegalStateException("Server message is null"));
        }

        UWEServerMessage uweServerMessage = new UWEServerMessage();
        // Each publication gets its own new message, populated from the stored one with the
        // SET_IF_ABSENT policy.
        UweServerMessagePropagation.populate(message, uweServerMessage, PropagationPolicy.SET_IF_ABSENT);

        PackingSessionIdentifiableAction<?> sia = new PackingSessionIdentifiableAction(uweServerMessage);
        sia.setSessionAction(SessionAction.AddLineToSessionAction);
        // This goes to "SessionUpdate", which DefaultSessionsActionListener dispatches to the
        // actions registered for AddLineToSessionAction. The publish is not chained, so this
        // method does not wait for that handler.
        sessionUpdatePublisher.publish(sia);
        log.trace("✅ Published session update");


        UWEServerMessage webClientMessage = new UWEServerMessage();
        UweServerMessagePropagation.populate(message, webClientMessage, PropagationPolicy.SET_IF_ABSENT);
        webClientMessage.getData().put("listener-name", UWEWebSocketGroups.StationsAvailableSelectListWebUpdates.toString());
        // The remaining graders become StationSelectDTO entries, sent under "data" with the
        // listener-name naming the station select list group.
        List<StationSelectDTO> listDTOS = TypeMappings.INSTANCE.toGradersSelectList(graders);
        webClientMessage.getData().put("data", listDTOS);
        dataToWebClientPublisher.publish(webClientMessage);
        log.trace("✅ Published data to web client");


        // The method completes as soon as both publishes are issued.
        return Uni.createFrom().voidItem();
    }
}
