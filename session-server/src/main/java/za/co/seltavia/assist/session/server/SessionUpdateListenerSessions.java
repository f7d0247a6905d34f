/*
 * Receives packing session actions and runs them. For each action class registered under the
 * action's SessionAction, it runs a fresh instance in its own reactive transaction. The event
 * handler hands straight to the parent. The older consume path copies the incoming action's state
 * onto each Guice-created instance and runs perform inside withTransaction through
 * performInTransaction. It then calls performAfter once that transaction succeeds. The registered
 * classes come from the inherited actions map.
 */
package za.co.seltavia.assist.session.server;

import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.assist.session.server.queues.DefaultSessionsActionListener;
import za.co.pelbeto.constants.actions.PackingSessionIdentifiableAction;
import za.co.pelbeto.constants.actions.SessionAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;

@Log4j2
public
class SessionUpdateListenerSessions extends DefaultSessionsActionListener
{

	/**
	 * Carries the SessionUpdate event definition, while the handling itself stays with the parent
	 * class.
	 */
	@Override
	@VertxEventDefinition(value = "SessionUpdate")
	public Uni<Void> handleSessionUpdate(Message<PackingSessionIdentifiableAction<?>> message)
	{
		// Delegate to parent class's implementation
		return super.handleSessionUpdate(message);
	}

	@Override
	public void consume(PackingSessionIdentifiableAction<?> fia, UWEServerMessage message) throws Exception
	{
		log.warn("\u26a0\ufe0f Legacy consume method called - this method is deprecated");
		SessionAction sessionAction = fia.getSessionAction();

		// If no classes are registered for this action, nothing runs and the method returns after
		// logging.
		if (actions.get(sessionAction)
		           .isEmpty())
		{
			log.error("\u274c Action sent without a configured packing session id");
			return;
		}

		Mutiny.SessionFactory factory = IGuiceContext.get(Mutiny.SessionFactory.class);

		for (Class<? extends PackingSessionIdentifiableAction<?>> aClass : actions.get(sessionAction))
		{
			if (aClass == null)
			{
				log.error("\u274c Action sent without a configured add packing specified");
				continue;
			}
			// Create a fresh action instance and copy the incoming state onto it
			DefaultSessionAction<?> actualFia = (DefaultSessionAction<?>) IGuiceContext.get(aClass);
			actualFia.setSessionAction(fia.getSessionAction());
			actualFia.setId(fia.getId());
			actualFia.setDatafile(fia.getDatafile());
			actualFia.setProperties(fia.getProperties());
			actualFia.setServerMessage(fia.getServerMessage());
			actualFia.setActionDateTime(fia.getActionDateTime());

			// Each transaction is subscribed and left to run, and consume returns without waiting,
			// so its caller never sees a failure from perform. performAfter runs only after the
			// transaction succeeds, with a null session, outside the transaction.
			factory.withTransaction(session -> performInTransaction(session, actualFia))
			       .subscribe()
			       .with(result -> {
				       try {
					       actualFia.performAfter(null);
					       log.info("\u2705 Successfully performed action: {}", actualFia.getClass()
					                                                                    .getSimpleName());
				       } catch (Exception e) {
					       log.error("\u274c Error in performAfter for action: {}", actualFia.getClass()
					                                                                        .getSimpleName(), e);
				       }
			       }, error -> {
				       log.error("\u274c Error performing action: {}", actualFia.getClass()
				                                                                .getSimpleName(), error);
			       });
		}
	}

	Uni<Void> performInTransaction(Mutiny.Session session, PackingSessionIdentifiableAction<?> actualFia)
	{
		log.debug("\uD83D\uDCCB Performing action in transaction: {}", actualFia.getClass()
		                                                                         .getSimpleName());

		return Uni.createFrom()
		         .item(actualFia)
		         .chain(action -> {
			         // A thrown exception is turned into a failed Uni, so withTransaction rolls
			         // back and the failure reaches the subscriber, which logs it again after the
			         // onFailure hook.
			         try {
				         action.perform(session);
				         return Uni.createFrom()
				                   .voidItem();
			         } catch (Exception e) {
				         log.error("\u274c Error performing action: {}", action.getClass()
				                                                                .getSimpleName(), e);
				         return Uni.createFrom()
				                   .failure(e);
			         }
		         })
		         .onItem()
		         .invoke(() -> {
			         log.debug("\u2705 Action performed successfully: {}", actualFia.getClass()
			                                                                        .getSimpleName());
		         })
		         .onFailure()
		         .invoke(err -> {
			         log.error("\u274c Failed to perform action: {}", actualFia.getClass()
			                                                                   .getSimpleName(), err);
		         });
	}
}
