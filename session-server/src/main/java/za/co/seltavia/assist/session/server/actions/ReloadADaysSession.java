/*
 * Applies a new bonus structure to a packing session and to every result record the session holds.
 * The same enterprise, "GraderSystem" system, token and farm lookup chain runs first, then the
 * session is loaded. The bonus structure is parsed from the message's "bonus" entry. It is then
 * set on the session and on the scale, barcode and waste results kept at session level, per
 * station and per line. Scale and barcode results also get their pack instruction re-resolved from
 * the farm by file number. Waste results at session and line level get a staff multiplier equal to
 * the relevant station count. The session is then written back to the cache, and any failure is
 * logged and passed on.
 */
package za.co.seltavia.assist.session.server.actions;

import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;

import io.smallrye.mutiny.Uni;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.assist.session.server.DefaultSessionAction;
import za.co.seltavia.assist.session.server.SessionActionable;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.SessionAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.web.dto.session.PackingSessionBonusStructureDTO;

@SessionActionable(SessionAction.ReloadADayAction)
public class ReloadADaysSession extends DefaultSessionAction<ReloadADaysSession>
{
    private static final Logger log = LogManager.getLogger(ReloadADaysSession.class);

    @Override
    public Uni<Void> performReactive(Mutiny.Session session)
    {
        // The action's behavior is taken entirely from the server message: its farm id, packshed
        // id and packing session id, plus the "bonus" entry in its data map.
        UWEServerMessage serverMessage = ensureServerMessage(null);
        return processSessionBonusUpdate(session, serverMessage);
    }

