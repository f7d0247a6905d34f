package za.co.seltavia.assist.session.server.queues;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventOptions;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.assist.session.server.implementations.DefaultSessionsListener;
import za.co.pelbeto.constants.actions.PackingSessionIdentifiableAction;
import za.co.pelbeto.constants.actions.SessionAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;

/**
 * Reactive listener that handles {@link SessionAction#SetStationPackingGroupsAction}
 * messages published on the Vert.x event bus as "SetStationPackingGroups".
 * <p>
 * Behaviour
 * - Receives a {@link UWEServerMessage}.
 * - Wraps the message in a {@link PackingSessionIdentifiableAction} with
 *   the action set to {@code SetStationPackingGroupsAction}.
 * - Publishes the resulting object onto the {@code "SessionUpdate"} Vert.x
 *   eventbus address so it is delivered to listeners on the canonical
 *   session-update queue.
 */
@Log4j2
public class SetStationPackingGroupsListener extends DefaultSessionsListener
{
    @Inject
    @Named("SessionUpdate")
    private VertxEventPublisher<PackingSessionIdentifiableAction<?>> sessionUpdatePublisher;

    @VertxEventDefinition(value = "SetStationPackingGroups",
            options = @VertxEventOptions(
                    worker = false,
                    workerPool = "set-station-packing-groups-worker-pool",
                    workerPoolSize = 5))
    public Uni<Void> handle(Message<UWEServerMessage> message)
    {
        log.trace("🔔 SetStationPackingGroups event received");

        // The session factory is fetched from the Guice context on every message rather than
        // injected.
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        // The forward runs inside a transaction, and the reply below is sent only once that
        // transaction completes.
        return sessionFactory.withTransaction(session -> {
            UWEServerMessage incoming = message.body();

            // The action marks which session action the wrapped message carries for the
            // SessionUpdate listeners.
            PackingSessionIdentifiableAction<?> sia = new PackingSessionIdentifiableAction<>(incoming);
            sia.setSessionAction(SessionAction.SetStationPackingGroupsAction);

            // Forward to the canonical session-update queue so its listeners handle it.
            if (sessionUpdatePublisher != null)
            {
                sessionUpdatePublisher.send(sia);
                log.trace("📤 Published SessionUpdate with action SetStationPackingGroupsAction");
            }
            else
            {
                // This branch still completes normally, so the sender is answered "success" even
                // though nothing was forwarded.
                log.warn("⚠️ sessionUpdatePublisher not injected; cannot forward SetStationPackingGroupsAction");
            }
            return Uni.createFrom().voidItem();
        })
        .onItem().invoke(() -> {
            log.info("✅ SetStationPackingGroups event forwarded to SessionUpdate");
            message.reply("success");
        })
        .onFailure().invoke(err -> {
            log.error("❌ Failed handling SetStationPackingGroups event", err);
            // Replies with code 500 and the error text. invoke does not recover, so the returned
            // Uni still fails.
            message.fail(500, "SetStationPackingGroups - " + err.getMessage());
        });
    }
}
