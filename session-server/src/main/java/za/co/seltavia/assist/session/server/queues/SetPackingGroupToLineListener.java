/*
 * Handles the "SetPackingGroup" event bus message by checking, inside one reactive Hibernate
 * transaction, that the enterprise, the "GraderSystem" system and token, the farm and the packing
 * session named in the message can all be loaded, and then forwarding the same message to the
 * "SetSessionLinePackingGroup" publisher. The handler replies "success" once the transaction Uni
 * completes, or fails the message with code 500 if any step fails. The farm and packing session
 * services are not declared here and come from the superclass.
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

import za.co.seltavia.assist.session.server.implementations.DefaultSessionsListener;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.UWEServerMessage;

@Log4j2
public class SetPackingGroupToLineListener extends DefaultSessionsListener {

    /**
     * Receives the incoming message unchanged once every lookup in processSetPackingGroup has
     * succeeded.
     */
    @Inject
    @Named("SetSessionLinePackingGroup")
    private VertxEventPublisher<UWEServerMessage> setSessionLinePackingGroupPublisher;

    /**
     * The annotation binds this method to the "SetPackingGroup" address, and the returned Uni
     * carries the whole outcome: lookups, publish, and reply or fail.
     */
    @VertxEventDefinition("SetPackingGroup")
    public Uni<Void> handleSetPackingGroup(Message<UWEServerMessage> message) {
        log.trace("\ud83d\udd14 Set packing group event received");

        // The session factory is fetched from Guice on each message; withTransaction opens a
        // session and commits only when the Uni returned by the lambda completes.
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        return sessionFactory.withTransaction(session -> {
            UWEServerMessage serverMessage = message.body();
            return processSetPackingGroup(session, serverMessage);
        })
        .onItem()
        .invoke(() -> {
            log.trace("\u2705 Successfully processed set packing group event");
            // This runs only after the transaction Uni completes, so the sender sees "success"
            // after the commit rather than right after the publish.
            message.reply("success");
        })
        .onFailure()
        .invoke(err -> {
            // Any failure ends here, whether from a lookup, the transaction or the commit, and the
            // sender gets code 500 with the error text prefixed by "SetPackingGroup - ".
            log.error("\u274c Failed to process set packing group event", err);
            message.fail(500, "SetPackingGroup - " + err.getMessage());
        });
    }

    /**
     * Each lookup is chained with chain, so a step starts only after the previous one yields an
     * item, and the first failure skips every later step.
     */
    private Uni<Void> processSetPackingGroup(Mutiny.Session session, UWEServerMessage message) {
        log.trace("\ud83d\udd04 Processing set packing group for session: {}", session.hashCode());

        // Set up services
        IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);

        // The enterprise is found by BootConfigServer.applicationName; the system and its token
        // are then both resolved under "GraderSystem" for that enterprise, and the farm lookup
        // needs both.
        return
                enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                                 .chain(enterprise ->
                                        IActivityMasterService.getISystem(session,"GraderSystem" ,enterprise)
                                                              .chain(system -> IActivityMasterService.getISystemToken(session,"GraderSystem", enterprise)
                                                                                                     .chain(token -> farmService.getFarm(session,
                                                                                                                                         message.getFarmId(),
                                                                                                                                         system, token)
                                                                                                                                .chain(farm -> {
                                                                                                                                    farm.getPackingShed(
                                                                                                                                            message.getPackshedId());
                                                                                                                                    // If the packing session id does not resolve and the
                                                                                                                                    // call fails, the chain stops here and nothing is
                                                                                                                                    // published.
                                                                                                                                    return
                                                                                                                                            packingSessionService.getSession(session,
                                                                                                                                                                             message.getPackingSessionId())
                                                                                                                                                                 .chain(packingSession -> {
                                                                                                                                                                     // Publishing happens inside the transaction, before
                                                                                                                                                                     // the commit, so a commit failure after this point
                                                                                                                                                                     // still leaves the event sent while the sender
                                                                                                                                                                     // receives a 500.
                                                                                                                                                                     setSessionLinePackingGroupPublisher.publish(
                                                                                                                                                                             message);
                                                                                                                                                                     // Completing with a void item ends the inner Uni,
                                                                                                                                                                     // which lets withTransaction commit.
                                                                                                                                                                     return Uni.createFrom()
                                                                                                                                                                               .voidItem();
                                                                                                                                                                 });
                                                                                                                                }))));
    }




}
