package za.co.seltavia.assist.session.server.implementations;

import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IClassificationService;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.systems.ISystemUpdate;
import com.guicedee.activitymaster.fsdm.client.services.systems.SortedUpdate;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.pairing.Pair;

import io.smallrye.mutiny.Uni;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.ArrayUtils;
import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.server.dbfields.StaffClassifications;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.ISessionLineService;
import za.co.pelbeto.server.services.ISessionMetaDataService;
import za.co.pelbeto.server.services.IStationService;
import za.co.pelbeto.web.dto.session.PackingSessionMetaDataDTO;

/**
 * System update that refreshes bonus structures, pack instructions and station running
 * totals on the existing sessions of the system farm. This update runs reactively,
 * processing packing sheds sequentially using Mutiny Uni chains.
 */
@Log4j2
@SortedUpdate(sortOrder = 731, taskCount = 5, force = false)
public class Session2024Update implements ISystemUpdate, IUWESystem {

    /**
     * Injected fields are filled by Guice, so this update only works when the runner obtains it
     * from the injector.
     */
    @Inject
    private IResourceItemService<?> resourceItemService;

    @Inject
    private IPackingSessionService<?> packingSessionService;

    @Inject
    private IFarmService<?> farmService;

    @Inject
    private IClassificationService<?> classificationService;

    @Inject
    private ISessionMetaDataService sessionMetaDataService;

    /**
     * Main update method that processes the sessions of the system farm.
     * Retrieves the farm and its packing sheds, then processes them sequentially.
     *
     * @param session The Hibernate reactive session
     * @return Uni<Boolean> indicating success/failure of the update
     */

    @Override
    public Uni<Boolean> update(Mutiny.Session session, IEnterprise<?,?> enterprise) {
        // The session hash code only ties the log lines of one run together.
        log.info("🔄 Starting Sessions 2024 Update with session: {}", session.hashCode());
        ISessionLineService<?> lineService = IGuiceContext.get(ISessionLineService.class);
        IStationService<?> stationService = IGuiceContext.get(IStationService.class);

        log.debug("🔄 Using system farm ID: {}", getSystemFarmId());
        // All the work happens lazily inside the returned Uni; nothing below runs until the caller
        // subscribes.
        logProgress("Sessions 2024 Update", "Checking for sessions 2024 applicable updates...");

// Get a specific ISystems instance by code
        return IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                .chain(system-> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                        .map(token-> new Pair<>(system, token))) // System Installation ID
                .chain(pair-> {
                    ISystems<?, ?> system = pair.getKey();
                    UUID token = pair.getValue();
                    // The grader checksum classification is created before the farm lookup, so it
                    // runs even when no system farm is configured.
                    return classificationService.create(session, StaffClassifications.StaffMemberGraderChecksums, system, StaffClassifications.StaffMemberClassifications, token).chain(()-> {
                        // Without a system farm there are no sessions to refresh, and the update
                        // still reports success.
                        if(getSystemFarmId() == null)
                        {
                            return Uni.createFrom().item(true);
                        }
                        // A NullPointerException from the lookup is turned into a null farm, which
                        // the next step treats as nothing to update.
                        return farmService.getFarm(session, getSystemFarmId(), system, token)
                                .onFailure(NullPointerException.class)
                                .recoverWithNull()
                                .chain(farm -> {
                                    if (farm != null) {
                                        // Building this list only assembles Unis; no shed is
                                        // processed until processSequentially subscribes to them
                                        // one after another.
                                        List<Uni<Boolean>> shedProcessingOperations = new ArrayList<>();

                                        // Create operations for each packing shed
                                        for (PackingShed<?> packingShed : farm.getPackingSheds()) {
                                            // Null entries in the shed list are skipped rather
                                            // than failing the update.
                                            if (packingShed != null) {
                                                Uni<Boolean> shedOperation = processPackingShed(
                                                        session, farm, packingShed, system, token, lineService, stationService);
                                                shedProcessingOperations.add(shedOperation);
                                            }
                                        }

                                        // Process all sheds sequentially
                                        return processSequentially(shedProcessingOperations)
                                                .map(results -> true);
                                    }
                                    // A missing farm still counts as a successful update.
                                    return Uni.createFrom().item(true);
                                });
                    });
                })
                .onItem().invoke(()-> logProgress("Sessions 2024 Update", "✅ Finished with update..."))
                .onFailure().invoke(error -> log.error("❌ Error in Sessions 2024 Update", error));
    }

