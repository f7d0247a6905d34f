package za.co.seltavia.assist.session.server.actions;

import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.List;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.assist.session.server.DefaultSessionAction;
import za.co.seltavia.assist.session.server.SessionActionable;
import za.co.pelbeto.client.PackingMeasurementUnit;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.SessionAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.IStaffTimesheetService;
import za.co.pelbeto.server.services.IStationService;

/**
 * Session action for removing the measurement totals of an earlier packing session
 * from the current packing session.
 *
 * <p>For every scale, barcode and waste total of the old session that also exists in the
 * current session, a negative measurement unit is added to the current session totals,
 * to the matching station totals and to the staff timesheets of those stations.</p>
 *
 * <p><strong>Architecture Overview:</strong></p>
 * <ul>
 *   <li>Extends {@link DefaultSessionAction} for session management</li>
 *   <li>Implements {@link IUWESystem} for system integration</li>
 *   <li>Processes {@link SessionAction#RemoveTotalValuesFromLastSessionAction} operations</li>
 *   <li>Handles negative measurement unit creation and application</li>
 * </ul>
 *
 * <p><strong>Data Processing Flow:</strong></p>
 * <ol>
 *   <li>Farm Resolution - Resolve enterprise, system and farm context</li>
 *   <li>Session Lookup - Find target packing session</li>
 *   <li>Old Session Retrieval - Get session data to remove</li>
 *   <li>Totals Calculation - Apply negative measurement units to the session</li>
 *   <li>Timesheet Updates - Apply changes to staff timesheets</li>
 *   <li>Station Processing - Update station-level totals</li>
 *   <li>Session Cache Update - Persist changes to session cache</li>
 * </ol>
 *
 * <p><strong>Integration Points:</strong></p>
 * <ul>
 *   <li>{@link IPackingSessionService} - Manages packing session data</li>
 *   <li>{@link IFarmService} - Handles farm and pack instruction resolution</li>
 *   <li>{@link IStaffTimesheetService} - Processes staff timesheet updates</li>
 *   <li>{@link IStationService} - Updates station-level measurement data</li>
 *   <li>VertX Event Bus - Receives UWEServerMessage with removal data</li>
 * </ul>
 *
 * @see DefaultSessionAction
 * @see IUWESystem
 * @see SessionAction#RemoveTotalValuesFromLastSessionAction
 * @see UWEServerMessage
 */
