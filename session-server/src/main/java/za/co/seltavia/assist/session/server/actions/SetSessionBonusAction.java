/*
 * Applies a bonus structure from an incoming server message to a cached packing session and then
 * tells other services about it. The path runs through one chain: look up the enterprise, the
 * GraderSystem system and its token, then the farm and the packing session. Next it turns the
 * "bonus" payload into a typed DTO and stamps it onto every result and per-hour total in the
 * session. It then writes the session back to the cache, publishes a farm action that flags the
 * bonus step as done, and sends one staff action per distinct staff member found on the session's
 * timesheets. Each step runs only after the one before it succeeds, so a failure anywhere skips
 * everything after it.
 */
package za.co.seltavia.assist.session.server.actions;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Multi;
import io.smallrye.mutiny.Uni;

import java.util.HashMap;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.assist.session.server.DefaultSessionAction;
import za.co.seltavia.assist.session.server.SessionActionable;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.FarmAction;
import za.co.pelbeto.constants.actions.FarmIdentifiableAction;
import za.co.pelbeto.constants.actions.PropagationPolicy;
import za.co.pelbeto.constants.actions.SessionAction;
import za.co.pelbeto.constants.actions.StaffIdentifiableAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.actions.UweServerMessagePropagation;
import za.co.pelbeto.constants.enumerations.StaffAction;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.IStaffTimesheetService;
import za.co.pelbeto.web.dto.session.PackingSessionBonusStructureDTO;

/**
 * Handles bonus structure configuration updates during a packing session.
 * 
 * The bonus structure is applied to the session and all its totals, the session
 * metadata flag "doneBonusStructure" is set to true via FarmAction, and the bonus
 * structure is propagated to the timesheets of the staff in the session.
 */