    /**
     * Processes all sessions in a packing shed sequentially.
     *
     * @param session Hibernate session
     * @param farm Farm containing the packing shed
     * @param packingShed Packing shed to process
     * @param system System context
     * @param token Security token
     * @param lineService Session line service
     * @param stationService Station service
     * @return Uni<Boolean> indicating success/failure of shed processing
     */
    private Uni<Boolean> processPackingShed(Mutiny.Session session,
                                            Farm<?> farm,
                                            PackingShed<?> packingShed,
                                            ISystems<?, ?> system, UUID token, ISessionLineService<?> lineService, IStationService<?> stationService) {
        log.debug("🔄 Processing packing shed: {}", packingShed.getName());

        // A failure here is logged and then passed on unchanged, so it stops the remaining sheds
        // and fails the whole update.
        return sessionMetaDataService.getPackingShedSessionMetaData(session, packingShed)
                .chain(metadataList -> {
                    // Process all sessions in this shed sequentially
                    List<Uni<Boolean>> sessionProcessingOperations = new ArrayList<>();

                    // An empty metadata list yields an empty sequence, and the shed still reports
                    // true.
                    for (PackingSessionMetaDataDTO metadata : metadataList) {
                        // Process this session
                        Uni<Boolean> sessionOperation = processSession(
                                session, farm, packingShed, metadata, system, token, lineService, stationService);
                        sessionProcessingOperations.add(sessionOperation);
                    }

                    // Process all sessions sequentially and combine results
                    return processSequentially(sessionProcessingOperations)
                            .map(results -> true);
                })
                .onFailure().invoke(error ->
                        log.error("❌ Error processing packing shed: {}", packingShed.getName(), error));
    }

    /**
     * Processes a single session wrapped for sequential processing.
     *
     * @param session Hibernate session
     * @param farm Farm context
     * @param packingShed Packing shed context
     * @param metadata Session metadata
     * @param system System context
     * @param token Security token
     * @param lineService Session line service
     * @param stationService Station service
     * @return Uni<Boolean> indicating success/failure of session processing
     */
    private Uni<Boolean> processSession(Mutiny.Session session,
                                        Farm<?> farm,
                                        PackingShed<?> packingShed,
                                        PackingSessionMetaDataDTO metadata,
                                        ISystems<?, ?> system, UUID token, ISessionLineService<?> lineService, IStationService<?> stationService) {

        // Each session is loaded, patched in memory, then saved; a failed load or save fails this
        // Uni and stops the sessions that follow it in the shed.
        return packingSessionService.getSession(session, metadata.getPackingSessionId())

                .chain(packingSession -> {
                    // A session listed in the metadata but not found is logged and skipped without
                    // failing the shed.
                    if (packingSession == null) {
                        log.warn("⚠️ Packing session not found for ID: {}", metadata.getPackingSessionId());
                        return Uni.createFrom().item(true);
                    }

                    log.info("🔄 Updating session: {}", packingSession.getReportName());
                    // All in-memory changes are applied before any save, so the line, station and
                    // cache writes store the refreshed values.
                    updatePackInstructionResults(packingSession, farm);
                    // The station and line saves share the reactive session, so they run one after
                    // another, and a failed save fails this session.
                    List<Uni<Boolean>> saves = new ArrayList<>();

                    // Process each line sequentially
                    for (Map.Entry<UUID, SessionLine> entry : packingSession.getLineMap().entrySet()) {
                        SessionLine line = entry.getValue();
                        updateSessionLine(line, packingSession, farm);

                        // Process stations in this line
                        for (Station<?> station : line.getStations()) {
                            // Station results are refreshed before the running values are padded,
                            // so a station save carries both changes.
                            updateStation(station, packingSession, farm);
                            saves.add(updateStationRunningValues(station, line, packingSession, farm, packingShed, session, system, token, stationService));
                        }

                        // Update line after its stations
                        saves.add(lineService.updateSessionLine(session,
                                        farm.getName(),
                                        farm,
                                        packingShed.getName(),
                                        packingShed,
                                        line.getName(),
                                        packingSession,
                                        line,
                                        system, token)
                                .onItem().invoke(() -> log.debug("✅ Updated line: {}", line.getName()))
                                .onFailure().invoke(error -> log.error("❌ Error updating line: {}", line.getName(), error))
                                .map(result -> true));
                    }

                    // Update entire session at the end and return that result
                    return processSequentially(saves).chain(() -> packingSessionService.updateCache(session, packingSession.getId(), packingSession, system, token))
                            .onItem().invoke(() ->
                                    log.info("✅ Finished updating session: {}", packingSession.getReportName()));
                })
                .map(result -> true)
                .onFailure().invoke(error ->
                        log.error("❌ Error processing session: {}", metadata.getReportName(), error));
    }

