/*
 * Clears the compressed flag on each packing session listed in any packing shed's metadata under
 * the GraderSystem system. update finds the system and token, registers the
 * PackingSessionCompressed classification, and then passes the farm ID-to-name map to
 * processFarms. From there the work goes down through each farm, its sheds and each shed's session
 * metadata. A compressed session is set uncompressed and written back through the packing session
 * cache update, while sessions that are missing or already uncompressed are skipped. Every level
 * runs one step at a time through processSequentially, and a failure is logged and passed upward,
 * which stops the remaining steps.
 */
package za.co.seltavia.assist.session.server.implementations;

import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IClassificationService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.systems.ISystemUpdate;
import com.guicedee.activitymaster.fsdm.client.services.systems.SortedUpdate;
import com.guicedee.guicedinjection.pairing.Pair;

import io.smallrye.mutiny.Uni;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny.Session;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.server.dbfields.PackingSessionClassifications;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.ISessionMetaDataService;
import za.co.pelbeto.web.dto.session.PackingSessionMetaDataDTO;

@Log4j2
@SortedUpdate(sortOrder = 760, taskCount = 5, force = false)
public class UWE2024SessionDecompressionUpdate implements ISystemUpdate, IUWESystem {

    @Inject
    private IClassificationService<?> classificationService;
    @Inject
    private ISessionMetaDataService sessionMetaDataService;
    @Inject
    private IFarmService<?> farmService;
    @Inject
    private IPackingSessionService<?> packingSessionService;

    /**
     * Yields true once all farms are walked. The classification is created before any farm is
     * read, and a failure anywhere is logged and still reaches the caller.
     */
    @Override
    public Uni<Boolean> update(Session session, IEnterprise<?, ?> iEnterprise) {
        log.info("🔄 Starting Session Decompression Update with session: {}", session.hashCode());
        logProgress("Session Decompression", "Checking if needed to decompress the sessions.....");
        
        return IActivityMasterService.<ISystems<?, ?>>getISystem(session, "GraderSystem", iEnterprise)
                .chain(system -> IActivityMasterService.<ISystems<?, ?>>getISystemToken(session, "GraderSystem", iEnterprise)
                        .map(token -> new Pair<>(system, token))
                )
                .chain(pair -> {
                    ISystems<?, ?> system = pair.getKey();
                    UUID token = pair.getValue();
                    
                    // PackingSessionCompressed is created together with
                    // PackingSessionClassifications, using the GraderSystem system and its token.
                    return classificationService.create(session, PackingSessionClassifications.PackingSessionCompressed, 
                            system,
                            PackingSessionClassifications.PackingSessionClassifications, 
                            new UUID[]{token})
                            .chain(() -> farmService.farmIdToNameMap(session)
                                    .chain(farmIdToNameMap -> processFarms(session, farmIdToNameMap, system, token)));
                })
                .onItem().invoke(() -> logProgress("Session Decompression", "✅ Finished Session Decompression Checks..."))
                .onFailure().invoke(error -> log.error("❌ Error in Session Decompression Update", error));
    }
    
    /**
     * The farm count is passed to each farm so processFarm can recognise a single-farm setup. An
     * empty map finishes at once with true.
     */
    private Uni<Boolean> processFarms(Session session, Map<UUID, String> farmIdToNameMap, ISystems<?, ?> system, UUID token) {
        log.debug("🔄 Processing {} farms", farmIdToNameMap.size());
        List<Uni<Boolean>> farmProcessingOperations = new ArrayList<>();
        
        for (var entry : farmIdToNameMap.entrySet()) {
            UUID farmId = entry.getKey();
            String farmName = entry.getValue();
            
            Uni<Boolean> farmOperation = processFarm(session, farmId, farmName, farmIdToNameMap.size(), system, token);
            farmProcessingOperations.add(farmOperation);
        }
        
        // Process all farm operations in sequence
        return processSequentially(farmProcessingOperations)
                .map(results -> true);
    }
    
