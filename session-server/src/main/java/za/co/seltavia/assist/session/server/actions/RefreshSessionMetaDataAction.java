/*
 * Refreshes the session metadata of one pack shed through ISessionMetaDataService, keyed by the
 * message's packshed id. It is reached in two ways. The "RefreshSessionMetaData" event bus handler
 * opens its own transaction and replies "success". performReactive runs on a session the caller
 * already has. Both paths share process, which rejects a missing shed id.
 */
package za.co.seltavia.assist.session.server.actions;

import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.assist.session.server.DefaultSessionAction;
import za.co.seltavia.assist.session.server.SessionActionable;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.SessionAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.services.ISessionMetaDataService;

/**
 * Action that refreshes the session metadata for a pack shed. It can be invoked via the
 * {@code RefreshSessionMetaData} event bus address or as a session action.
 */
@SessionActionable(SessionAction.RefreshSessionMetaDataAction)
public class RefreshSessionMetaDataAction extends DefaultSessionAction<RefreshSessionMetaDataAction> implements IUWESystem
{
    private static final Logger log = LogManager.getLogger(RefreshSessionMetaDataAction.class);

    /**
     * A reply of "success" is sent only after the transaction completes. onFailure().invoke only
     * logs, so a failure still reaches the event bus caller as a failure.
     */
    @VertxEventDefinition("RefreshSessionMetaData")
    public Uni<String> handle(Message<UWEServerMessage> message)
    {
        log.info("🔄 RefreshSessionMetaData event received for shed {}", message.body().getPackshedId());
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        return sessionFactory.withTransaction(session -> process(session, message.body()))
                .replaceWith("success")
                .onFailure().invoke(err -> log.error("❌ Failed to refresh session metadata", err));
    }

    /**
     * No transaction is opened here; the work runs inside whatever transaction the caller's
     * session already holds.
     */
    @Override
    public Uni<Void> performReactive(Mutiny.Session session)
    {
        UWEServerMessage msg = ensureServerMessage(null);
        return process(session, msg);
    }

    private Uni<Void> process(Mutiny.Session session, UWEServerMessage message)
    {
        ISessionMetaDataService svc = IGuiceContext.get(ISessionMetaDataService.class);
        UUID shedId = message.getPackshedId();
        // A missing shed id yields a failed Uni instead of a thrown exception, so the event
        // handler's failure log records it. Nothing is refreshed in that case.
        if (shedId == null)
        {
            return Uni.createFrom().failure(new IllegalArgumentException("packshedId is required for RefreshSessionMetaDataAction"));
        }
        return svc.refreshSessionsMetaData(session, shedId)
                .onItem().invoke(list -> log.info("✅ Refreshed session metadata for shed {} ({} entries)", shedId, list == null ? 0 : list.size()))
                .replaceWithVoid();
    }
}