    /**
     * Updates pack instruction results in a session.
     * This is a synchronous method that modifies objects without database calls.
     */
    @SuppressWarnings("unchecked")
    private void updatePackInstructionResults(PackingSession<?> packingSession, Farm<?> farm) {
        // Update scale results
        packingSession.getScaleResults().forEach((key, value) -> {
            // Every scale result always takes the session's bonus structure, but its pack
            // instruction is replaced only when the farm has one for that file number.
            int packInstructionFileNumber = value.getPackInstructionFileNumber();
            PackInstruction packInstruction = farm.getPackInstruction(packInstructionFileNumber);
            value.setBonusStructure(packingSession.getBonusStructure());
            if (packInstruction != null) {
                value.setPackInstruction(packInstruction);
            }
        });

        // Update barcode results
        packingSession.getBarcodeResults().forEach((key, value) -> {
            // Barcode results follow the same rule as scale results: the bonus structure is always
            // set, and the pack instruction only when found.
            int packInstructionFileNumber = value.getPackInstructionFileNumber();
            PackInstruction packInstruction = farm.getPackInstruction(packInstructionFileNumber);
            value.setBonusStructure(packingSession.getBonusStructure());
            if (packInstruction != null) {
                value.setPackInstruction(packInstruction);
            }
        });

        // Update waste results
        packingSession.getWasteResults().forEach((key, value) -> {
            value.setBonusStructure(packingSession.getBonusStructure());
            // At session level, the waste staff multiplier is the session's station count, so 4
            // stations give a multiplier of 4.
            value.setStaffMultiplier(packingSession.getStations().size());
        });
    }

    /**
     * Updates session line results.
     * This is a synchronous method that modifies objects without database calls.
     */
    @SuppressWarnings("unchecked")
    private void updateSessionLine(SessionLine line, PackingSession<?> packingSession, Farm<?> farm) {
        // Update scale results
        line.getScaleResults().forEach((key, value) -> {
            int packInstructionFileNumber = value.getPackInstructionFileNumber();
            PackInstruction packInstruction = farm.getPackInstruction(packInstructionFileNumber);
            value.setBonusStructure(packingSession.getBonusStructure());
            if (packInstruction != null) {
                value.setPackInstruction(packInstruction);
            }
        });

        // Update barcode results
        line.getBarcodeResults().forEach((key, value) -> {
            int packInstructionFileNumber = value.getPackInstructionFileNumber();
            PackInstruction packInstruction = farm.getPackInstruction(packInstructionFileNumber);
            value.setBonusStructure(packingSession.getBonusStructure());
            if (packInstruction != null) {
                value.setPackInstruction(packInstruction);
            }
        });

        // Update waste results
        line.getWasteResults().forEach((key, value) -> {
            value.setBonusStructure(packingSession.getBonusStructure());
            // At line level, the multiplier counts only this line's stations, not the whole
            // session's.
            value.setStaffMultiplier(line.getStations().size());
        });
    }

    /**
     * Updates station results.
     * This is a synchronous method that modifies objects without database calls.
     */
    @SuppressWarnings("unchecked")
    private void updateStation(Station<?> station, PackingSession<?> packingSession, Farm<?> farm) {
        // Update scale results
        station.getScaleResults().forEach((key, value) -> {
            int packInstructionFileNumber = value.getPackInstructionFileNumber();
            PackInstruction packInstruction = farm.getPackInstruction(packInstructionFileNumber);
            value.setBonusStructure(packingSession.getBonusStructure());
            if (packInstruction != null) {
                value.setPackInstruction(packInstruction);
            }
        });

        // Update barcode results
        station.getBarcodeResults().forEach((key, value) -> {
            int packInstructionFileNumber = value.getPackInstructionFileNumber();
            PackInstruction packInstruction = farm.getPackInstruction(packInstructionFileNumber);
            value.setBonusStructure(packingSession.getBonusStructure());
            if (packInstruction != null) {
                value.setPackInstruction(packInstruction);
            }
        });

        // Update waste results
        station.getWasteResults().forEach((key, value) -> {
            // Station waste results receive only the bonus structure; no staff multiplier is set
            // at this level.
            value.setBonusStructure(packingSession.getBonusStructure());
        });
    }

