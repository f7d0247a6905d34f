/*
 * Turns a request event into a snapshot of a packing session's results for the web client. The
 * handler opens a reactive Hibernate transaction and runs a chain of lookups: enterprise, grader
 * system, its token, farm, then the packing session itself. The session is mapped to a results DTO
 * and published on the `DataToWebClient` pipeline. The sender gets a reply of "success" once the
 * chain completes, or a 500 failure if it does not.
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

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.assist.session.server.TypeMappings;
import za.co.seltavia.assist.session.server.implementations.DefaultSessionsListener;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.PropagationPolicy;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.actions.UweServerMessagePropagation;
import za.co.pelbeto.web.dto.session.ResultsDTO;

@Log4j2
public class SessionResultsToWebListener extends DefaultSessionsListener
{
    /**
     * Outbound pipeline that carries the built results message to the web client.
     */
    @Inject @Named("DataToWebClient")
    private VertxEventPublisher<UWEServerMessage> dataToWebClientPublisher;

    /**
     * Replies to the sender only after the transactional chain settles, so a caller waiting on the
     * reply sees the outcome of the whole lookup and publish sequence.
     */
    @VertxEventDefinition("SendSessionResultsToWebListener")
    public Uni<Void> handleSendSessionResultsToWeb(Message<UWEServerMessage> message)
    {
        log.trace("🔔 Send session results to web event received");

        // The session factory is resolved from the injector on each event rather than held as a
        // field.
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        return sessionFactory
                .withTransaction(session -> {
                    // The body is read inside the transaction lambda, so every lookup below shares
                    // this one `Mutiny.Session`.
                    UWEServerMessage serverMessage = message.body();
                    return processSessionResults(session, serverMessage);
                })
                .onItem()
                .invoke(() -> {
                    log.trace("✅ Successfully processed send session results to web event");
                    message.reply("success");
                })
                .onFailure()
                .invoke(err -> {
                    // `invoke` only observes the error, so the returned Uni still fails after the
                    // sender is answered with code 500.
                    log.error("❌ Failed to process send session results to web event", err);
                    message.fail(500,"SendSessionResultsToWebListener - " + err.getMessage());
                });
    }

    /**
     * Each step chains on the previous one's result, so a failed or failing lookup stops the chain
     * before anything is published.
     */
    private Uni<Void> processSessionResults(Mutiny.Session session, UWEServerMessage message)
    {
        log.trace("🔄 Processing session results for session: {}", session.hashCode());

        IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);

        // The enterprise is found by the application name, and the "GraderSystem" system and token
        // are both resolved against it before the farm lookup can use them.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .chain(token -> farmService.getFarm(session, message.getFarmId(), system, token)
                                        .chain(farm -> {
                                            farm.getPackingShed(message.getPackshedId());
                                            return packingSessionService.getSession(session, message.getPackingSessionId());
                                        })
                                        .chain(packingSession -> {
                                            log.trace("🔄 Processing scale results for session: {}", packingSession.getId());
                                            // Build the results message for the web client
                                            UWEServerMessage uweServerMessage = new UWEServerMessage();
                                            // Identifying fields are copied from the incoming
                                            // request under `SET_IF_ABSENT`, so the reply targets
                                            // the same session and client.
                                            UweServerMessagePropagation.populate(message, uweServerMessage, PropagationPolicy.SET_IF_ABSENT);
                                            uweServerMessage.setSuccess(true);
                                            uweServerMessage.getData().put("listener-name", "uwe-session-result-service");

                                            // The loaded packing session is mapped to `ResultsDTO`
                                            // and carried under the "data" key.
                                            ResultsDTO<?> dto = TypeMappings.INSTANCE.toResultsDTO(packingSession);
                                            uweServerMessage.getData().put("data", dto);

                                            log.trace("📤 Publishing session results to web client");
                                            // Publishing happens inside the transaction, before it
                                            // commits, and does not wait for any consumer.
                                            dataToWebClientPublisher.publish(uweServerMessage);
                                            return Uni.createFrom().voidItem();
                                        })
                                )
                        )
                );
    }

}
