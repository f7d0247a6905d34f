/*
 * Answers "GetSessionBonus" event bus messages by reading a packing session's bonus structure
 * inside one Hibernate Reactive transaction and pushing it to the web client through the
 * "DataToWebClient" publisher. processSessionBonus resolves, in nested order, the enterprise, the
 * "GraderSystem" system and identity token, the farm and then the packing session. Later steps can
 * therefore use earlier results, and any failed lookup stops the chain. The bus message itself is
 * replied to only once that chain completes.
 */
package za.co.seltavia.assist.session.server.queues;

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

import za.co.seltavia.assist.session.server.implementations.DefaultSessionsListener;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.PropagationPolicy;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.actions.UweServerMessagePropagation;
import za.co.pelbeto.web.dto.session.PackingSessionBonusStructureDTO;

/**
 * Reactive current session bonus listener, processing each event within a transaction
 */
public class CurrentSessionBonusListener extends DefaultSessionsListener {

    private static final Logger log = LogManager.getLogger(CurrentSessionBonusListener.class);

    @Inject
    @Named("DataToWebClient")
    private VertxEventPublisher<UWEServerMessage> dataToWebClientPublisher;

    /**
     * A successful chain is answered with "success". A failure fails the message with code 500 and
     * the error text, prefixed with "GetSessionBonus - ", and rolls back the transaction.
     */
    @VertxEventDefinition("GetSessionBonus")
    public Uni<Void> handleGetSessionBonus(Message<UWEServerMessage> message) {
        log.trace("🔔 Get session bonus event received");

        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        return sessionFactory.withTransaction(session -> {
                    UWEServerMessage serverMessage = message.body();
                    return processSessionBonus(session, serverMessage);
                })
                .onItem().invoke(() -> {
                    log.trace("✅ Successfully processed get session bonus event");
                    message.reply("success");
                })
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process get session bonus event", err);
                    message.fail(500, "GetSessionBonus - " + err.getMessage());
                });
    }

    private Uni<Void> processSessionBonus(Mutiny.Session session, UWEServerMessage message) {
        log.trace("🔄 Processing session bonus for session: {}", session.hashCode());

        IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);

        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .chain(token -> farmService.getFarm(session, message.getFarmId(), system, token)
                                        .chain(farm -> {
                                            farm.getPackingShed(message.getPackshedId());

                                            // The packing session is looked up by the packing
                                            // session id from the incoming message, within the
                                            // same transaction.
                                            return packingSessionService.getSession(session, message.getPackingSessionId())
                                                    .chain(packingSession -> {
                                                        PackingSessionBonusStructureDTO packingSessionBonusStructureDTO =
                                                                packingSession.getBonusStructure();

                                                        // A new outgoing message is populated from the
                                                        // incoming one with the SET_IF_ABSENT policy. It is
                                                        // marked successful, tagged with the
                                                        // "session-bonus-service" listener-name, and given
                                                        // the bonus structure DTO under "data".
                                                        UWEServerMessage uweServerMessage = new UWEServerMessage();
                                                        UweServerMessagePropagation.populate(message, uweServerMessage, PropagationPolicy.SET_IF_ABSENT);
                                                        uweServerMessage.setSuccess(true);
                                                        uweServerMessage.getData().put("listener-name", "session-bonus-service");
                                                        uweServerMessage.getData().put("data", packingSessionBonusStructureDTO);
                                                        uweServerMessage.setSendToGroup(true);

                                                        log.trace("📤 Publishing session bonus data to web client");
                                                        // The publish is not chained, so the returned Uni
                                                        // completes right after it is issued, whatever
                                                        // happens to delivery.
                                                        dataToWebClientPublisher.publish(uweServerMessage);
                                                        return Uni.createFrom().voidItem();
                                                    });
                                        }))));
    }
}