@Log4j2
@SessionActionable(SessionAction.SetSessionBonusAction)
public class SetSessionBonusAction 
        extends DefaultSessionAction<SetSessionBonusAction>
        implements IUWESystem {
    
    /**
     * Entry point for the session action framework; it runs inside the Mutiny session the caller
     * supplies and opens no transaction of its own. Failures are logged here and still returned to
     * the caller.
     */
    @Override
    public Uni<Void> performReactive(Mutiny.Session session) {
        log.trace("🔔 Processing session bonus update via performReactive");
        
        // Gets the message that carries the farm, packshed and packing session ids and the "bonus"
        // payload, which all later steps read.
        UWEServerMessage serverMessage = ensureServerMessage(null);
        
        // The returned Uni completes only after the cache update and both publish steps have run.
        return processSetSessionBonus(session, serverMessage)
            .onFailure().invoke(err -> log.error("❌ Error in performReactive for session bonus update", err));
    }
    
    /**
     * Each nested chain needs values from the chains around it: the farm lookup needs the system
     * and the identity token, and the cache update reuses them. Flattening the nesting would lose
     * those variables. The services are fetched from the Guice context on each call rather than
     * held in fields.
     */
    private Uni<Void> processSetSessionBonus(Mutiny.Session session, UWEServerMessage message) {
        log.trace("📋 Processing session bonus update with session: {}", session.hashCode());
        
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
                                                // Parsing, applying and building the cache update
                                                // all sit inside this try, so a thrown exception
                                                // becomes a failed Uni instead of breaking out of
                                                // the chain lambda.
                                                try {
                                                    // Extract bonus data from message
                                                    Object bonusObj = message.getData().get("bonus");
                                                    PackingSessionBonusStructureDTO bonusStructure;
                                                    // Three payload shapes are accepted for "bonus": an
                                                    // already typed DTO, a JSON string, or a Map such as
                                                    // a deserialised JSON object. For example, a string
                                                    // like {"...":...} is parsed with readValue, and a
                                                    // LinkedHashMap is converted field by field with
                                                    // convertValue.
                                                    if (bonusObj instanceof PackingSessionBonusStructureDTO dto) {
                                                        bonusStructure = dto;
                                                    } else if (bonusObj instanceof CharSequence) {
                                                        var om = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper);
                                                        // A malformed JSON string throws here, and the catch
                                                        // below turns it into a failed Uni.
                                                        bonusStructure = om.readValue(bonusObj.toString(), PackingSessionBonusStructureDTO.class);
                                                        // Keep message.data in sync with the typed object for downstream steps
                                                        message.getData().put("bonus", bonusStructure);
                                                    } else if (bonusObj instanceof java.util.Map<?,?>) {
                                                        var om = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper);
                                                        // convertValue maps a Map's keys onto the DTO's
                                                        // properties with the shared ObjectMapper, so it
                                                        // uses the same settings as the string path.
                                                        bonusStructure = om.convertValue(bonusObj, PackingSessionBonusStructureDTO.class);
                                                        // Normalize message.data to the typed object for consistency
                                                        message.getData().put("bonus", bonusStructure);
                                                    } else {
                                                        // A missing "bonus" key (null) or any other type,
                                                        // such as a Number, stops the whole update before
                                                        // the session is touched.
                                                        throw new IllegalStateException("Unsupported bonus payload type: " + (bonusObj == null ? "null" : bonusObj.getClass()));
                                                    }
                                                    
                                                    // Apply bonus structure to session and all components
                                                    applyBonusStructure(farm, packingSession, bonusStructure);
                                                    
                                                    // Update cache
                                                    return packingSessionService.updateCache(session, message.getPackingSessionId(), 
                                                                packingSession, system, identityToken)
                                                        .chain(() -> {
                                                            // Notify farm metadata completion
                                                            publishBonusMetadataDone(message);
                                                            // Propagate bonus JSON to each staff member's timesheet
                                                            return publishStaffTimesheetBonusUpdates(session, message, farm, packingSession, bonusStructure)
                                                                    .replaceWithVoid();
                                                        });
                                                        
                                                } catch (Exception e) {
                                                    log.error("❌ Error processing bonus structure update", e);
                                                    return Uni.createFrom().failure(e);
                                                }
                                            });
                                    })
                            )
                    )
            )
            .onFailure().invoke(error -> log.error("❌ Error processing session bonus update", error));
    }
    
    /**
     * Apply bonus structure to session and all its components
     */
    private void applyBonusStructure(Farm<?> farm, PackingSession<?> packingSession, PackingSessionBonusStructureDTO bonusStructure) {
        // Changes the session graph in place, and the same DTO instance is shared by every node. A
        // later change to that DTO object would therefore show up everywhere. Nothing here is
        // saved to a store; the caller persists the change through updateCache.
        log.debug("🔄 Applying bonus structure to session: {}", packingSession.getId());
        
        // Set on main session
        packingSession.setBonusStructure(bonusStructure);
        
        // Apply to session scale results
        packingSession.getScaleResults().forEach((k, v) -> 
        {
            // The per-hour totals sit one level below each result, so they need the bonus set on
            // them as well.
            v.setBonusStructure(bonusStructure);
            v.getPerHourTotals().forEach((k2, v2) -> v2.setBonusStructure(bonusStructure));
            // The pack instruction is looked up by the result's file number. When the farm has no
            // match, the result keeps whatever instruction it already had instead of being
            // cleared.
            PackInstruction packInstruction = farm.getPackInstruction(v.getPackInstructionFileNumber());
            if (packInstruction != null) {
                v.setPackInstruction(packInstruction);
            }
        });
        
        // Apply to session barcode results
        packingSession.getBarcodeResults().forEach((k, v) -> 
        {
            v.setBonusStructure(bonusStructure);
            v.getPerHourTotals().forEach((k2, v2) -> v2.setBonusStructure(bonusStructure));
            PackInstruction packInstruction = farm.getPackInstruction(v.getPackInstructionFileNumber());
            if (packInstruction != null) {
                v.setPackInstruction(packInstruction);
            }
        });
            
        // Apply to session waste results
        packingSession.getWasteResults().forEach((k, v) -> 
        {
            v.setBonusStructure(bonusStructure);
            v.getPerHourTotals().forEach((k2, v2) -> v2.setBonusStructure(bonusStructure));
            // Session-level waste is scaled by how many stations the whole session has. For
            // example, a session with 12 stations gives each waste result a staff multiplier of
            // 12.
            v.setStaffMultiplier(packingSession.getStations().size());
        });
        // Apply to all stations
        for (Station<?> station : packingSession.getStations()) {

            // Station-level results repeat the session-level pass, so each station's own totals
            // carry the same bonus.
            station.getScaleResults().forEach((k, v) -> 
            {
                v.setBonusStructure(bonusStructure);
                v.getPerHourTotals().forEach((k2, v2) -> v2.setBonusStructure(bonusStructure));
                PackInstruction packInstruction = farm.getPackInstruction(v.getPackInstructionFileNumber());
                if (packInstruction != null) {
                    v.setPackInstruction(packInstruction);
                }
            });
            station.getBarcodeResults().forEach((k, v) -> 
            {
                v.setBonusStructure(bonusStructure);
                v.getPerHourTotals().forEach((k2, v2) -> v2.setBonusStructure(bonusStructure));
                PackInstruction packInstruction = farm.getPackInstruction(v.getPackInstructionFileNumber());
                if (packInstruction != null) {
                    v.setPackInstruction(packInstruction);
                }
            });
            // Station waste only gets the bonus; it is given no pack instruction and no staff
            // multiplier, unlike session-level and line-level waste.
            station.getWasteResults().forEach((k, v) -> 
            {
                v.setBonusStructure(bonusStructure);
                v.getPerHourTotals().forEach((k2, v2) -> v2.setBonusStructure(bonusStructure));
            });
        }
        
        // Apply to all lines
        packingSession.getLineMap().forEach((lId, line) -> 
        {
            // Line-level results get the same treatment as the session level. Each line's waste is
            // scaled by that line's own station count.
            line.getScaleResults().forEach((k, v) -> 
            {
                v.setBonusStructure(bonusStructure);
                v.getPerHourTotals().forEach((k2, v2) -> v2.setBonusStructure(bonusStructure));
                PackInstruction packInstruction = farm.getPackInstruction(v.getPackInstructionFileNumber());
                if (packInstruction != null) {
                    v.setPackInstruction(packInstruction);
                }
            });
            line.getBarcodeResults().forEach((k, v) -> 
            {
                v.setBonusStructure(bonusStructure);
                v.getPerHourTotals().forEach((k2, v2) -> v2.setBonusStructure(bonusStructure));
                PackInstruction packInstruction = farm.getPackInstruction(v.getPackInstructionFileNumber());
                if (packInstruction != null) {
                    v.setPackInstruction(packInstruction);
                }
            });
            line.getWasteResults().forEach((k, v) -> 
            {
                v.setBonusStructure(bonusStructure);
                v.getPerHourTotals().forEach((k2, v2) -> v2.setBonusStructure(bonusStructure));
                // For example, a line with 4 stations sets a multiplier of 4 on each of its waste
                // results, while the session-level waste above uses the total across all lines.
                v.setStaffMultiplier(line.getStations().size());
            });
        });
        
        log.debug("✅ Successfully applied bonus structure to all components");
    }

    /**
     * For each staff linked via PackingStaffTimesheet for this session,
     * emit a staff action to propagate the bonus structure JSON into the
     * corresponding staff member's timesheet.
     */
    private Uni<Void> publishStaffTimesheetBonusUpdates(Mutiny.Session session,
                                                        UWEServerMessage sourceMessage,
                                                        Farm<?> farm,
                                                        PackingSession<?> packingSession,
                                                        PackingSessionBonusStructureDTO bonusStructure) {
        try {
            // The bonus is serialised once, so every staff message carries the same JSON string.
            // Downstream it arrives in the CharSequence shape that the parser above also accepts.
            String bonusJson = writeValueAsString(bonusStructure);
            IStaffTimesheetService<?> timesheetService = IGuiceContext.get(IStaffTimesheetService.class);
            // The timesheets are fetched with the same Mutiny session, so the read takes part in
            // the caller's session.
            return timesheetService.getSessionTimeSheetsMap(session, packingSession.getId())
                .chain(timesheets -> {
                    // Staff numbers are de-duplicated and kept in first-seen order. For example,
                    // timesheets for staff 7, 7, 12 and one with a null number give {7, 12}, so
                    // two messages are published.
                    java.util.Set<Integer> staffNumbers = (timesheets == null)
                            ? java.util.Collections.emptySet()
                            : timesheets.stream()
                                .map(PackingStaffTimesheet::getStaffMemberNumber)
                                .filter(Objects::nonNull)
                                .collect(Collectors.toCollection(java.util.LinkedHashSet::new));
                    if (staffNumbers == null || staffNumbers.isEmpty()) {
                        log.debug("ℹ️ No staff associated to session {} for timesheet bonus update", packingSession.getId());
                        // A session with no timesheets, or only ones with null staff numbers,
                        // completes normally without publishing anything.
                        return Uni.createFrom().voidItem();
                    }
                    // Publishing happens as a side effect for each staff number. The list is
                    // collected only to count how many were sent, for the log line.
                    return Multi.createFrom().iterable(staffNumbers)
                        .onItem().invoke(staffNumber -> {
                            UWEServerMessage msg = new UWEServerMessage();
                            // Each staff gets a new message seeded from the source message under
                            // PropagationPolicy.SET_IF_ABSENT. The per-staff "bonus" and
                            // "staffNumber" keys are then added, so staff messages do not share
                            // one data map.
                            UweServerMessagePropagation.populate(sourceMessage, msg, PropagationPolicy.SET_IF_ABSENT);
                            msg.getData().put("bonus", bonusJson);
                            msg.getData().put("staffNumber", staffNumber);
                            StaffIdentifiableAction<?> staffAction = new StaffIdentifiableAction<>(msg);
                            staffAction.setStaffAction(StaffAction.UpdateTimeSheetBonusStructureAction);
                            // Use injected staff publisher
                            staffUpdatePublisher.publish(staffAction);
                        })
                        .collect().asList()
                        .onItem().invoke(list -> log.info("📤 Published timesheet bonus update for {} staff in session {}", list.size(), packingSession.getId()))
                        .replaceWithVoid();
                });
        } catch (Exception e) {
            // This catch only covers errors thrown while building the chain, such as a
            // serialisation failure. It swallows them so the overall update still succeeds;
            // failures from the timesheet query itself are not caught here and reach the caller's
            // Uni.
            log.error("❌ Failed to publish staff timesheet bonus updates for session {}", packingSession.getId(), e);
            return Uni.createFrom().voidItem();
        }
    }
    
    /**
     * Publish FarmAction to signal session metadata completion
     */
    private void publishBonusMetadataDone(UWEServerMessage message) {
        // Runs synchronously and never throws. A publish failure is only logged, so the staff
        // timesheet updates still go out afterwards.
        try {
            // Populate message data with metadata flag expected by handlers
            if (message.getData() == null) {
                message.setData(new HashMap<>());
            }
            // The flag is written into the source message's own data map as the string "true", so
            // the farm action built from it carries the flag. This also leaves the flag in the
            // message that the staff messages are seeded from later.
            message.getData().put("doneBonusStructure", "true");
            
            // Create FarmIdentifiableAction with specific farm action
            FarmIdentifiableAction<?> fia = new FarmIdentifiableAction<>(message);
            fia.setFarmAction(FarmAction.SessionMetaDataDoneConfigureBonusStructure);
            
            // Publish farm update
            farmUpdatePublisher.publish(fia);

            log.debug("📤 Published FarmAction.SessionMetaDataDoneConfigureBonusStructure for session {}", message.getPackingSessionId());
            
        } catch (Exception e) {
            log.error("❌ Failed to publish bonus metadata done update", e);
        }
    }

    // Vert.x publishers via Guice @Named qualifiers
    @Inject
    @Named("FarmUpdate")
    private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;

    /**
     * Both publishers are field-injected with Guice names. They must be bound before an instance
     * is used, or the publish calls will have no target.
     */
    @Inject
    @Named("StaffUpdate")
    private VertxEventPublisher<StaffIdentifiableAction<?>> staffUpdatePublisher;
}
