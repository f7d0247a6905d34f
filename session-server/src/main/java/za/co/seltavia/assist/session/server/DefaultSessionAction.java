package za.co.seltavia.assist.session.server;

import io.smallrye.mutiny.Uni;
import io.smallrye.mutiny.unchecked.Unchecked;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.PackingSessionIdentifiableAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;

/**
 * A session-scoped action.
 */
@Log4j2
public
abstract class DefaultSessionAction<J extends DefaultSessionAction<J>> extends PackingSessionIdentifiableAction<J> implements IUWESystem
{

	public DefaultSessionAction()
	{
	}

	public DefaultSessionAction(UWEServerMessage serverMessage)
	{
		super(serverMessage);
	}

	/**
	 * Ensures a {@link UWEServerMessage} is set on this action.
	 * @param serverMessage the server message
	 */
	protected UWEServerMessage ensureServerMessage(UWEServerMessage serverMessage)
	{
		// An existing message always wins. The argument is used only when none is set, and a null
		// argument yields a new empty message. Returns the message now on the action.
		if (getServerMessage() == null)
		{
			UWEServerMessage msg = serverMessage != null ? serverMessage : new UWEServerMessage();
			this.setServerMessage(msg);
			log.debug("\uD83D\uDEE1\uFE0F Ensured server message is set on action {}", getClass().getSimpleName());
			return msg;
		}
		return getServerMessage();
	}

	/**
	 * Reactive API for performing this action. Actions of the older API that do not override it run their
	 * perform and performAfter here, in that order.
	 *
	 * @param session The transactional session
	 * @return A Uni<Void> representing the reactive action
	 */
	public Uni<Void> performReactive(Mutiny.Session session) {
		// A thrown exception becomes a failed Uni, so the error reaches callers through the
		// reactive failure path.
		return Uni.createFrom().item(Unchecked.supplier(() -> {
			perform(session);
			performAfter(session);
			return null;
		})).replaceWithVoid();
	}


}