    private Uni<Void> processSessionBonusUpdate(Mutiny.Session session, UWEServerMessage message)
    {
        // Only the session's hash code is logged, which lets log lines from the same reactive
        // session be grouped together.
        log.debug("🔄 Processing session bonus update for session: {}", session.hashCode());

        IPackingSessionService<?> packingSessionService = IGuiceContext.get(IPackingSessionService.class);
        IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);
        IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);

        // Every step needs the one before it. The system and token found here are reused later for
        // updateCache.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.<IEnterprise<?, ?>>getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService.<IEnterprise<?, ?>>getISystemToken(session, "GraderSystem", enterprise)
                                .chain(token -> farmService.getFarm(session, message.getFarmId(), system, token)
                                        .chain(farm -> {
                                            farm.getPackingShed(message.getPackshedId());
                                            return packingSessionService.getSession(session, message.getPackingSessionId())
                                                    .chain(packingSession -> {
                                                        // Unlike the pack instruction group refresh, a
                                                        // missing session is a failure here: the Uni fails
                                                        // with IllegalStateException, and the outer
                                                        // onFailure logs it a second time.
                                                        if (packingSession == null)
                                                        {
                                                            log.error("❌ Packing session not found for ID: {}", message.getPackingSessionId());
                                                            return Uni.createFrom().failure(new IllegalStateException("Cannot find packing session. ID: " + message.getPackingSessionId()));
                                                        }
                                                        
                                                        // The try covers only work that runs while this
                                                        // lambda executes: parsing, the walks over all
                                                        // results, and building the updateCache Uni. A
                                                        // missing "bonus" entry throws NullPointerException
                                                        // on toString, and a parse error throws from
                                                        // readValue; both are turned into a failed Uni.
                                                        // Failures that updateCache emits later bypass this
                                                        // catch and are logged only by the outer onFailure.
                                                        try
                                                        {
                                                            // Parse the bonus structure DTO from message
                                                            String bonusStructureMessage = message.getData().get("bonus").toString();
                                                            // The "bonus" text is parsed with the default object
                                                            // mapper bound in the Guice context. The one parsed
                                                            // instance is then shared by the session and every
                                                            // result record below.
                                                            PackingSessionBonusStructureDTO bonusStructure = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                                                                    .readValue(bonusStructureMessage, PackingSessionBonusStructureDTO.class);

                                                            // Update bonus structure on session
                                                            packingSession.setBonusStructure(bonusStructure);
                                                            
                                                            // Update bonus structure on all scale results references
                                                            packingSession.getScaleResults().forEach((key, value) -> {
                                                                // The bonus structure is always replaced. The pack
                                                                // instruction changes only when the farm has one for
                                                                // the record's file number, so an unknown file
                                                                // number keeps the record's current instruction
                                                                // rather than clearing it.
                                                                value.setBonusStructure(bonusStructure);
                                                                PackInstruction packInstruction = farm.getPackInstruction(value.getPackInstructionFileNumber());
                                                                if (packInstruction != null) {
                                                                    value.setPackInstruction(packInstruction);
                                                                }
                                                            });
                                                            
                                                            // Update bonus structure on all barcode results references
                                                            packingSession.getBarcodeResults().forEach((key, value) -> {
                                                                // Barcode results follow the same rule as scale
                                                                // results: bonus always set, and the instruction
                                                                // replaced only when the farm can resolve the file
                                                                // number.
                                                                value.setBonusStructure(bonusStructure);
                                                                PackInstruction packInstruction = farm.getPackInstruction(value.getPackInstructionFileNumber());
                                                                if (packInstruction != null) {
                                                                    value.setPackInstruction(packInstruction);
                                                                }
                                                            });
                                                            
                                                            // Update bonus structure & staff multiplier on all waste results references
                                                            packingSession.getWasteResults().forEach((key, value) -> {
                                                                value.setBonusStructure(bonusStructure);
                                                                // The session-level multiplier is the number of
                                                                // stations in the whole session. For example, a
                                                                // session with 8 stations gives every session-level
                                                                // waste result a multiplier of 8.
                                                                value.setStaffMultiplier(packingSession.getStations().size());
                                                            });
                                                            
                                                            // Update bonus structure on all stations
                                                            for (Station<?> station : packingSession.getStations()) {
                                                                // Update bonus structure on all station scale results references
                                                                station.getScaleResults().forEach((key, value) -> {
                                                                    // Station-level scale results get the same bonus and
                                                                    // the same conditional instruction lookup as the
                                                                    // session-level ones.
                                                                    value.setBonusStructure(bonusStructure);
                                                                    PackInstruction packInstruction = farm.getPackInstruction(value.getPackInstructionFileNumber());
                                                                    if (packInstruction != null) {
                                                                        value.setPackInstruction(packInstruction);
                                                                    }
                                                                });
                                                                
                                                                // Update bonus structure on all station barcode results references
                                                                station.getBarcodeResults().forEach((key, value) -> {
                                                                    // Station-level barcode results are handled in the
                                                                    // same way as the session-level barcode results.
                                                                    value.setBonusStructure(bonusStructure);
                                                                    PackInstruction packInstruction = farm.getPackInstruction(value.getPackInstructionFileNumber());
                                                                    if (packInstruction != null) {
                                                                        value.setPackInstruction(packInstruction);
                                                                    }
                                                                });
                                                                
                                                                // Update bonus structure on all station waste results references
                                                                station.getWasteResults().forEach((key, value) -> {
                                                                    // At station level only the bonus structure is set
                                                                    // on waste results; no staff multiplier is applied.
                                                                    value.setBonusStructure(bonusStructure);
                                                                });
                                                            }
                                                            
                                                            // Update bonus structure on all lines
                                                            packingSession.getLineMap().forEach((lId, line) -> {
                                                                // Update bonus structure on all line scale results references
                                                                line.getScaleResults().forEach((key, value) -> {
                                                                    // Line-level scale results are updated in the same
                                                                    // way, with the bonus always set and the instruction
                                                                    // replaced only when the file number resolves.
                                                                    value.setBonusStructure(bonusStructure);
                                                                    PackInstruction packInstruction = farm.getPackInstruction(value.getPackInstructionFileNumber());
                                                                    if (packInstruction != null) {
                                                                        value.setPackInstruction(packInstruction);
                                                                    }
                                                                });
                                                                
                                                                // Update bonus structure on all line barcode results references
                                                                line.getBarcodeResults().forEach((key, value) -> {
                                                                    // Line-level barcode results follow the same
                                                                    // conditional instruction rule as every other
                                                                    // barcode collection.
                                                                    value.setBonusStructure(bonusStructure);
                                                                    PackInstruction packInstruction = farm.getPackInstruction(value.getPackInstructionFileNumber());
                                                                    if (packInstruction != null) {
                                                                        value.setPackInstruction(packInstruction);
                                                                    }
                                                                });
                                                                
                                                                // Update bonus structure & staff multiplier on all line waste results references
                                                                line.getWasteResults().forEach((key, value) -> {
                                                                    value.setBonusStructure(bonusStructure);
                                                                    // The line-level multiplier counts only that line's
                                                                    // stations. For example, a line with 3 stations in
                                                                    // an 8-station session gives its waste results a
                                                                    // multiplier of 3, while session-level waste results
                                                                    // get 8.
                                                                    value.setStaffMultiplier(line.getStations().size());
                                                                });
                                                            });
                                                            
                                                            // Update the cache
                                                            return packingSessionService.updateCache(session, message.getPackingSessionId(),
                                                                            packingSession, system, token)
                                                                    .chain(() -> {
                                                                        // The success log and the completed Uni come only
                                                                        // after updateCache completes, so a failed cache
                                                                        // write never logs success.
                                                                        log.info("✅ Successfully updated bonus structure for session: {}", message.getPackingSessionId());
                                                                        return Uni.createFrom().voidItem();
                                                                    });
                                                        }
                                                        catch (Exception e)
                                                        {
                                                            // The exception is logged and then returned as a
                                                            // failure rather than rethrown, which keeps it
                                                            // inside the reactive chain.
                                                            log.error("❌ Error processing bonus structure update", e);
                                                            return Uni.createFrom().failure(e);
                                                        }
                                                    });
                                        })
                                )
                        )
                )
                .onFailure().invoke(err -> log.error("❌ Error updating bonus structure: {}", err.getMessage(), err));
    }
}
