/*
 * Assigns a pack-instruction group to one line of a packing session, or to every line, and pushes
 * the change through the cache and the farm update stream. It can be started in two ways: as a
 * Vert.x event consumer that opens its own transaction, or through the session-action framework
 * with a session the caller provides. Both lead into one chain that resolves the enterprise, the
 * system and its token, the farm and the session. It then builds the group from the message's
 * "sessionLine" DTO, copies it onto the line and its stations, updates the cache, and publishes
 * two farm metadata actions in a fixed order.
 */
package za.co.seltavia.assist.session.server.actions;

import com.google.common.base.Strings;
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

import java.util.HashMap;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.assist.session.server.DefaultSessionAction;
import za.co.seltavia.assist.session.server.SessionActionable;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.PackInstructionGroup;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.FarmAction;
import za.co.pelbeto.constants.actions.FarmIdentifiableAction;
import za.co.pelbeto.constants.actions.SessionAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.web.dto.session.PackInstructionGroupDTO;
import za.co.pelbeto.web.dto.session.PackingSessionLineDTO;

/**
 * Handler for setting session line packing groups
 * Extends DefaultSessionAction and adds event handler functionality
 */
@Log4j2
@SessionActionable(SessionAction.SetLinePackingGroupAction)
public class SetSessionLinePackingGroupAction 
        extends DefaultSessionAction<SetSessionLinePackingGroupAction> 
        implements IUWESystem
{
    
    /**
     * Event handler for set session line packing group events
     */
    @VertxEventDefinition("SetSessionLinePackingGroup")
    public Uni<String> handleSetSessionLinePackingGroup(Message<UWEServerMessage> message) {
        // Consumer for the "SetSessionLinePackingGroup" event. It replies with the string
        // "success" only after the transaction has committed; a failure reaches the sender as a
        // failed reply.
        log.trace("🔔 Set session line packing group event received");
        
        // Get session factory from guice context
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        
        // withTransaction opens a session, runs the whole chain in it and commits when the Uni
        // completes, or rolls back on failure.
        return sessionFactory.withTransaction(session -> 
                processSetSessionLinePackingGroup(session, message.body()))
            .onItem().transform(result -> "success")
            .onItem().invoke(() -> log.info("✅ Successfully processed session line packing group update"))
            .onFailure().invoke(error -> log.error("❌ Failed to process session line packing group update", error));
    }
    
    /**
     * Framework path: it runs inside the session the caller supplies and uses the message obtained
     * through ensureServerMessage instead of an event body.
     */
    @Override
    public Uni<Void> performReactive(Mutiny.Session session) {
        log.trace("🔔 Processing session line packing group update via performReactive");
        UWEServerMessage serverMessage = ensureServerMessage(null);
        return processSetSessionLinePackingGroup(session, serverMessage)
            .onItem().invoke(() -> log.info("✅ Successfully processed session line packing group update via performReactive"))
            .onFailure().invoke(err -> log.error("❌ Failed to process session line packing group update via performReactive", err));
    }
    
    /**
     * Processes session line packing group update within a transaction
     */
    private Uni<Void> processSetSessionLinePackingGroup(Mutiny.Session session, UWEServerMessage message) {
        // Services come from the Guice context on each call. The nesting keeps system and
        // identityToken in scope for updateCache at the end.
        log.trace("📋 Processing session line packing group update with session: {}", session.hashCode());
        
        // Get services
        IPackingSessionService<?> packingSessionService = IGuiceContext.get(IPackingSessionService.class);
        IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);
        IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);
        
        // Get system and enterprise
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
            .chain(enterprise -> 
                IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                    .chain(system -> 
                        IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                            .chain(identityToken -> 
                                farmService.getFarm(session, message.getFarmId(), system, identityToken)
                                    .chain(farm -> {
                                        farm.getPackingShed(message.getPackshedId());
                                        return packingSessionService.getSession(session, message.getPackingSessionId())
                                            .chain(packingSession -> {
                                                // A missing session ends the chain with a failed Uni
                                                // before anything is changed, so no cache write or
                                                // farm action happens.
                                                if (packingSession == null) {
                                                    log.error("❌ Packing session not found for ID: {}", message.getPackingSessionId());
                                                    return Uni.createFrom().failure(new IllegalStateException("Cannot find packing session. ID: " + message.getPackingSessionId()));
                                                }
                                                // Extract packing group data
                                                String lineId = extractLineId(message);
                                                // Every call starts with a new random group id. When
                                                // the DTO below carries no group, this id is the one
                                                // the stations receive.
                                                String packingGroupId = UUID.randomUUID().toString();
                                                PackInstructionGroup packInstructionGroup = new PackInstructionGroup();
                                                try {
                                                    packInstructionGroup.setId(UUID.fromString(packingGroupId));
                                                } catch (Exception e) {
                                                    log.warn("⚠️ Invalid packingGroupId format: {}", packingGroupId, e);
                                                }
                                                 // The "sessionLine" value, usually a Map, is
                                                 // converted into the DTO. Jackson returns null for a
                                                 // null input, and the instanceof check below then
                                                 // skips the DTO branch entirely.
                                                 PackingSessionLineDTO line = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).convertValue(message.getData().get("sessionLine"), PackingSessionLineDTO.class);
                                                if (line instanceof PackingSessionLineDTO) {
                                                    PackInstructionGroupDTO pigDto = line.getPackInstructionGroupDTO();
                                                    
                                                            // line.getId() must be a UUID string or fromString
                                                            // throws. An id that parses but is not on this
                                                            // session throws an exception, which Mutiny turns
                                                            // into a failure of the returned Uni.
                                                            SessionLine sessionLine = packingSession.getLine(UUID.fromString(line.getId()));
                                                            if(sessionLine == null)
                                                            {
                                                                throw new UnsupportedOperationException("The session line id does not exist on this session");
                                                            }
                                                    if (pigDto != null) {
                                                         // The DTO's group id is kept, as SaveSessionLineAction keeps it
                                                         packInstructionGroup.setId(pigDto.getId() != null ? pigDto.getId() : UUID.randomUUID());
                                                         if (pigDto.getInstruction1() != null) {
                                                             // DTO instructions 1 to 5 map to group slots 0 to 4,
                                                             // and each is resolved against the farm's pack
                                                             // instructions by id. A null instruction in the DTO
                                                             // leaves its slot untouched.
                                                             packInstructionGroup.setInstruction(0, farm.getPackInstruction(pigDto.getInstruction1().getId()));
                                                         }
                                                         if (pigDto.getInstruction2() != null) {
                                                             packInstructionGroup.setInstruction(1, farm.getPackInstruction(pigDto.getInstruction2().getId()));
                                                         }
                                                         if (pigDto.getInstruction3() != null) {
                                                             packInstructionGroup.setInstruction(2, farm.getPackInstruction(pigDto.getInstruction3().getId()));
                                                         }
                                                         if (pigDto.getInstruction4() != null) {
                                                             packInstructionGroup.setInstruction(3, farm.getPackInstruction(pigDto.getInstruction4().getId()));
                                                         }
                                                         if (pigDto.getInstruction5() != null) {
                                                             packInstructionGroup.setInstruction(4, farm.getPackInstruction(pigDto.getInstruction5().getId()));
                                                         }
                                                         // Only the line named in the DTO gets the group
                                                         // here. The station pass below picks its lines from
                                                         // "sessionLineId" instead.
                                                         sessionLine.setPackInstructionGroup(packInstructionGroup);
                                                    }
                                                }
                                                // Apply to stations
                                                applyPackingGroupToStations(packingSession, lineId, packInstructionGroup);
                                                
                                                // Update cache
                                                return packingSessionService.updateCache(session, message.getPackingSessionId(), 
                                                            packingSession, system, identityToken)
                                                    .chain(() -> updateSessionMetadata(message));
                                            });
                                    })
                            )
                    )
            )
            .onFailure().invoke(error -> log.error("❌ Error processing session line packing group update", error));
    }
    
    /**
     * Extract line ID from message
     */
    private String extractLineId(UWEServerMessage message) {
        // Returns the id only when "sessionLineId" is a non-empty string. A null or "" value
        // returns null, which makes the station pass apply the group to every line.
        if(!Strings.isNullOrEmpty((String) message.getData().get("sessionLineId")))
        {
           return message.getData().get("sessionLineId").toString();
        }
        return null;
    }
    
    /**
     * Apply packing group to stations
     */
    private void applyPackingGroupToStations(PackingSession<?> packingSession, String lineId, PackInstructionGroup packInstructionGroup) {
        // Sets the group object and its id on each line and on each station in that line's station
        // map. All of them share one group instance, so a later change to it shows up on every
        // holder.
        log.debug("🔄 Applying packing group to stations");
        
        // If a specific line is provided, only apply to stations in that line
        if (lineId != null) {
            // A malformed lineId makes UUID.fromString throw. An id that parses but matches no
            // line changes nothing and gives no error.
            SessionLine line = packingSession.getLine(UUID.fromString(lineId));
            if (line != null) {
                line.setPackInstructionGroup(packInstructionGroup);
                if (line.getStationsMap() != null) {
                    for (Station<?> station : line.getStationsMap().values()) {
                        station.setPackInstructionGroup(packInstructionGroup);
                        station.setPackInstructionGroupID(packInstructionGroup.getId());
                        log.debug("✅ Applied packing group to station: {}", station.getStationNumber());
                    }
                }
            }
        } else {
            // Apply to all lines and stations
            for (SessionLine line : packingSession.getLineMap().values()) {
            
                // With no lineId, every line and every station gets the same group. For example, a
                // session with 3 lines of 4 stations ends with 15 holders sharing one group.
                line.setPackInstructionGroup(packInstructionGroup);
                if (line.getStationsMap() != null) {
                    for (Station<?> station : line.getStationsMap().values()) {
                        station.setPackInstructionGroup(packInstructionGroup);
                        station.setPackInstructionGroupID(packInstructionGroup.getId());
                        log.debug("✅ Applied packing group to station: {}", station.getStationNumber());
                    }
                }
            }
        }
    }
    
    /**
     * Guice-injected publisher for farm actions. Both metadata actions below go through it, in the
     * order they are published.
     */
    @Inject
    @Named("FarmUpdate")
    private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;

    /**
     * Update session metadata status
     */
    private Uni<Void> updateSessionMetadata(UWEServerMessage message) {
        // Publishes synchronously and returns an already completed Uni, so the transaction commits
        // only after both publish calls have returned.
        log.trace("📊 Updating session metadata");
        
        // Check if all lines have pack groups (simplified logic)
        boolean allLinesHaveGroups = true; // This would need real logic based on session data
        
        FarmIdentifiableAction<?> fia = new FarmIdentifiableAction<>(message);
        fia.setFarmAction(FarmAction.SessionMetaDataDoneGroups);

        if (!allLinesHaveGroups) {
            message.getData().put("doneGroups", "false");
        } else {
            message.getData().put("doneGroups", "true");
        }
        // The first farm action reports the groups step with "doneGroups" in the shared message
        // data.
        farmUpdatePublisher.publish(fia);
        
        log.debug("📤 Published farm update with doneGroups: {}", allLinesHaveGroups);

        // Publish a follow-up message marking the packshed configuration as not done
        FarmIdentifiableAction<?> packshedAction = new FarmIdentifiableAction<>(message);
        // The second action is built from the same message and reports the packshed configuration
        // step as not done by setting "donePackshed" to "false".
        packshedAction.setFarmAction(FarmAction.SessionMetaDataDoneConfigurePackingshed);
        if (message.getData() == null) {
            message.setData(new HashMap<>());
        }
        message.getData().put("donePackshed", "false");
        farmUpdatePublisher.publish(packshedAction);
        log.trace("📤 Published farm update with donePackshed: false");

        // Nothing here waits for the event bus to deliver; completion means both publish calls
        // returned, not that handlers processed them.
        return Uni.createFrom().voidItem();
    }
}
