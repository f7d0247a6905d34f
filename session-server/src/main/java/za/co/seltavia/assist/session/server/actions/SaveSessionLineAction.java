package za.co.seltavia.assist.session.server.actions;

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

import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.assist.session.server.DefaultSessionAction;
import za.co.seltavia.assist.session.server.SessionActionable;
import za.co.pelbeto.client.packinstruction.PackInstructionGroup;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.FarmAction;
import za.co.pelbeto.constants.actions.FarmIdentifiableAction;
import za.co.pelbeto.constants.actions.SessionAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.web.dto.session.PackingSessionLineDTO;

/**
 * Session action for saving session line data with pack instruction group information.
 *
 * <p>This class is responsible for processing session line save operations including:
 * publishing a farm update that marks the session lines as done, updating the packing
 * session line, managing the pack instruction group for stations within the line, and
 * persisting the session through the packing session service.</p>
 *
 * <p><strong>Architecture Overview:</strong></p>
 * <ul>
 *   <li>Extends {@link DefaultSessionAction} for session management</li>
 *   <li>Implements {@link IUWESystem} for system integration</li>
 *   <li>Processes {@link SessionAction#SetLinePackingGroupAction} operations</li>
 *   <li>Publishes a {@link FarmAction#SessionMetaDataDoneLines} farm update before saving</li>
 * </ul>
 *
 * <p><strong>Data Processing Flow:</strong></p>
 * <ol>
 *   <li>Message Reception - Event bus receives session line save request</li>
 *   <li>Metadata Update - Done lines farm update is published</li>
 *   <li>Session Retrieval - Current packing session is loaded</li>
 *   <li>Line Lookup - Target session line is found by ID</li>
 *   <li>Pack Instruction Resolution - Pack instructions are resolved from farm context</li>
 *   <li>Group Assignment - Pack instruction group is set on session line</li>
 *   <li>Station Propagation - Group is propagated to associated stations</li>
 *   <li>Cache Update - Session is updated in cache</li>
 * </ol>
 *
 * <p><strong>Integration Points:</strong></p>
 * <ul>
 *   <li>{@link IPackingSessionService} - Manages packing session data</li>
 *   <li>{@link IFarmService} - Resolves farm and pack instruction data</li>
 *   <li>FarmUpdate publisher - Receives the done lines farm action</li>
 *   <li>VertX Event Bus - Receives UWEServerMessage with session data</li>
 * </ul>
 *
 * @see DefaultSessionAction
 * @see IUWESystem
 * @see UWEServerMessage
 */
