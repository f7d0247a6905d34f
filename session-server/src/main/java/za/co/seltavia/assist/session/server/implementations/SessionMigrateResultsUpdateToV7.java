/*
 * Registers the session, line and station result classifications and resource item types, then
 * walks every system farm's packing shed session by session. For each session it first pushes
 * every station through the station service, then, only for sessions not yet flagged as migrated,
 * converts the raw pack-instruction results into scale and barcode totals and fills in waste
 * totals. It does this at session level, then per line by summing the raw results of that line's
 * stations. All changes are made in place on the loaded session object, and raw data is cleared
 * only after every total is built. The session is then flagged and handed back through the session
 * service's cache update.
 */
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

import jakarta.transaction.Transactional;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import lombok.extern.java.Log;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.PackingSessionMetaData;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.client.session.totals.BarcodeTotalsType;
import za.co.pelbeto.client.session.totals.PackInstructionResults;
import za.co.pelbeto.client.session.totals.ScaleTotalsType;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.server.dbfields.PackingSessionClassifications;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.IStationService;

/**
 * Migrates each system farm's sessions from raw pack-instruction results to separate scale,
 * barcode and waste totals at session, line and station level. Each session is flagged once done,
 * so a rerun skips its result conversion.
 */
@SortedUpdate(sortOrder = 730,taskCount = 5, force = false)
@Log
public class SessionMigrateResultsUpdateToV7 implements ISystemUpdate, IUWESystem
{
    /**
     * Used only to register the result and measurement-unit resource item types at the start of
     * the update.
     */
    @Inject
    private IResourceItemService<?> resourceItemService;
    /**
     * Used only to register the station, line and session result classifications before any
     * session data is touched.
     */
    @Inject
    private IClassificationService<?> classificationService;
    
