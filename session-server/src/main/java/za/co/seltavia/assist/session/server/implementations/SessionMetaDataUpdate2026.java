/*
 * Moves each packing shed's session metadata into its own resource item of type
 * SessionMetaDataJson under the GraderSystem system. update finds the system and its token, then
 * registers the classification and resource item type. It then walks each farm, and processFarm
 * walks each shed that has no metadata resource item ID yet. processPackingShed creates the item
 * and skips sheds whose stored data is more than an empty JSON array. Otherwise it merges the
 * shed's raw metadata, fills statuses from the live sessions, saves, reattaches missing counts,
 * saves again and refreshes the farm cache, with every list of steps run one at a time through
 * processSequentially.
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
import com.guicedee.guicedinjection.pairing.Pair;

import io.smallrye.mutiny.Uni;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny.Session;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.enumerations.PackingSessionStatus;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.ISessionMetaDataService;
import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.web.dto.session.PackingSessionMetaDataDTO;

@Log4j2
@SortedUpdate(sortOrder = 712, taskCount = 2, force = false)
public class SessionMetaDataUpdate2026 implements ISystemUpdate, IUWESystem {

    @Inject
    private IClassificationService<?> classificationService;
    @Inject
    private IResourceItemService<?> resourceItemService;
    /**
     * Does the per-entry merge (processMetaData), both saves (updateSessionsMetaData) and the
     * count reattachment for each shed.
     */
    @Inject
    private ISessionMetaDataService sessionMetaDataService;

    /**
     * Yields true once every farm in the map has been handled. A failure at any stage is logged by
     * the last handler and still reaches the caller, since onFailure().invoke does not recover.
     */
    @Override
    public Uni<Boolean> update(Session session, IEnterprise<?, ?> iEnterprise) {
        log.info("🔄 Starting Session Metadata Update 2026 with session: {}", session.hashCode());
        logProgress("SessionMetaDataUpdate2026", "Checking for applicable updates...");
        
        // The system and then its token are fetched in turn and carried together in a Pair, so the
        // next stage has both.
        return IActivityMasterService.<ISystems<?, ?>>getISystem(session, "GraderSystem", iEnterprise)
                .chain(system -> IActivityMasterService.<ISystems<?, ?>>getISystemToken(session, "GraderSystem", iEnterprise)
                        .map(token -> new Pair<>(system, token))
                )
                .chain(pair -> {
                    ISystems<?, ?> system = pair.getKey();
                    UUID token = pair.getValue();
                    
                    // The classification and the resource item type are created before any shed is
                    // touched, because processPackingShed creates items of this type with the same
                    // system and token.
                    return classificationService.create(session, "SessionMetaDataJson", system, new UUID[]{token})
                            .chain(() -> resourceItemService.createType(session, "SessionMetaDataJson",
                                            "The packing shed metadata as a separate JSON entity", system, new UUID[]{token}))
                            .chain(() -> {
                                // These services are taken from the injector here rather than from
                                // fields, and are passed down to every farm and shed step.
                                IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);
                                IPackingSessionService<?> sessionService = IGuiceContext.get(IPackingSessionService.class);
                                
                                return farmService.farmIdToNameMap(session)
                                        .chain(farmIdToNameMap -> {
                                            // Create a list to hold all farm processing operations
                                            List<Uni<Boolean>> farmProcessingOperations = new ArrayList<>();

                                            // Each farm's Uni is only built in this loop. Mutiny
                                            // Unis are lazy, so no farm work starts until
                                            // processSequentially subscribes to them one after
                                            // another.
                                            for (var entry : farmIdToNameMap.entrySet()) {
                                                UUID farmId = entry.getKey();
                                                String farmName = entry.getValue();

                                                // Process this farm
                                                Uni<Boolean> farmOperation = processFarm(session, farmId, farmName, system, token,
                                                        farmService, sessionService);
                                                farmProcessingOperations.add(farmOperation);
                                            }

                                            // Process all farm operations in sequence
                                            return processSequentially(farmProcessingOperations)
                                                    .map(results -> true);
                                        });
                            });
                })
                .onItem().invoke(() -> logProgress("SessionMetaDataUpdate2026", "✅ Finished with update..."))
                .onFailure().invoke(error -> log.error("❌ Error in Session Metadata Update 2026", error));
    }
    
    /**
     * Yields true whether or not the farm exists; a missing farm is logged and skipped. A failure
     * loading the farm, its staff or any shed is logged and passed on, which fails the farm
     * sequence so later farms are not processed.
     */
    private Uni<Boolean> processFarm(Session session, UUID farmId, String farmName, ISystems<?, ?> system, UUID token,
                                    IFarmService<?> farmService, IPackingSessionService<?> sessionService) {
        log.debug("🔄 Processing farm: {}", farmName);
        
        return farmService.getFarm(session, farmId, system, new UUID[]{token})
                .chain(farm -> {
                    if (farm == null) {
                        log.warn("⚠️ Farm not found for ID: {}", farmId);
                        return Uni.createFrom().item(true);
                    }
                    
                    IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);
                    log.info("Loading Farm Staff....");
                    
                    // Staff for the farm are loaded before any shed step runs.
                    return staffService.getAllStaff(session, farm, system, new UUID[]{token})
                            .chain(list -> {
                                // Process each packing shed in the farm
                                List<Uni<Boolean>> shedProcessingOperations = new ArrayList<>();
                                
                                for (PackingShed<?> packingShed : farm.getPackingSheds()) {
                                    // A shed whose metadata resource item ID is already set counts
                                    // as migrated and is skipped. processPackingShed sets that ID
                                    // on the shed object, so a shed handled once is passed over
                                    // when it is seen with the ID set.
                                    if (packingShed == null || packingShed.getSessionMetaDataResourceItemID() != null) {
                                        continue;
                                    }
                                    
                                    Uni<Boolean> shedOperation = processPackingShed(
                                            session, 
                                            farm,
                                            farmId,
                                            packingShed, 
                                            system, 
                                            token,
                                            sessionService
                                    );
                                    
                                    shedProcessingOperations.add(shedOperation);
                                }
                                
                                return processSequentially(shedProcessingOperations)
                                        .map(results -> true);
                            });
                })
                .onFailure().invoke(error -> log.error("❌ Error processing farm: {}", farmName, error));
    }
    
    /**
     * The trailing replaceWith makes the result true whenever the chain succeeds, whatever branch
     * ends it. Failures are logged and propagate to processFarm.
     */
    private Uni<Boolean> processPackingShed(Session session, Farm<?> farm, UUID farmId, 
                                          PackingShed<?> packingShed, ISystems<?, ?> system, UUID token,
                                          IPackingSessionService<?> sessionService) {
        log.debug("🔄 Processing packing shed: {}", packingShed.getName());
        // The shed's own ID is reused as its metadata resource item ID, and it is set before
        // create so the new item is keyed by it. The item is seeded with the bytes of an empty
        // JSON array.
        packingShed.setSessionMetaDataResourceItemID(packingShed.getId());
        
        return resourceItemService.create(session, "SessionMetaDataJson", 
                        packingShed.getSessionMetaDataResourceItemID(), "metadata", "[]".getBytes(),
                        system, new UUID[]{token})
                .chain(ri -> ri.getData(session, new UUID[]{}))
                .chain(data -> {
                    // Existing non-empty data means this shed is already migrated
                    if (data.length != 0 && data.length != 2) {
                        return Uni.createFrom().item(data);
                    }
                    
                    // The shed's raw metadata set is the merge source; if it is null or empty,
                    // there is nothing to migrate and the shed ends with true.
                    Set<PackingSessionMetaDataDTO> metadatas = packingShed.getPackingSessionMetaDataRaw();
                    // The DTO's natural ordering decides both the order and which entries count as
                    // duplicates. This set is filled only by processMetaData, since nothing in
                    // this method adds to it.
                    TreeSet<PackingSessionMetaDataDTO> uniqueMetaData = new TreeSet<>();
                    
                    if (metadatas == null || metadatas.isEmpty()) {
                        log.warn("⚠️ No metadata found for packing shed: {}", packingShed.getName());
                        return Uni.createFrom().item(true);
                    }
                    
                    log.info("🔄 Starting to update session metadata for packing shed: {}", packingShed.getName());
                    
                    Set<UUID> metadataIds = new HashSet<>();
                    // Shared by all processMetaData calls: it starts true and is cleared after the
                    // first success. For example, if the first entry fails, the second call still
                    // sees true.
                    AtomicBoolean first = new AtomicBoolean(true);
                    
                    // Create a list to hold all metadata processing operations
                    List<Uni<Boolean>> metadataProcessingOperations = new ArrayList<>();
                    
                    for (PackingSessionMetaDataDTO metadata : metadatas) {
                        Uni<Boolean> metadataOperation = sessionMetaDataService.processMetaData(session, metadata, first,
                                        metadataIds, packingShed, sessionService, uniqueMetaData)
                                .map(processedMetadata -> {
                                    log.debug("✅ Successfully processed metadata for session ID: {}", 
                                            metadata.getPackingSessionId());
                                    first.set(false);
                                    return true;
                                })
                                .onFailure().recoverWithItem(err -> {
                                    log.error("❌ Failed to process metadata for session ID: {}", 
                                            metadata.getPackingSessionId(), err);
                                    return false;
                                });
                        
                        metadataProcessingOperations.add(metadataOperation);
                    }
                    
                    // Process all metadata operations in sequence
                    return processSequentially(metadataProcessingOperations)
                            .chain(results -> {
                                // After all metadata has been processed, update the packing shed
                                if (uniqueMetaData.isEmpty()) {
                                    log.warn("⚠️ No unique metadata found for packing shed: {}", packingShed.getName());
                                    return Uni.createFrom().item(true);
                                }
                                
                                // The shed's raw set is replaced by the deduplicated set before
                                // the saves that follow.
                                packingShed.setPackingSessionMetaDataRaw(uniqueMetaData);
                                log.info("🔄 Creating the Packing Shed Sessions List JSON for shed: {}", packingShed.getName());
                                
                                // Copy the unique metadata into a list
                                List<PackingSessionMetaDataDTO> uniqueList = new ArrayList<>(uniqueMetaData);
                                List<Uni<PackingSessionMetaDataDTO>> refreshOps = new ArrayList<>();

                                for (PackingSessionMetaDataDTO md : uniqueList) {
                                    // Each unique entry is checked against its live packing
                                    // session; a null result marks the entry to be dropped.
                                    Uni<PackingSessionMetaDataDTO> op = sessionService.getSession(session, md.getPackingSessionId())
                                            .map(ps -> {
                                                // A session that is missing, or has no state ID, or
                                                // has no planning date, is left out of the saved
                                                // list.
                                                if (ps == null || ps.getStateId() == null || ps.getPlanningDate() == null)
                                                    return null;

                                                // Only an empty status is filled. The session's own
                                                // status comes first, then an end date means
                                                // finalized, then a start date means started, and
                                                // otherwise the status is planned. For example, a
                                                // session with only a start date becomes
                                                // PackingSessionStarted.
                                                if (md.getStatus() == null) {
                                                    if (ps.getStatus() != null) {
                                                        md.setStatus(ps.getStatus().toString());
                                                    } else if (ps.getEndDate() != null) {
                                                        md.setStatus(PackingSessionStatus.PackingSessionFinalized.toString());
                                                    } else if (ps.getStartDate() != null) {
                                                        md.setStatus(PackingSessionStatus.PackingSessionStarted.toString());
                                                    } else {
                                                        md.setStatus(PackingSessionStatus.PackingSessionPlanned.toString());
                                                    }
                                                }
                                                return md;
                                            })
                                            .onFailure().recoverWithItem(err -> {
                                                // Only a failure whose message contains "No state
                                                // ID" drops the entry. Any other failure keeps the
                                                // entry unchanged, so a failed lookup does not lose
                                                // its metadata.
                                                if (err != null && err.getMessage() != null &&
                                                        err.getMessage().contains("No state ID")) {
                                                    return null; // drop this session from the update list
                                                }
                                                return md;
                                            });
                                    refreshOps.add(op);
                                }

                                return processSequentially(refreshOps)
                                        .chain(refreshed -> {
                                            List<PackingSessionMetaDataDTO> finalList = new ArrayList<>();
                                            for (PackingSessionMetaDataDTO x : refreshed) {
                                                // The nulls here are the entries dropped by the
                                                // refresh step.
                                                if (x != null)
                                                    finalList.add(x);
                                            }

                                            // The first save writes the filtered list; its
                                            // returned metadata is what the count check below
                                            // works on.
                                            return sessionMetaDataService
                                                    .updateSessionsMetaData(session, packingShed, finalList)
                                                    .chain(updatedMetadata -> {
                                                        // Reattach results for entries with missing counts and save again
                                                        List<Uni<PackingSessionMetaDataDTO>> attachOps = new ArrayList<>();
                                                        for (PackingSessionMetaDataDTO m : updatedMetadata) {
                                                            // An entry is left alone only when both the weighed
                                                            // and the scanned counts are nonzero. If either is
                                                            // zero, results are reattached from the session, and
                                                            // a failed reattach falls back to the entry itself.
                                                            if (m.getResults().getWeighedEkwCount().doubleValue() != 0 &&
                                                                    m.getResults().getScannedEkwCount().doubleValue() != 0)
                                                                continue;
                                                            attachOps.add(
                                                                    sessionMetaDataService.attachResultsFromSession(session, m)
                                                                            .onFailure().recoverWithItem(m)
                                                            );
                                                        }
                                                        return processSequentially(attachOps).chain(attached -> {
                                                            if (!attached.isEmpty()) {
                                                                // Replace re-attached entries back into updatedMetadata in-place
                                                                Map<UUID, PackingSessionMetaDataDTO> byId = new HashMap<>();
                                                                // Reattached entries are matched back by packing
                                                                // session ID. updatedMetadata must support set, and
                                                                // if two reattached entries share an ID, the later
                                                                // one wins.
                                                                for (PackingSessionMetaDataDTO a : attached)
                                                                    if (a != null)
                                                                        byId.put(a.getPackingSessionId(), a);

                                                                for (int i = 0; i < updatedMetadata.size(); i++) {
                                                                    PackingSessionMetaDataDTO cur = updatedMetadata.get(i);
                                                                    PackingSessionMetaDataDTO repl = byId.get(cur.getPackingSessionId());
                                                                    if (repl != null)
                                                                        updatedMetadata.set(i, repl);
                                                                }
                                                            }
                                                            // The second save writes the list with the
                                                            // reattached results. Only after it succeeds is the
                                                            // farm cache refreshed, with the farm object whose
                                                            // shed now carries the new metadata ID and raw set.
                                                            return sessionMetaDataService
                                                                    .updateSessionsMetaData(session, packingShed, updatedMetadata)
                                                                    .chain(saved -> {
                                                                        log.info("✅ Successfully updated sessions metadata for packing shed: {}",
                                                                                packingShed.getId());

                                                                        IFarmService<?> farmService =
                                                                                IGuiceContext.get(IFarmService.class);
                                                                        return farmService.updateCache(session, farmId, farm, system,
                                                                                        new UUID[]{token})
                                                                                .map(result -> true);
                                                                    });
                                                        });
                                                    });
                                        });
                            })
                            .onFailure().invoke(error -> 
                                log.error("❌ Error processing packing shed: {}", packingShed.getName(), error));
                })
                .replaceWith(Uni.createFrom().item(true));
    }
    
    /**
     * Helper method to process a list of Uni operations sequentially
     */
    private <T> Uni<List<T>> processSequentially(List<Uni<T>> operations) {
        if (operations.isEmpty()) {
            return Uni.createFrom().item(new ArrayList<>());
        }
        
        // One accumulator list is created when the chain is built, and each step adds its item and
        // passes the same list on. Results keep input order, for example Unis emitting a, b and c
        // give [a, b, c]. A failing step fails the whole result, and later steps are never
        // subscribed.
        Uni<List<T>> result = Uni.createFrom().item(new ArrayList<>());
        
        for (Uni<T> operation : operations) {
            // Chaining means each operation is subscribed only after the previous step has
            // emitted.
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