    private Uni<Boolean> processFarm(Session session, UUID farmId, String farmName, int totalFarms, ISystems<?, ?> system, UUID token) {
        log.debug("🔄 Processing farm: {}", farmName);
        
        return farmService.getFarm(session, farmId, system, new UUID[]{token})
                .chain(farm -> {
                    if (farm == null) {
                        log.warn("⚠️ Farm not found for ID: {}", farmId);
                        return Uni.createFrom().item(true);
                    }
                    
                    // A map with exactly one farm gets that farm flagged with setSystem(true);
                    // with two or more farms, no farm is flagged here.
                    if (totalFarms == 1) {
                        farm.setSystem(true);
                    }
                    
                    // Process each packing shed in the farm
                    List<Uni<Boolean>> shedProcessingOperations = new ArrayList<>();
                    
                    // Only null sheds are skipped; every other shed is visited whether or not it
                    // was handled before.
                    for (PackingShed<?> packingShed : farm.getPackingSheds()) {
                        if (packingShed == null) {
                            continue;
                        }
                        
                        Uni<Boolean> shedOperation = processPackingShed(session, farm, packingShed, system, token);
                        shedProcessingOperations.add(shedOperation);
                    }
                    
                    return processSequentially(shedProcessingOperations)
                            .map(shedResults -> true);
                })
                .onFailure().invoke(error -> log.error("❌ Error processing farm: {}", farmName, error));
    }
    
    private Uni<Boolean> processPackingShed(Session session, Farm<?> farm, PackingShed<?> packingShed, 
                                         ISystems<?, ?> system, UUID token) {
        log.debug("🔄 Processing packing shed: {}", packingShed.getName());
        
        // The sessions visited are exactly those listed in the shed's stored metadata, one after
        // another.
        return sessionMetaDataService.getPackingShedSessionMetaData(session, packingShed)
                .chain(metadataList -> {
                    // Create operations for each session based on its metadata
                    List<Uni<Boolean>> sessionProcessingOperations = new ArrayList<>();
                    
                    for (PackingSessionMetaDataDTO metadata : metadataList) {
                        Uni<Boolean> sessionOperation = processSession(session, metadata, system, token);
                        sessionProcessingOperations.add(sessionOperation);
                    }
                    
                    return processSequentially(sessionProcessingOperations)
                            .map(results -> true);
                })
                .onFailure().invoke(error -> log.error("❌ Error processing packing shed: {}", packingShed.getName(), error));
    }
    
    private Uni<Boolean> processSession(Session session, PackingSessionMetaDataDTO metadata, 
                                      ISystems<?, ?> system, UUID token) {
        return packingSessionService.getSession(session, metadata.getPackingSessionId())
                .chain(packingSession -> {
                    // A missing session is logged and counted as success, so the rest of the shed
                    // continues.
                    if (packingSession == null) {
                        log.warn("⚠️ Packing session not found for ID: {}", metadata.getPackingSessionId());
                        return Uni.createFrom().item(true);
                    }
                    
                    if (packingSession.isCompressed()) {
                        log.info("🗜️ Decompressing Session - {}", metadata.getReportName());
                        // The flag is cleared on the loaded session before updateCache writes it
                        // back under its own ID. Running the update again finds the session
                        // uncompressed and only logs it.
                        packingSession.setCompressed(false);
                        
                        return packingSessionService.updateCache(session, packingSession.getId(), packingSession, system, new UUID[]{token})
                                .onItem().invoke(() -> log.info("✅ Successfully decompressed session: {}", metadata.getReportName()))
                                .map(result -> true);
                    }
                    
                    log.debug("⏭️ Session already decompressed: {}", metadata.getReportName());
                    return Uni.createFrom().item(true);
                })
                .onFailure().invoke(error -> log.error("❌ Error processing session: {}", metadata.getReportName(), error));
    }
    
    /**
     * Helper method to process a list of Uni operations sequentially
     */
    private <T> Uni<List<T>> processSequentially(List<Uni<T>> operations) {
        if (operations.isEmpty()) {
            return Uni.createFrom().item(new ArrayList<>());
        }
        
        // One accumulator list is created when the chain is built, and each step adds its item in
        // input order. A failing step fails the whole result, and later operations are never
        // subscribed.
        Uni<List<T>> result = Uni.createFrom().item(new ArrayList<>());
        
        for (Uni<T> operation : operations) {
            // Each operation is subscribed only after the previous step has emitted, so sessions,
            // sheds and farms never run at the same time.
            result = result.chain(results -> 
                operation.map(item -> {
                    results.add(item);
                    return results;
                })
            );
        }
        
        return result;
    }
}
