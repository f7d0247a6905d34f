/*
 * Listens on the Vert.x event bus address packingSession.update and persists each packing session
 * it receives. Each message carries a session key, the session as JSON and a list of identity
 * tokens. These are parsed on the event loop, then updatePackingSession hands the write to a
 * one-thread shared worker executor. There the session's state item is rewritten first, then its
 * scale, barcode and waste result items, and any missing result item is created and linked to the
 * session's arrangement. Success and failure are only logged; the sender gets no reply.
 */
package za.co.pelbeto.packing.server;

import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IArrangementsService;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements.IArrangement;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedpersistence.lambda.TransactionalCallable;
import com.guicedee.guicedpersistence.lambda.TransactionalConsumer;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.WorkerExecutor;
import io.vertx.core.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.zip.GZIPOutputStream;

import lombok.extern.java.Log;

import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.server.dbfields.PackingSessionClassifications;

/**
 * Verticle for updating PackingSession instances
 */
@Log
@SuppressWarnings("rawtypes")
public class PackingSessionUpdateVerticle
		extends AbstractVerticle
		implements IUWESystem
{
	/**
	 * Created in start and used by updatePackingSession, so start must run before any update is
	 * handled.
	 */
	private WorkerExecutor executor;

	public void start(Promise<Void> startPromise)
	{
		// The pool size of 1 means blocking updates queued on this named shared executor run one
		// at a time, in the order they were submitted.
		executor = vertx.createSharedWorkerExecutor("session-update-vertical", 1);

		vertx.eventBus()
		     .consumer("packingSession.update", message -> {
			     // A body that is not a JsonObject, or a malformed key or token in the next lines,
			     // throws here before any update is queued.
			     JsonObject packingSessionUpdateEvent = (JsonObject) message.body();
			     UUID sessionKey = UUID.fromString(packingSessionUpdateEvent.getString("sessionKey"));
			     // The session is rebuilt from the JSON string under the session field. Its state
			     // id, arrangement and result lists drive every write below.
			     PackingSession session = new PackingSession().fromJson(packingSessionUpdateEvent.getString("session"));
			     // The system is looked up by name for each message and passed to every read and
			     // write below.
			     ISystems system = IActivityMasterService.getISystem("GraderSystem");
			     // Each array element is turned into a string and parsed as a UUID. If the
			     // identityToken array is absent, getJsonArray returns null and the stream call
			     // throws.
			     List<UUID> identityTokens = packingSessionUpdateEvent.getJsonArray("identityToken")
			                                                          .stream()
			                                                          .map(Object::toString)
			                                                          .map(UUID::fromString)
			                                                          .toList();

			     // Errors are logged here as well as inside updatePackingSession, so one failure
			     // gives two SEVERE log entries.
			     updatePackingSession(sessionKey, session, system, identityTokens.toArray(new UUID[0]))
					     .onSuccess(v -> log.fine("Successfully updated PackingSession: " + sessionKey))
					     .onFailure(err -> log.log(Level.SEVERE, "Failed to update PackingSession: " + sessionKey, err));
		     });

		// Start completes at once and does not wait for the consumer registration to finish.
		startPromise.complete();
	}

	/**
	 * Updates a packing session and its support resources
	 */
	private Future<Void> updatePackingSession(UUID sessionKey, PackingSession<?> session, ISystems<?, ?> system, UUID... identityToken)
	{
		// Turns the executeBlocking result into a Future<Void> that carries only success or the
		// failure cause.
		Promise<Void> promise = Promise.promise();

		executor.executeBlocking(
				                        TransactionalCallable.of(() -> {
					                        try
					                        {
						                        // The state is written before the support resources.
						                        // If the state write throws, the result items are
						                        // not touched.
						                        handleSessionStateUpdate(session, system, identityToken);
						                        handleSupportResourceUpdates(session, system, identityToken);
						                        return null;
					                        }
					                        catch (Exception e)
					                        {
						                        log.log(Level.SEVERE, "Error updating PackingSession: " + sessionKey, e);
						                        // Rethrowing makes the blocking task fail. That
						                        // fails the promise below and triggers the onFailure
						                        // log in start.
						                        throw e;
					                        }
				                        })
                                )
		        .onComplete(result -> {
			        if (result.succeeded()) {promise.complete();} else {promise.fail(result.cause());}
		        });

		return promise.future();
	}

	/**
	 * Updates the main session state data
	 */
	private void handleSessionStateUpdate(PackingSession<?> session, ISystems<?, ?> system, UUID... identityToken) throws IOException
	{
		IResourceItemService<?> resourceItemService = IGuiceContext.get(IResourceItemService.class);

		IResourceItem resourceItem = resourceItemService.findByUUID(session.getStateId());
		// The state is stored as the session's JSON in UTF-8 bytes, and it is gzip-compressed only
		// when the session's compressed flag is set.
		byte[] sessionDataBytes = session.toJson()
		                                 .getBytes(StandardCharsets.UTF_8);

		if (session.isCompressed())
		{
			sessionDataBytes = compressData(sessionDataBytes);
		}

		// If no item is found for the state id, nothing is written and no item is created; the
		// method returns normally.
		if (resourceItem != null)
		{
			resourceItem.updateData(sessionDataBytes, system, identityToken);
			log.fine("Updated session state data for ID: " + session.getStateId());
		}
	}

	/**
	 * Updates all support resources (scale results, barcode results, waste results)
	 */
	private void handleSupportResourceUpdates(PackingSession<?> session, ISystems<?, ?> system, UUID... identityToken)
	{
		// The arrangement links the three result items. Each item is found by its classification
		// name, and the item written is the secondary of the match.
		IArrangement<?, ?> arrangement = session.getDb();
		IResourceItemService<?> resourceItemService = IGuiceContext.get(IResourceItemService.class);

		try
		{
			// Lookups run in the order scale, barcode, waste. orElseThrow turns the first empty
			// result into NoSuchElementException, which leaves earlier items already updated and
			// later ones untouched.
			IResourceItem<?, ?> riScale = arrangement.findResourceItem(
							                                                 PackingSessionClassifications.PackingSessionScaleResults.toString(),
							                                                 null,
							                                                 system,
							                                                 true,
							                                                 true,
							                                                 identityToken)
					                                                           .orElseThrow().getSecondary();
			// Each result list is serialized to a JSON string and stored as UTF-8 bytes. Unlike
			// the state, it is never compressed.
			riScale.updateData(writeValueAsString(session.getScaleResults()).getBytes(StandardCharsets.UTF_8), system, identityToken);

			IResourceItem<?, ?> riBarcode = arrangement.findResourceItem(
							                                                   PackingSessionClassifications.PackingSessionBarcodeResults.toString(),
							                                                   null,
							                                                   system,
							                                                   true,
							                                                   true,
							                                                   identityToken)
					                                                             .orElseThrow().getSecondary();
			riBarcode.updateData(writeValueAsString(session.getBarcodeResults()).getBytes(StandardCharsets.UTF_8), system, identityToken);

			IResourceItem<?, ?> riWaste = arrangement.findResourceItem(
							                                                 PackingSessionClassifications.PackingSessionWasteResults.toString(),
							                                                 null,
							                                                 system,
							                                                 true,
							                                                 true,
							                                                 identityToken)
					                                                           .orElseThrow().getSecondary();
			riWaste.updateData(writeValueAsString(session.getWasteResults()).getBytes(StandardCharsets.UTF_8), system, identityToken);
		}
		catch (NoSuchElementException e)
		{
			// Only NoSuchElementException lands here. Other failures, such as one from updateData,
			// propagate and fail the whole update.
			log.log(Level.FINE, "Missing resource items for session. Attempting creation.", e);
			IArrangementsService<?> arrangementsService = IGuiceContext.get(IArrangementsService.class);

			// All three types are passed in. createResourceItem returns early for any type the
			// arrangement already links, so only missing items are created, each holding the
			// session's current results.
			createResourceItem(
					session.getScaleResults(),
					arrangement,
					"PackingSessionScaleResults",
					resourceItemService,
					arrangementsService, system, identityToken);

			createResourceItem(
					session.getBarcodeResults(),
					arrangement,
					"PackingSessionBarcodeResults",
					resourceItemService,
					arrangementsService, system, identityToken);

			createResourceItem(
					session.getWasteResults(),
					arrangement,
					"PackingSessionWasteResults",
					resourceItemService,
					arrangementsService, system, identityToken);
		}
	}

	/**
	 * Helper method to create missing resource items
	 */
	void createResourceItem(Object data, IArrangement<?, ?> arrangement, String type, IResourceItemService<?> resourceItemService, IArrangementsService<?> arrangementsService, ISystems<?, ?> system, UUID[] identityTokens)
	{
		try
		{
			// Only a missing item is created; one the arrangement already links is kept.
			if (arrangement.findResourceItem(type, null, system, true, true, identityTokens).isPresent())
			{
				return;
			}
			// create returns before the item exists. Exceptions thrown synchronously reach the
			// catch below; a failed creation or link is logged when the future fails.
			CompletableFuture<IResourceItem<?, ?>> resource = resourceItemService.create(
					type,
					(String) arrangement.getId(),
					writeValueAsBytes(data),
					system, identityTokens);

			// Once creation completes, the arrangement is looked up again by its id. The new item,
			// fetched again by the UUID parsed from its id, is attached under the same type.
			// Nothing waits on this future, so updatePackingSession may report success before the
			// link exists.
			resource.thenAccept(TransactionalConsumer.of(resourceItem ->
					                                             arrangementsService.find(
							                                                                (String) arrangement.getId()
							                                                                ).addOrReuseResourceItem(type,
					                                                                resourceItemService.findByUUID(UUID.fromString((String) resourceItem.getId())),
					                                                                null,
					                                                                system,identityTokens)))
			        .exceptionally(e -> {
				        // Returning null ends the chain. The failure is only logged and never
				        // reaches the update's future.
				        log.log(Level.SEVERE, "Failed to create or link resource item of type " + type, e);
				        return null;
			        });

		}
		catch (Exception e)
		{
			// Catches exceptions thrown synchronously by the lookup or by create, so one failing
			// type does not stop the other two from being attempted.
			log.log(Level.SEVERE, "Failed to create resource item of type " + type, e);
		}
	}

	/**
	 * Compresses byte array data using GZIP
	 */
	private byte[] compressData(byte[] dataBytes) throws IOException
	{
		// Both streams close in reverse order on exit. Closing the in-memory stream has no effect.
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream(); GZIPOutputStream gzipStream = new GZIPOutputStream(baos))
		{

			gzipStream.write(dataBytes);
			// finish writes the remaining compressed data and the gzip trailer. Without it the
			// buffer would hold an incomplete gzip stream.
			gzipStream.finish();
			return baos.toByteArray();
		}
	}
}
