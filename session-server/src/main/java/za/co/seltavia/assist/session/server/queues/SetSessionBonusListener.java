/*
 * Handles the SetSessionBonus event-bus message inside one reactive transaction. It resolves the
 * application enterprise, the GraderSystem system and its token, then the farm and the packing
 * session named in the message. It then turns the message's bonus payload into a typed bonus
 * structure and publishes it as a SetSessionBonusAction on the SessionUpdate publisher. The sender
 * gets a "success" reply once the whole chain completes, or a 500 failure with the error text if
 * any step fails, including an unparsable bonus payload.
 */
package za.co.seltavia.assist.session.server.queues;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.assist.session.server.implementations.DefaultSessionsListener;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.PackingSessionIdentifiableAction;
import za.co.pelbeto.constants.actions.PropagationPolicy;
import za.co.pelbeto.constants.actions.SessionAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.actions.UweServerMessagePropagation;
import za.co.pelbeto.web.dto.session.PackingSessionBonusStructureDTO;

@Log4j2
public class SetSessionBonusListener extends DefaultSessionsListener
{
    @Inject
    @Named("SessionUpdate")
    private VertxEventPublisher<PackingSessionIdentifiableAction<?>> sessionUpdatePublisher;

    /**
     * Registered as the consumer of the "SetSessionBonus" address; the returned Uni decides
     * whether the sender sees a reply or a failure.
     */
    @VertxEventDefinition("SetSessionBonus")
    public Uni<Void> handleSetSessionBonus(Message<UWEServerMessage> message) {
        log.trace("🎯 Processing set session bonus for session: {}", message.body().getPackingSessionId());

        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        // The whole lookup-and-publish chain runs in one transaction, so the reply below is sent
        // only after that chain has completed.
        return sessionFactory.withTransaction(session -> {
            return processSetSessionBonus(session, message.body());
        })
        .onItem().invoke(() -> {
            message.reply("success");
            log.info("✅ Successfully processed set session bonus for session: {}", message.body().getPackingSessionId());
        })
        .onFailure().invoke(error -> {
            // Any failure in the chain, including a JSON parse error, reaches the sender as code
            // 500 with the error text prefixed by the event name, e.g. "SetSessionBonus - "
            // followed by the message.
            message.fail(500, "SetSessionBonus - " + error.getMessage());
            log.error("❌ Failed to process set session bonus for session: {}", message.body().getPackingSessionId(), error);
        });
    }

    /**
     * Looks up the enterprise, system, token, farm and packing session in strict order, each step
     * chained on the previous result and all sharing the one session passed in.
     */
    private Uni<Void> processSetSessionBonus(Mutiny.Session session, UWEServerMessage message) {
        log.trace("🎯 Processing session bonus with session: {}", session.hashCode());

        IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);

        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise ->
                        IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                                .chain(system ->
                                        IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                                .chain(token ->
                                                        farmService.getFarm(session, message.getFarmId(),
                                                                        system, token)
                                                                .chain(farm -> {
                                                                    log.trace("✅ Retrieved farm: {} for session bonus processing", farm.getName());

                                                                    // The packing session is fetched only after the farm
                                                                    // lookup succeeds, so a failed farm lookup stops the
                                                                    // chain before any update is published.
                                                                    return packingSessionService.getSession(session, message.getPackingSessionId())
                                                                            .chain(packingSession -> {
                                                                                log.trace("✅ Retrieved packing session: {} for bonus processing", packingSession.getId());

                                                                                return processSessionBonusUpdate(session, message, packingSession);
                                                                            });
                                                                })
                                                )
                                )
                )
                .onFailure().invoke(failure -> log.error("❌ Error in session bonus processing", failure));
    }

    /**
     * Builds and publishes the update inside a deferred item supplier, so parsing and publishing
     * happen only when the transaction chain subscribes.
     */
    private Uni<Void> processSessionBonusUpdate(Mutiny.Session session, UWEServerMessage message, PackingSession<?> packingSession) {
        log.trace("🎯 Processing bonus update for session: {} with session: {}", packingSession.getId(), session.hashCode());

        return Uni.createFrom().item(() -> {
            UWEServerMessage uweServerMessage = new UWEServerMessage();
            // A fresh message is filled from the incoming one under the SET_IF_ABSENT policy and
            // becomes the payload of the published action.
            UweServerMessagePropagation.populate(message, uweServerMessage, PropagationPolicy.SET_IF_ABSENT);
            // The bonus entry is turned into text with toString and parsed as JSON, so it must be
            // present and its string form must be valid bonus JSON.
            var bonusJson = uweServerMessage.getData().get("bonus").toString();

            log.trace("🔧 Processing bonus JSON for session: {}", packingSession.getId());

            PackingSessionBonusStructureDTO bonus = null;
            try {
                bonus = IGuiceContext.<ObjectMapper>get(ObjectBinderKeys.DefaultObjectMapper).readValue(bonusJson, PackingSessionBonusStructureDTO.class);
            } catch (JsonProcessingException e) {
                // Wrapping the parse error as an unchecked exception lets it escape the supplier,
                // failing the Uni and with it the transaction and the sender's request.
                throw new IllegalArgumentException(e);
            }
            // The raw bonus value is replaced under the same key with the typed structure, so the
            // action's data holds the parsed bonus.
            uweServerMessage.getData().put("bonus", bonus);

            log.trace("✅ Successfully parsed bonus structure for session: {}", packingSession.getId());

            PackingSessionIdentifiableAction<?> sessionAction = new PackingSessionIdentifiableAction<>(uweServerMessage);
            sessionAction.setSessionAction(SessionAction.SetSessionBonusAction);

            sessionUpdatePublisher.publish(sessionAction);

            log.trace("📤 Published session bonus update action for session: {}", packingSession.getId());

            // The null item is discarded by replaceWithVoid; only completion or failure matters to
            // the caller.
            return null;
        }).replaceWithVoid();
    }
}