@SessionActionable(value = SessionAction.SetLinePackingGroupAction)
@Log4j2
public class SaveSessionLineAction
        extends DefaultSessionAction<SaveSessionLineAction>
        implements IUWESystem
{

    // Guice injects the publisher named "FarmUpdate"; it receives the done lines farm action
    // before each save.
    @Inject
    @Named("FarmUpdate")
    private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;

    /**
     * Handles session line save requests from the VertX event bus.
     *
     * <p>This method publishes the done lines farm update for the incoming
     * UWEServerMessage and then performs the save operation within a
     * transaction context.</p>
     *
     * @param message The VertX event bus message containing {@link UWEServerMessage}
     * @return A Uni containing "success" on completion, a failure otherwise
     */
    @VertxEventDefinition(value = "SaveSessionLine")
    public Uni<String> handleSaveSessionLine(Message<UWEServerMessage> message)
    {
        log.info("🔔 Save session line event received");
        // The same message object is used both to build the farm action and to run the save.
        UWEServerMessage serverMessage = message.body();

        // Update session meta data to mark done lines
        FarmIdentifiableAction<?> fia = new FarmIdentifiableAction<>(serverMessage);
        // The farm action is built and published before the transaction is opened. It is sent
        // whether or not the session save later succeeds.
        fia.setFarmAction(FarmAction.SessionMetaDataDoneLines);
        serverMessage.getData().put("doneLines", "true");

        // Publish the action to update session meta data
        farmUpdatePublisher.publish(fia);

        // Get session factory for transaction handling
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        // The save runs in its own transaction and is mapped to "success" only after the chain
        // completes. A failure returns a failed Uni.
        return sessionFactory.withTransaction(session -> {
                    return process(session, serverMessage);
                })
                .onItem().invoke(() -> log.info("✅ Session saved (metadata already updated and listener notified)"))
                .onItem().transform(x -> "success")
                .onFailure().invoke(err -> log.error("❌ Failed to save session line", err));
    }

    /**
     * Performs the save operation reactively within an existing session context.
     *
     * <p>This method is called as part of the session action execution pipeline.
     * It publishes the done lines farm update and processes the session line save
     * operation using the server message context and the provided Mutiny session.</p>
     *
     * @param session The Mutiny session to use for database operations
     * @return A Uni<Void> representing the completion of the operation
     */
    @Override
    public Uni<Void> performReactive(Mutiny.Session session)
    {
        // This path repeats the handler's publish steps but uses the caller's session, so the
        // caller controls when the save commits.
        UWEServerMessage serverMessage = ensureServerMessage(null);

        log.info("🔔 Saving session line via performReactive");

        // Update session meta data to mark done lines
        FarmIdentifiableAction<?> fia = new FarmIdentifiableAction<>(serverMessage);
        fia.setFarmAction(FarmAction.SessionMetaDataDoneLines);
        serverMessage.getData().put("doneLines", "true");

        // Publish the action to update session meta data
        farmUpdatePublisher.publish(fia);

        // The farm update has already been published at this point, whatever the outcome of the
        // save.
        return process(session, serverMessage)
                .onItem().invoke(() -> log.info("✅ Session saved via performReactive (metadata already updated and listener notified)"))
                .onFailure().invoke(err -> log.error("❌ Failed to save session via performReactive", err));
    }

    /**
     * Processes the core session line save operation.
     *
     * <p>This method orchestrates the entire session line save workflow:
     * <ol>
     *   <li>Service resolution from dependency injection</li>
     *   <li>Enterprise and system context resolution</li>
     *   <li>Farm data loading for pack instruction resolution</li>
     *   <li>Packing session retrieval</li>
     *   <li>Session line lookup and pack instruction assignment</li>
     *   <li>Station pack instruction group propagation</li>
     *   <li>Cache update with modified session data</li>
     * </ol>
     *
     * @param session The Mutiny session for database operations
     * @param message The UWEServerMessage containing session line data
     * @return A Uni<Void> representing the completion of the operation
     */
    private Uni<Void> process(Mutiny.Session session, UWEServerMessage message)
    {
        // Resolve required services from dependency injection
        IPackingSessionService<?> packingSessionService = IGuiceContext.get(IPackingSessionService.class);
        IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);
        IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);

        // Enterprise, system and identity token are resolved in sequence; the system and token are
        // needed again for the farm lookup and the session cache update.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .chain(identityToken -> farmService.getFarm(session, message.getFarmId(), system, identityToken)
                                        .chain(farm -> {
                                            // A missing farm fails the Uni, so no session changes
                                            // are made or written.
                                            if (farm == null)
                                            {
                                                log.error("❌ Farm not found for ID: {}", message.getFarmId());
                                                return Uni.createFrom().failure(new IllegalStateException("Cannot find farm. ID: " + message.getFarmId()));
                                            }

                                            PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                                            // An unknown packshed id falls back to the farm's
                                            // system packing shed instead of failing.
                                            if (packingShed == null)
                                            {
                                                log.debug("ℹ️ Packing shed not found for ID: {}, using system shed", message.getPackshedId());
                                                packingShed = farm.getSystemPackingShed();
                                            }

                                            return packingSessionService.getSession(session, message.getPackingSessionId())
                                                    .chain(packingSession -> {
                                                        if (packingSession == null)
                                                        {
                                                            log.error("❌ Packing session not found for ID: {}", message.getPackingSessionId());
                                                            return Uni.createFrom().failure(new IllegalStateException("Cannot find packing session. ID: " + message.getPackingSessionId()));
                                                        }

                                                        // The "sessionLine" entry is read as a
                                                        // PackingSessionLineDTO, and its id must be UUID
                                                        // text. A wrong shape or bad text throws inside the
                                                        // chain, which turns into a failed Uni.
                                                        PackingSessionLineDTO lineDto = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).convertValue(message.getData().get("sessionLine"), PackingSessionLineDTO.class);
                                                        SessionLine packingSessionLine = packingSession.getLine(UUID.fromString(lineDto.getId()));

                                                        // A line without a group gets a new, empty group
                                                        // attached first. The fields set below then land on
                                                        // the group the line already holds.
                                                        var pig = packingSessionLine.getPackInstructionGroup();
                                                        if (pig == null)
                                                        {
                                                            pig = new PackInstructionGroup();
                                                            packingSessionLine.setPackInstructionGroup(pig);
                                                        }
                                                        // An id supplied in the DTO replaces the group's id.
                                                        // Otherwise the existing id is kept, and a random
                                                        // one is generated only when there is none. This
                                                        // means the group always has an id before the
                                                        // stations copy it.
                                                        if (lineDto.getPackInstructionGroupDTO() != null && lineDto.getPackInstructionGroupDTO().getId() != null)
                                                        {
                                                            pig.setId(lineDto.getPackInstructionGroupDTO().getId());
                                                        }

                                                        if (pig.getId() == null)
                                                        {
                                                            pig.setId(UUID.randomUUID());
                                                        }
                                                        // Each of the five instruction slots is replaced
                                                        // only when the DTO supplies it; a slot the DTO
                                                        // leaves null keeps its current value. The
                                                        // instruction is looked up from the farm by id, so
                                                        // the group holds the farm's pack instruction, not
                                                        // the DTO's.
                                                        if (lineDto.getPackInstructionGroupDTO() != null && lineDto.getPackInstructionGroupDTO().getInstruction1() != null)
                                                        {
                                                            pig.setInstruction1(farm.getPackInstruction(lineDto.getPackInstructionGroupDTO().getInstruction1().getId()));
                                                        }
                                                        if (lineDto.getPackInstructionGroupDTO() != null && lineDto.getPackInstructionGroupDTO().getInstruction2() != null)
                                                        {
                                                            pig.setInstruction2(farm.getPackInstruction(lineDto.getPackInstructionGroupDTO().getInstruction2().getId()));
                                                        }
                                                        if (lineDto.getPackInstructionGroupDTO() != null && lineDto.getPackInstructionGroupDTO().getInstruction3() != null)
                                                        {
                                                            pig.setInstruction3(farm.getPackInstruction(lineDto.getPackInstructionGroupDTO().getInstruction3().getId()));
                                                        }
                                                        if (lineDto.getPackInstructionGroupDTO() != null && lineDto.getPackInstructionGroupDTO().getInstruction4() != null)
                                                        {
                                                            pig.setInstruction4(farm.getPackInstruction(lineDto.getPackInstructionGroupDTO().getInstruction4().getId()));
                                                        }
                                                        if (lineDto.getPackInstructionGroupDTO() != null && lineDto.getPackInstructionGroupDTO().getInstruction5() != null)
                                                        {
                                                            pig.setInstruction5(farm.getPackInstruction(lineDto.getPackInstructionGroupDTO().getInstruction5().getId()));
                                                        }

                                                        // Every station on the line gets the same group
                                                        // object and its id. A line with no stations map is
                                                        // left as is.
                                                        if (packingSessionLine.getStationsMap() != null)
                                                        {
                                                            packingSessionLine.getStationsMap().values()
                                                                    .forEach(station -> {
                                                                        station.setPackInstructionGroup(packingSessionLine.getPackInstructionGroup());
                                                                        station.setPackInstructionGroupID(packingSessionLine.getPackInstructionGroup().getId());
                                                                    });
                                                        }

                                                        // The whole packing session, including the changed
                                                        // line and stations, is written back through the
                                                        // session service cache.
                                                        return packingSessionService.updateCache(session, message.getPackingSessionId(), packingSession, system, identityToken)
                                                                .replaceWithVoid();
                                                    });
                                        }))));
    }
}