@SessionActionable(value = SessionAction.RemoveTotalValuesFromLastSessionAction)
@Log4j2
public class RemoveTotalsFromSession
        extends DefaultSessionAction<RemoveTotalsFromSession>
        implements IUWESystem
{

    /**
     * Handles the removal of totals from a packing session via VertX event bus.
     *
     * <p>The removal is processed within a new transaction using the
     * UWEServerMessage carried by the event.</p>
     *
     * @param message The VertX message containing UWEServerMessage with session data
     * @return Uni<String> - "success" on completion, a failure otherwise
     */
    @VertxEventDefinition(value = "RemoveTotalsFromSession")
    public Uni<String> handleRemoveTotalsFromSession(Message<UWEServerMessage> message) {
        log.trace("🔔 Remove totals from session event received");

        // Get session factory for transaction handling
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        // The removal runs in its own transaction, so every change commits or rolls back together.
        // The reply becomes "success" only after the chain completes. A failure anywhere in the
        // chain fails the returned Uni and is logged both here and in processRemoveTotals.
        return sessionFactory.withTransaction(session -> {
                    return processRemoveTotals(session, message.body());
                })
                .onItem().transform(result -> "success")
                .onItem().invoke(() -> log.info("✅ Successfully processed totals removal"))
                .onFailure().invoke(error -> log.error("❌ Failed to process totals removal", error));
    }

    /**
     * Performs the totals removal operation for this session action.
     *
     * <p>The removal runs in a new transaction opened from the session factory, using the
     * action's server message. The result is subscribed to and only logged; this method
     * does not wait for it to complete.</p>
     *
     * @param session The Mutiny session (not used; a new transaction is opened)
     */
    @Override
    public void perform(Mutiny.Session session) throws Exception {
        log.trace("🔔 Processing totals removal via perform method");

        // The message is read once, before the transaction starts, so the lambda below works on
        // this action's message as it was at call time.
        UWEServerMessage serverMessage = getServerMessage();
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        // A Mutiny Uni does nothing until it is subscribed, so subscribe() is what starts the
        // removal. The session passed to perform is not used; the work runs in a separate
        // transaction, and its failures are only logged, never thrown to the caller.
        sessionFactory.withTransaction(transactionSession -> {
                    return processRemoveTotals(transactionSession, serverMessage);
                }).subscribe()
                .with(
                        result -> log.info("✅ Successfully processed totals removal via perform"),
                        error -> log.error("❌ Failed to process totals removal via perform", error)
                );
    }

    /**
     * Performs the totals removal operation reactively.
     *
     * <p>This method provides a reactive alternative to the perform method.
     * It processes the removal operation within the given session and returns
     * a Uni for composition with other reactive operations.</p>
     *
     * @param session The Mutiny session for database operations
     * @return Uni<Void> indicating completion of the operation
     */
    @Override
    public Uni<Void> performReactive(Mutiny.Session session) {
        // Unlike perform, this runs in the caller's session and returns the Uni, so the caller
        // decides when the work commits and sees any failure.
        var serverMessage = ensureServerMessage(null);
        return processRemoveTotals(session, serverMessage);
    }

    /**
     * Processes the removal of totals from a packing session.
     *
     * <p>This method orchestrates the complete totals removal workflow,
     * including farm resolution, session lookup, timesheet and station updates,
     * and cache persistence.</p>
     *
     * @param session The Mutiny session for database operations
     * @param message The UWEServerMessage containing session data
     * @return Uni<Void> indicating completion of the operation
     */
    private Uni<Void> processRemoveTotals(Mutiny.Session session, UWEServerMessage message) {
        log.debug("📋 Processing totals removal with session: {}", session.hashCode());

        // Get required services
        IPackingSessionService<?> packingSessionService = IGuiceContext.get(IPackingSessionService.class);
        IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);
        IStationService<?> stationService = IGuiceContext.get(IStationService.class);
        IStaffTimesheetService<?> staffTimesheetService = IGuiceContext.get(IStaffTimesheetService.class);
        IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);

        // Enterprise, system and identity token are looked up in sequence because each lookup
        // needs the previous result. The same system and token are passed to the farm lookup, the
        // station updates and both cache updates.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .chain(identityToken -> {
                                    // Get farm data for pack instruction resolution
                                    return farmService.getFarm(session, message.getFarmId(), system, identityToken)
                                            .chain(farm -> {
                                                // The packing shed is used only for its name when
                                                // each station is updated.
                                                PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());

                                                // Find the target packing session
                                                return packingSessionService.getSession(session, message.getPackingSessionId())
                                                        .chain(packingSession -> {
                                                            // A missing current session fails the Uni instead of
                                                            // throwing, so the transaction rolls back. The
                                                            // oldSessionId parse below also throws on a missing
                                                            // key or malformed UUID text; because it is thrown
                                                            // inside the chain mapper, Mutiny turns that into a
                                                            // failure too.
                                                            if (packingSession == null) {
                                                                log.error("❌ Packing session not found for ID: {}", message.getPackingSessionId());
                                                                return Uni.createFrom().failure(new IllegalStateException("Cannot find packing session. ID: " + message.getPackingSessionId()));
                                                            }

                                                            // Get old session data to remove
                                                            UUID oldSessionId = UUID.fromString(message.getData().get("oldSessionId").toString());

                                                            return packingSessionService.getSession(session, oldSessionId)
                                                                    .chain(sessionValuesToRemove -> {
                                                                        // As with the current session, a missing old session
                                                                        // ends the chain before any totals are changed.
                                                                        if (sessionValuesToRemove == null) {
                                                                            log.error("❌ Old session not found for ID: {}", oldSessionId);
                                                                            return Uni.createFrom().failure(new IllegalStateException("Cannot find old session. ID: " + oldSessionId));
                                                                        }

                                                                        // Process the totals removal
                                                                        processSessionTotals(farm, packingSession, sessionValuesToRemove);

                                                                        // Order of steps: session totals are adjusted in
                                                                        // memory first, then each station and its
                                                                        // timesheets, then the session cache. The session
                                                                        // cache is updated only after every station has
                                                                        // succeeded.
                                                                        return processStationTotals(session, farm, packingShed, packingSession,
                                                                                sessionValuesToRemove, stationService, staffTimesheetService,
                                                                                system, identityToken)
                                                                                .chain(() -> {
                                                                                    // Update session cache with changes
                                                                                    return packingSessionService.updateCache(session,
                                                                                            message.getPackingSessionId(), packingSession, system, identityToken);
                                                                                })
                                                                                .chain(() -> {
                                                                                    log.info("✅ Successfully removed totals from session: {}", packingSession.getId());
                                                                                    return Uni.createFrom().voidItem();
                                                                                });
                                                                    });
                                                        });
                                            });
                                })))
                .onFailure().invoke(error -> log.error("❌ Error processing totals removal", error));
    }

    /**
     * Processes the removal of totals at the session level.
     *
     * <p>This method applies negative measurement units to the session's scale,
     * barcode, and waste results. For each total of the old session that also
     * exists in the current session, a negative unit is added, effectively
     * subtracting the old amounts.</p>
     *
     * @param farm The Farm context for pack instruction resolution
     * @param packingSession The current packing session to update
     * @param sessionValuesToRemove The session data containing totals to remove
     */
    private void processSessionTotals(Farm<?> farm, PackingSession<?> packingSession, PackingSession<?> sessionValuesToRemove) {
        log.debug("📊 Processing session totals");

        // Process scale results - create negative measurement units
        sessionValuesToRemove.getScaleResults().forEach((uuid, totals) -> {
            var pi = farm.getPackInstruction(uuid);
            // Only pack instructions already present in the current session are adjusted. Totals
            // of the old session with no matching key are skipped, not added as new negative
            // entries.
            if (packingSession.getScaleResults().containsKey(uuid)) {
                var pmu = new PackingMeasurementUnit();
                pmu.setPackInstructionFileNumber(pi.getFileNumber());
                // For example, an old total with unitCount 120 and unitWeight 2400.5 becomes a
                // unit with count -120 and kgs -2400.5. The unit weight is what goes into kgs.
                pmu.setCount(totals.getUnitCount() * -1); // Negative to subtract
                pmu.setKgs(totals.getUnitWeight() * -1.0); // Negative to subtract
                packingSession.getScaleResults().get(uuid).addMeasurementUnit(pmu);

                log.debug("⚖️ Added negative scale measurement for instruction: {}", pi.getFileNumber());
            }
        });

        // Process barcode results - create negative measurement units
        sessionValuesToRemove.getBarcodeResults().forEach((uuid, totals) -> {
            var pi = farm.getPackInstruction(uuid);
            if (packingSession.getBarcodeResults().containsKey(uuid)) {
                var pmu = new PackingMeasurementUnit();
                pmu.setPackInstructionFileNumber(pi.getFileNumber());
                pmu.setCount(totals.getUnitCount() * -1); // Negative to subtract
                pmu.setKgs(totals.getUnitWeight() * -1.0); // Negative to subtract
                // This unit is flagged as barcode, unlike the scale units above, even when the
                // same pack instruction key is involved.
                pmu.setBarcode(true);
                packingSession.getBarcodeResults().get(uuid).addMeasurementUnit(pmu);

                log.debug("📊 Added negative barcode measurement for instruction: {}", pi.getFileNumber());
            }
        });

        // Process waste results - create negative measurement units
        sessionValuesToRemove.getWasteResults().forEach((uuid, totals) -> {
            // Waste entries carry no pack instruction file number, so there is no pack instruction
            // lookup here. Matching is still by key, and only keys present in the current session
            // are adjusted.
            if (packingSession.getWasteResults().containsKey(uuid)) {
                var pmu = new PackingMeasurementUnit();
                pmu.setCount(totals.getUnitCount() * -1);
                pmu.setKgs(totals.getUnitWeight() * -1.0);
                pmu.setWaste(true);
                packingSession.getWasteResults().get(uuid).addMeasurementUnit(pmu);

                log.debug("🗑️ Added negative waste measurement");
            }
        });
    }

    /**
     * Processes the removal of totals at the station level.
     *
     * <p>This method iterates through each station in the old session data and
     * applies the negative measurements to the staff timesheets of the matching
     * current station and to the station totals, updating both through their
     * services. Stations missing from the current session are skipped.</p>
     *
     * @param session The Mutiny session for database operations
     * @param farm The Farm context for pack instruction resolution
     * @param packingShed The PackingShed context
     * @param packingSession The current packing session to update
     * @param sessionValuesToRemove The session data containing totals to remove
     * @param stationService The station service for station updates
     * @param staffTimesheetService The timesheet service for staff updates
     * @param system The system context
     * @param identityToken The identity token for security
     * @return Uni<Void> indicating completion of the station processing
     */
    private Uni<Void> processStationTotals(Mutiny.Session session, Farm<?> farm, PackingShed<?> packingShed,
                                           PackingSession<?> packingSession, PackingSession<?> sessionValuesToRemove,
                                           IStationService<?> stationService, IStaffTimesheetService<?> staffTimesheetService,
                                           ISystems<?, ?> system, UUID... identityToken) {
        log.trace("🔄 Processing station totals");

        // Each station is chained onto the previous one, so stations are handled one after another
        // on the same reactive session, which does not allow concurrent operations. With no old
        // stations, this returns an already completed Uni.
        Uni<Void> result = Uni.createFrom().voidItem();

        // Process each station in the old session data
        for (Station<?> stationValuesToRemove : sessionValuesToRemove.getStations()) {
            // The station lookup runs when the chain step executes, not while the chain is being
            // built.
            result = result.chain(() -> {
                Station<?> station = packingSession.getStation(stationValuesToRemove.getStationNumber());
                // A station of the old session that is not in the current session is skipped with
                // a warning and does not fail the removal.
                if (station == null) {
                    log.warn("⚠️ Station not found in current session: {}", stationValuesToRemove.getStationNumber());
                    return Uni.createFrom().voidItem();
                }

                // Timesheets are loaded by the current session id and the station number, so only
                // staff of the matching current station are adjusted.
                return staffTimesheetService.getStaffTimeSheets(session, packingSession.getId(), station.getStationNumber(), true)
                        .chain(timesheets -> {
                            // Process timesheet updates
                            processTimesheets(farm, stationValuesToRemove, station, timesheets);

                            log.info("🔄 Updating station timesheets: {} in packing session: {}", station.getStationNumber(), packingSession.getId());

                            // Timesheets are written before the station's own results are
                            // adjusted. If the timesheet update fails, this station's update and
                            // all later stations are skipped.
                            return staffTimesheetService.updateCache(session, true, packingSession.getId(), timesheets)
                                    .chain(() -> {
                                        // Process station results
                                        processStationResults(farm, stationValuesToRemove, station);

                                        log.info("🔄 Updating station: {} in packing session: {}", station.getStationNumber(), packingSession.getId());

                                        var line = packingSession.getLine(station);
                                        // The grader number is one more than the station number;
                                        // for example, station 3 uses grader 4.
                                        var grader = farm.getSystemPackingShed().getGrader(station.getStationNumber() + 1);

                                        // The result of updateStation is discarded; only its
                                        // completion or failure moves the chain on.
                                        return stationService.updateStation(session, farm.getName(), farm,
                                                packingShed.getName(), line, station.getStationNumber(),
                                                packingSession, grader, station, system, identityToken)
                                                .replaceWithVoid();
                                    });
                        });
            });
        }

        return result;
    }

    /**
     * Processes timesheet updates for individual staff members.
     *
     * <p>This method updates each staff member's timesheet by applying negative
     * measurement units from the old station data. It handles scale, barcode,
     * and waste measurements by creating negative units and adding them to
     * the existing timesheet records.</p>
     *
     * @param farm The Farm context for pack instruction resolution
     * @param stationValuesToRemove The station data containing totals to remove
     * @param station The current station to update
     * @param timesheets The list of staff timesheets to process
     */
    private void processTimesheets(Farm<?> farm, Station<?> stationValuesToRemove, Station<?> station, List<PackingStaffTimesheet> timesheets) {
        log.debug("👤 Processing timesheets for station: {}", station.getStationNumber());

        for (var timesheet : timesheets) {
            // Process scale results in timesheet
            stationValuesToRemove.getScaleResults().forEach((uuid, totals) -> {
                var pi = farm.getPackInstruction(uuid);
                // As at session level, only keys already on the timesheet get a negative unit.
                if (timesheet.getScaleResults().containsKey(uuid)) {
                    var pmu = new PackingMeasurementUnit();
                    pmu.setPackInstructionFileNumber(pi.getFileNumber());
                    pmu.setCount(totals.getUnitCount() * -1);
                    pmu.setKgs(totals.getUnitWeight() * -1.0);
                    timesheet.getScaleResults().get(uuid).addMeasurementUnit(pmu);
                }
            });

            // Process barcode results in timesheet
            stationValuesToRemove.getBarcodeResults().forEach((uuid, totals) -> {
                var pi = farm.getPackInstruction(uuid);
                if (timesheet.getBarcodeResults().containsKey(uuid)) {
                    var pmu = new PackingMeasurementUnit();
                    pmu.setPackInstructionFileNumber(pi.getFileNumber());
                    pmu.setCount(totals.getUnitCount() * -1);
                    pmu.setKgs(totals.getUnitWeight() * -1.0);
                    pmu.setBarcode(true);
                    timesheet.getBarcodeResults().get(uuid).addMeasurementUnit(pmu);
                }
            });

            // Process waste results in timesheet
            stationValuesToRemove.getWasteResults().forEach((uuid, totals) -> {
                // Waste units on timesheets, like those on sessions, carry no pack instruction
                // file number.
                if (timesheet.getWasteResults().containsKey(uuid)) {
                    var pmu = new PackingMeasurementUnit();
                    pmu.setCount(totals.getUnitCount() * -1);
                    pmu.setKgs(totals.getUnitWeight() * -1.0);
                    pmu.setWaste(true);
                    timesheet.getWasteResults().get(uuid).addMeasurementUnit(pmu);
                }
            });
        }
    }

    /**
     * Processes station-level measurement results.
     *
     * <p>This method updates the station's own measurement totals by applying
     * negative units from the old station data. It separately handles scale,
     * barcode, and waste measurements.</p>
     *
     * @param farm The Farm context for pack instruction resolution
     * @param stationValuesToRemove The station data containing totals to remove
     * @param station The current station to update
     */
    private void processStationResults(Farm<?> farm, Station<?> stationValuesToRemove, Station<?> station) {
        log.debug("🔄 Processing station results for station: {}", station.getStationNumber());

        // Process scale results for the station
        stationValuesToRemove.getScaleResults().forEach((uuid, totals) -> {
            var pi = farm.getPackInstruction(uuid);
            // Station results follow the same rules as session totals: same keys only, negated
            // count and weight, and a barcode or waste flag on those kinds.
            if (station.getScaleResults().containsKey(uuid)) {
                var pmu = new PackingMeasurementUnit();
                pmu.setPackInstructionFileNumber(pi.getFileNumber());
                pmu.setCount(totals.getUnitCount() * -1);
                pmu.setKgs(totals.getUnitWeight() * -1.0);
                station.getScaleResults().get(uuid).addMeasurementUnit(pmu);
            }
        });

        // Process barcode results for the station
        stationValuesToRemove.getBarcodeResults().forEach((uuid, totals) -> {
            var pi = farm.getPackInstruction(uuid);
            if (station.getBarcodeResults().containsKey(uuid)) {
                var pmu = new PackingMeasurementUnit();
                pmu.setPackInstructionFileNumber(pi.getFileNumber());
                pmu.setCount(totals.getUnitCount() * -1);
                pmu.setKgs(totals.getUnitWeight() * -1.0);
                pmu.setBarcode(true);
                station.getBarcodeResults().get(uuid).addMeasurementUnit(pmu);
            }
        });

        // Process waste results for the station
        stationValuesToRemove.getWasteResults().forEach((uuid, totals) -> {
            if (station.getWasteResults().containsKey(uuid)) {
                var pmu = new PackingMeasurementUnit();
                pmu.setCount(totals.getUnitCount() * -1);
                pmu.setKgs(totals.getUnitWeight() * -1.0);
                pmu.setWaste(true);
                station.getWasteResults().get(uuid).addMeasurementUnit(pmu);
            }
        });
    }
}