    /**
     * Called once per station of every session, whether or not that session has already been
     * migrated.
     */
    @Inject
    private IStationService<?> stationService;

    
    /**
     * Only the per-station update is wrapped in a catch, so an exception from any other step here,
     * such as a session lookup or a totals conversion, leaves this method and ends the run for all
     * remaining farms and sessions.
     */
    @Transactional
    @Override
    public void update(IEnterprise<?, ?> enterprise)
    {
        // The system and identity token looked up here are passed to every classification, type,
        // farm, station and cache call below.
        ISystems<?,?> system = IActivityMasterService.getISystem("GraderSystem");
        // The token is attached to each resource item type and passed with every farm, station and
        // session-cache call.
        UUID identityToken = IActivityMasterService.getISystemToken("GraderSystem");
        logProgress("Packing Session Staff Classifications", "Checking for new classifications for session staff split...");
        
        // These ten station classifications all go under the station classification group and,
        // like every classification created here, are given an empty UUID array rather than the
        // identity token.
        classificationService.create(PackingSessionClassifications.StationNumber,system, PackingSessionClassifications.PackingSessionStationClassifications, new UUID[0]);
        classificationService.create(PackingSessionClassifications.StationGraderNumber,system, PackingSessionClassifications.PackingSessionStationClassifications, new UUID[0]);
        classificationService.create(PackingSessionClassifications.StationRunningTotals,system, PackingSessionClassifications.PackingSessionStationClassifications, new UUID[0]);
        classificationService.create(PackingSessionClassifications.StationRunningCounts,system, PackingSessionClassifications.PackingSessionStationClassifications, new UUID[0]);
        classificationService.create(PackingSessionClassifications.StationStatisticsCleared,system, PackingSessionClassifications.PackingSessionStationClassifications, new UUID[0]);
        classificationService.create(PackingSessionClassifications.StationLineName,system, PackingSessionClassifications.PackingSessionStationClassifications, new UUID[0]);
        classificationService.create(PackingSessionClassifications.StationPackingGroupId,system, PackingSessionClassifications.PackingSessionStationClassifications, new UUID[0]);
        classificationService.create(PackingSessionClassifications.StationResults,system, PackingSessionClassifications.PackingSessionStationClassifications, new UUID[0]);
        classificationService.create(PackingSessionClassifications.StationPackInstructionResults,system, PackingSessionClassifications.PackingSessionStationClassifications, new UUID[0]);
        classificationService.create(PackingSessionClassifications.StationStaff,system, PackingSessionClassifications.PackingSessionStationClassifications, new UUID[0]);
        
        // Unlike the other Station entries above, the three station result classifications go
        // under the line classification group.
        classificationService.create(PackingSessionClassifications.StationScaleResults,system, PackingSessionClassifications.PackingSessionLineClassifications, new UUID[0]);
        classificationService.create(PackingSessionClassifications.StationBarcodeResults,system, PackingSessionClassifications.PackingSessionLineClassifications, new UUID[0]);
        classificationService.create(PackingSessionClassifications.StationWasteResults,system, PackingSessionClassifications.PackingSessionLineClassifications, new UUID[0]);

        // The three session-level result classifications go under the top-level packing session
        // group.
        classificationService.create(PackingSessionClassifications.PackingSessionScaleResults,system, PackingSessionClassifications.PackingSessionClassifications, new UUID[0]);
        classificationService.create(PackingSessionClassifications.PackingSessionBarcodeResults,system, PackingSessionClassifications.PackingSessionClassifications, new UUID[0]);
        classificationService.create(PackingSessionClassifications.PackingSessionWasteResults,system, PackingSessionClassifications.PackingSessionClassifications, new UUID[0]);

        // The three line-level result classifications go under the line classification group,
        // alongside the station result classifications above.
        classificationService.create(PackingSessionClassifications.PackingSessionLineScaleResults,system, PackingSessionClassifications.PackingSessionLineClassifications, new UUID[0]);
        classificationService.create(PackingSessionClassifications.PackingSessionLineBarcodeResults,system, PackingSessionClassifications.PackingSessionLineClassifications, new UUID[0]);
        classificationService.create(PackingSessionClassifications.PackingSessionLineWasteResults,system, PackingSessionClassifications.PackingSessionLineClassifications, new UUID[0]);

        // These resource item types share their names with the classifications above and are all
        // tagged with the GraderSystem identity token.
        resourceItemService.createType(PackingSessionClassifications.StationScaleResults, "The station results for scales", system, new UUID[]{identityToken});
        resourceItemService.createType(PackingSessionClassifications.StationBarcodeResults, "The station results for barcodes", system, new UUID[]{identityToken});
        resourceItemService.createType(PackingSessionClassifications.StationWasteResults, "The station results for waste", system, new UUID[]{identityToken});

        resourceItemService.createType(PackingSessionClassifications.PackingSessionScaleResults, "The session results for scale data", system, new UUID[]{identityToken});
        resourceItemService.createType(PackingSessionClassifications.PackingSessionBarcodeResults, "The session results for barcodes", system, new UUID[]{identityToken});
        resourceItemService.createType(PackingSessionClassifications.PackingSessionWasteResults, "The session results for waste", system, new UUID[]{identityToken});

        resourceItemService.createType(PackingSessionClassifications.PackingSessionLineScaleResults, "The session line results for scale", system, new UUID[]{identityToken});
        resourceItemService.createType(PackingSessionClassifications.PackingSessionLineBarcodeResults, "The session line barcode results", system, new UUID[]{identityToken});
        resourceItemService.createType(PackingSessionClassifications.PackingSessionLineWasteResults, "The session line waste results", system, new UUID[]{identityToken});
        
        // Unlike the types above, the measurement unit type has no classification of the same name
        // created in this method.
        resourceItemService.createType(PackingSessionClassifications.MeasurementUnit, "The json of the measurement unit", system, new UUID[]{identityToken});


        logProgress("Packing Session Staff Classifications", "Loading V7.0 Session Updates");
        // Both services are fetched from the Guice context at this point instead of being injected
        // as fields.
        IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);
        IPackingSessionService<?> packingSessionService = IGuiceContext.get(IPackingSessionService.class);
        Map<UUID, String> farmIdToNameMap = farmService.farmIdToNameMap();
        // Only farms flagged as system farms are migrated; all other farms are skipped entirely.
        farmIdToNameMap.forEach((farmId, farmName) -> {
            // The farm is loaded with the grader system and token so that its system flag, packing
            // shed and pack instructions are available to the loop below.
            Farm<?> farm = farmService.getFarm(farmId, system, identityToken);
            if (farm.isSystem())
            {
                logProgress("Session Updater", "Checking for station packing measurement units and writing them to db...");
                // Only the farm's system packing shed is walked; its session metadata supplies the
                // session ids, and its graders are looked up for each station.
                PackingShed<?> packingShed = farm.getSystemPackingShed();
                Set<PackingSessionMetaData> packingSessionMetaData = packingShed.getPackingSessionMetaData();
                for (PackingSessionMetaData packingSessionMetaDatum : packingSessionMetaData)
                {
                    UUID packingSessionId = packingSessionMetaDatum.getPackingSessionId();
                    // Each metadata entry yields one session id, and that session object is the
                    // one mutated and finally written back through updateCache.
                    PackingSession<?> session = packingSessionService.getSession(packingSessionId);
                    logProgress("Session Updater", "Checking Session : " + session.getReportName());
                    // Station updates run for every session on every pass, including sessions
                    // already flagged as migrated.
                    for (Station<?> station : session.getStations())
                    {
                        try
                        {
                            logProgress("Session Updater", "Updating : " + station.getStationName());
                            // The grader is found on the same packing shed by the station's grader
                            // number and passed along with the station to the station service.
                            Grader grader = packingShed.getGrader(station.getGraderNumber());
                            // The farm, shed and session objects loaded above are passed straight
                            // through; the fourth argument is passed as null.
                            stationService.updateStation(farm.getName(), farm, packingShed.getName(), null, station.getStationNumber(), session, grader, station, system, identityToken);
                        } catch (Throwable t)
                        {
                            // The failure is logged with the station number and the loop goes on
                            // to the next station. Because the catch takes Throwable, even errors
                            // do not stop the rest of this session's processing.
                            log.log(Level.SEVERE, " Unable to update station - " + station.getStationNumber(), t);
                        }
                    }
                    // Past this check the raw results are converted and then cleared. The flag is
                    // set only after clearing, so a migrated session is never read from raw data
                    // again.
                    if (!session.isSessionMigrated())
                    {
                        // Each raw entry keyed by pack instruction id yields one scale entry and
                        // one barcode entry under the same key. For example, a raw result with 120
                        // weighed units at 60.0 kg and 118 scanned units at 59.0 kg becomes scale
                        // totals of 120 and 60.0 and barcode totals of 118 and 59.0.
                        session.getPackInstructionResultsMapRaw().forEach((packInstructionId, result) -> {
                            // The pack instruction is resolved from the farm by id, and the same
                            // lookup is repeated for each station and line entry below.
                            PackInstruction packInstruction = farm.getPackInstruction(packInstructionId);
                            // An existing totals entry is kept and its fields are overwritten. A
                            // new entry starts with just the pack instruction and bonus structure.
                            if (!session.getScaleResults().containsKey(packInstructionId))
                            {
                                session.getScaleResults().put(packInstructionId, new ScaleTotalsType()
                                        .setPackInstruction(packInstruction)
                                        .setBonusStructure(session.getBonusStructure()));
                            }
                            // The get after the conditional put always finds an entry. The
                            // instruction and bonus structure are set again so that an entry which
                            // already existed also gets the current ones.
                            ScaleTotalsType totalsType = session.getScaleResults().get(packInstructionId);
                            // Scale totals take the weighed count and weight, while the barcode
                            // totals below take the scanned count and weight from the same raw
                            // result.
                            totalsType.setUnitCount(result.getTotalWeighedCount());
                            totalsType.setUnitWeighedKg(result.getTotalWeighedWeight());
                            totalsType.setPackInstruction(packInstruction);
                            totalsType.setBonusStructure(session.getBonusStructure());


                            if (!session.getBarcodeResults().containsKey(packInstructionId))
                            {
                                session.getBarcodeResults().put(packInstructionId, new BarcodeTotalsType()
                                        .setPackInstruction(packInstruction)
                                        .setBonusStructure(session.getBonusStructure()));
                            }
                            // The same keep-or-create rule applies to the barcode map, again keyed
                            // by the pack instruction id.
                            BarcodeTotalsType barcodeTotalsType = session.getBarcodeResults().get(packInstructionId);
                            barcodeTotalsType.setUnitCount(result.getTotalScannedCount());
                            barcodeTotalsType.setUnitWeighedKg(result.getTotalScannedWeight());
                            barcodeTotalsType.setPackInstruction(packInstruction);
                            barcodeTotalsType.setBonusStructure(session.getBonusStructure());
                        });
                        // Session waste comes from the session-wide raw totals, not from the
                        // pack-instruction results, so it is set once, with or without them. A
                        // session without raw totals keeps its waste result unchanged.
                        if (session.getSessionResultsRaw() != null)
                        {
                            session.getWasteResult().setUnitCount(session.getSessionResultsRaw().getTotalWasteCount());
                            session.getWasteResult().setUnitWeighedKg(session.getSessionResultsRaw().getTotalWasteWeight());
                        }

                        // Each line is processed on its own with fresh sum maps and waste
                        // counters, so nothing carries over from one line to the next.
                        for (Map.Entry<UUID, SessionLine> entry : session.getLineMap().entrySet())
                        {
                            SessionLine line = entry.getValue();
                            // These maps hold per-line sums keyed by pack instruction id, added up
                            // across the line's stations. For example, two stations weighing 10
                            // and 15 units of one instruction give a line count of 25.
                            Map<UUID, Integer> scaleLineCounts = new HashMap<>();
                            Map<UUID, Integer> barcodeLineCounts = new HashMap<>();
                            Map<UUID, Double> scaleLineWeights = new HashMap<>();
                            Map<UUID, Double> barcodeLineWeights = new HashMap<>();
                            // These counters collect the waste of the line's stations after each
                            // station's waste result has been refreshed from its raw totals.
                            int wasteLineCount = 0;
                            double wasteLineWeight = 0d;
                            for (Station<?> lineStation : line.getStations())
                            {
                                // This loop repeats the session-level conversion for each station
                                // reached through the line, using that station's own raw map and
                                // writing into its own scale and barcode maps.
                                for (Map.Entry<UUID, PackInstructionResults> e : lineStation.getPackInstructionResultsRaw().entrySet())
                                {
                                    UUID packInstructionId = e.getKey();
                                    PackInstructionResults result = e.getValue();
                                    // A pack instruction id reported by several stations on the
                                    // line is looked up once per station.
                                    PackInstruction packInstruction = farm.getPackInstruction(packInstructionId);
                                    if (!lineStation.getScaleResults().containsKey(packInstructionId))
                                    {
                                        lineStation.getScaleResults().put(packInstructionId, new ScaleTotalsType()
                                                .setPackInstruction(packInstruction)
                                                .setBonusStructure(session.getBonusStructure()));
                                    }
                                    ScaleTotalsType totalsType = lineStation.getScaleResults().get(packInstructionId);
                                    totalsType.setUnitCount(result.getTotalWeighedCount());
                                    // The sum adds the value just written from the raw result, so
                                    // each station adds its raw weighed count.
                                    scaleLineCounts.put(packInstructionId, (scaleLineCounts.getOrDefault(packInstructionId, 0) + totalsType.getUnitCount()));
                                    // As with the count, the weight added to the line sum is the
                                    // raw weighed weight just written. For example, stations with
                                    // 5.0 kg and 7.5 kg for one instruction give 12.5 kg on the
                                    // line.
                                    totalsType.setUnitWeighedKg(result.getTotalWeighedWeight());
                                    scaleLineWeights.put(packInstructionId, (scaleLineWeights.getOrDefault(packInstructionId, 0.0d) + totalsType.getUnitWeighedKg()));
                                    totalsType.setPackInstruction(packInstruction);
                                    totalsType.setBonusStructure(session.getBonusStructure());

                                    // The station barcode map follows the same keep-or-create rule
                                    // as its scale map.
                                    if (!lineStation.getBarcodeResults().containsKey(packInstructionId))
                                    {
                                        lineStation.getBarcodeResults().put(packInstructionId, new BarcodeTotalsType()
                                                .setPackInstruction(packInstruction)
                                                .setBonusStructure(session.getBonusStructure()));
                                    }
                                    BarcodeTotalsType barcodeTotalsType = lineStation.getBarcodeResults().get(packInstructionId);
                                    barcodeTotalsType.setUnitCount(result.getTotalScannedCount());
                                    // The barcode count sum adds the scanned count just written,
                                    // one value per station.
                                    barcodeLineCounts.put(packInstructionId, (barcodeLineCounts.getOrDefault(packInstructionId, 0) + barcodeTotalsType.getUnitCount()));
                                    barcodeTotalsType.setUnitWeighedKg(result.getTotalScannedWeight());
                                    // Both barcode maps gain the same key in this same iteration,
                                    // so the count lookup used for the line totals below always
                                    // finds a value.
                                    barcodeLineWeights.put(packInstructionId, (barcodeLineWeights.getOrDefault(packInstructionId, 0.0d) + barcodeTotalsType.getUnitWeighedKg()));
                                    barcodeTotalsType.setPackInstruction(packInstruction);
                                    barcodeTotalsType.setBonusStructure(session.getBonusStructure());
                                }
                                // Station waste is written from the station's raw totals, with or
                                // without pack-instruction results, before it is added to the line
                                // waste. A station without raw totals keeps its waste result.
                                if (lineStation.getStationResultsRaw() != null)
                                {
                                    lineStation.getWasteResult().setUnitCount(lineStation.getStationResultsRaw().getTotalWasteCount());
                                    lineStation.getWasteResult().setUnitWeighedKg(lineStation.getStationResultsRaw().getTotalWasteWeight());
                                }
                                wasteLineCount += lineStation.getWasteResult().getUnitCount();
                                wasteLineWeight += lineStation.getWasteResult().getUnitWeighedKg();
                            }
                            // Line waste is replaced, not added to, with the sum over the line's
                            // stations; a line with no stations ends up with 0 and 0.0.
                            line.getWasteResult().setUnitCount(wasteLineCount);
                            line.getWasteResult().setUnitWeighedKg(wasteLineWeight);

                            // Every key in the weight map was also put in the count map, so the
                            // count lookup never returns null here.
                            scaleLineWeights.forEach((key, value) -> {
                                // putIfAbsent builds a new totals object on every call, but it is
                                // only stored when the line has no entry for this key. An existing
                                // line entry keeps its pack instruction and bonus structure; only
                                // its weight and count are overwritten below.
                                PackInstruction packInstruction = farm.getPackInstruction(key);

                                line.getScaleResults()
                                        .putIfAbsent(key, new ScaleTotalsType()
                                                .setPackInstruction(packInstruction)
                                                .setBonusStructure(session.getBonusStructure()));

                                // Line totals are overwritten with the sums. Any line entry for an
                                // instruction that no station reported keeps its old values.
                                line.getScaleResults().get(key).setUnitWeighedKg(value);
                                line.getScaleResults().get(key).setUnitCount(scaleLineCounts.get(key));
                            });

                            // The barcode line totals are built the same way from the barcode
                            // sums, and only keys with at least one reporting station are touched.
                            barcodeLineWeights.forEach((key, value) -> {
                                PackInstruction packInstruction = farm.getPackInstruction(key);

                                line.getBarcodeResults()
                                        .putIfAbsent(key, new BarcodeTotalsType()
                                                .setPackInstruction(packInstruction)
                                                .setBonusStructure(session.getBonusStructure()));

                                // The line barcode weight is replaced with the summed scanned
                                // weight, not added to any earlier value.
                                line.getBarcodeResults().get(key).setUnitWeighedKg(value);
                                // barcodeLineCounts has this key because the barcode count and
                                // weight sums are written in the same station iteration.
                                line.getBarcodeResults().get(key).setUnitCount(barcodeLineCounts.get(key));
                            });
                        }

                        // Raw results are dropped only after all totals are built. Only stations
                        // returned by getStations() have their raw maps cleared here.
                        session.setSessionResultsRaw(null);
                        // The session raw map is cleared in place, and only after the forEach over
                        // it has finished.
                        session.getPackInstructionResultsMapRaw().clear();
                        for (Station<?> station : session.getStations())
                        {
                            // Each station's raw map is emptied only after its line totals have
                            // been summed, since the line loop reads these maps.
                            station.getPackInstructionResultsRaw().clear();
                            // The station's results object is set to null together with its raw
                            // map.
                            station.setStationResults(null);
                        }
                        // The flag is set before updateCache so that the stored session carries
                        // it.
                        session.setSessionMigrated(true);
                        // This is the only call here that hands a session back to the session
                        // service; sessions already flagged skip it, so only their station updates
                        // take effect on a rerun.
                        packingSessionService.updateCache(session.getId(), session, system, identityToken);
                    }
                }
            }
        });
        // This is reached only when no exception has escaped the farm loop; station failures are
        // caught above and do not prevent it.
        logProgress("System Update", "Finished Session Migration to v7 Update...");
    }
}