    /**
     * Pads the station running totals and counts to six slots if needed,
     * and answers the save of the station (or true when nothing was padded).
     */
    @SuppressWarnings("unchecked")
    private Uni<Boolean> updateStationRunningValues(Station<?> station,
                                            SessionLine line,
                                            PackingSession<?> packingSession,
                                            Farm<?> farm,
                                            PackingShed<?> packingShed,
                                            Mutiny.Session session,
                                            ISystems<?, ?> system,
                                            UUID token,
                                            IStationService<?> stationService) {
        // The station is saved only when at least one array was padded.
        boolean updated = false;

        // Check and update running totals if needed
        if (station.getGraderIndexRunningTotals().length != 6) {
            log.info("🔄 Updating Station {} running totals on {}",
                    station.getStationNumber(),
                    packingSession.getReportName());

            // Missing slots are appended as zeros; for example, a length of 4 gives newSlots 2, so
            // the array becomes [a, b, c, d, 0.0, 0.0].
            int newSlots = 6 - station.getGraderIndexRunningTotals().length;
            // Arrays longer than six are logged but left as they are, and they do not trigger a
            // save.
            if (newSlots > 0) {
                // Add missing slots
                for (int i = 0; i < newSlots; i++) {
                    station.setGraderIndexRunningTotals(
                            ArrayUtils.add(station.getGraderIndexRunningTotals(), 0.0));
                }
                updated = true;
            }
        }

        // Check and update running counts if needed
        if (station.getGraderIndexRunningCounts().length != 6) {
            log.info("🔄 Updating Station {} running counts on {}",
                    station.getStationNumber(),
                    packingSession.getReportName());

            // The counts array follows the same rule as the totals: zeros are appended up to six
            // entries, and longer arrays are kept.
            int newSlots = 6 - station.getGraderIndexRunningCounts().length;
            if (newSlots > 0) {
                // Add missing slots
                for (int i = 0; i < newSlots; i++) {
                    station.setGraderIndexRunningCounts(
                            ArrayUtils.add(station.getGraderIndexRunningCounts(), 0));
                }
                updated = true;
            }
        }

        // If updated, save to database once the caller runs the returned save
        if (updated) {
            // The caller runs this save in turn with the others on the session, and a failure
            // fails the session update.
            return stationService.updateStation(session,
                            farm.getName(),
                            farm,
                            packingShed.getName(),
                            line,
                            station.getStationNumber(),
                            packingSession,
                            station.getGrader(packingShed),
                            station,
                            system,
                            token)
                    .onItem().invoke(() -> log.debug("✅ Updated station: {}", station.getStationNumber()))
                    .onFailure().invoke(error -> log.error("❌ Error updating station: {}", station.getStationNumber(), error))
                    .map(result -> true);
        }
        return Uni.createFrom().item(true);
    }

    /**
     * Generic utility method to process a list of Uni operations sequentially and combine their results.
     * Similar to Mutiny.Uni.combine().all() but processes operations one after another instead of in parallel.
     *
     * @param operations List of Uni operations to process sequentially
     * @param <T> Type of results returned by the operations
     * @return A Uni containing a list of all results
     */
    private <T> Uni<List<T>> processSequentially(List<Uni<T>> operations) {
        // With no operations, this returns a Uni of an empty list, so callers still get a
        // completed result.
        if (operations.isEmpty()) {
            return Uni.createFrom().item(new ArrayList<>());
        }

        // Start with an empty list as the initial result
        Uni<List<T>> result = Uni.createFrom().item(new ArrayList<>());

        // Process each operation in sequence
        for (Uni<T> operation : operations) {
            // Each step subscribes to its operation only after the previous one has emitted. A
            // failure ends the chain, and the operations after it never run.
            result = result.chain(results ->
                    operation.map(item -> {
                        // All steps append to the one list created before the loop, so the
                        // results keep the same order as the operations.
                        results.add(item);
                        return results;
                    })
            );
        }

        return result;
    }
}
