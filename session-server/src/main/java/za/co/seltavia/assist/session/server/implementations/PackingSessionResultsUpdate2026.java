/*
 * A sorted system update that registers packing-session result records under the "GraderSystem"
 * system. For each entry it creates a classification under a parent classification, then a
 * resource item type of the same name. Entries are grouped by session, line, station, pack
 * instruction, staff and others, with the parent chosen to match the group. update resolves the
 * system and token once, then runs the ensureClassificationAndType calls strictly in sequence. A
 * failure stops the remaining steps, is logged and reaches the caller; completion yields true.
 */
package za.co.seltavia.assist.session.server.implementations;

import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IClassificationService;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.systems.ISystemUpdate;
import com.guicedee.activitymaster.fsdm.client.services.systems.SortedUpdate;
import com.guicedee.client.utils.Pair;

import io.smallrye.mutiny.Uni;

import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.server.dbfields.PackingSessionClassifications;

/**
 * sortOrder 715 is lower than the 718 of ArrangementTypeUpdate2026 in this document. taskCount is
 * 1 and force is false.
 */
@SortedUpdate(sortOrder = 715, taskCount = 1, force = false)
@Log4j2
public class PackingSessionResultsUpdate2026 implements ISystemUpdate, IUWESystem {
    /**
     * Set by Guice field injection and used by ensureClassificationAndType to create each child
     * classification under its parent.
     */
    @Inject
    private IClassificationService<?> classificationService;

    /**
     * Set by Guice field injection and used to create the resource item type that goes with each
     * classification.
     */
    @Inject
    private IResourceItemService<?> resourceItemService;

    /**
     * Emits true only once all fifteen classification-and-type pairs have been created. The
     * supplier form of chain ignores each step's void result and only waits for it to finish.
     */
    @Override
    public Uni<Boolean> update(Mutiny.Session session, IEnterprise<?, ?> enterprise) {
        // The start is logged here; the outcome is logged after replaceWith at the end of the
        // chain.
        log.info("🔄 Starting Packing Session Results Update 2026");
        // The system and the token are resolved one after the other, and map pairs them for the
        // next stage.
        return IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                        .map(token -> new Pair<>(system, token)))
                .chain(pair -> {
                    // The Pair's key is the system and its value is the token, as built by the map
                    // above; both go to every helper call.
                    var system = pair.getKey();
                    var token = pair.getValue();

                    // Session-level Results
                    return ensureClassificationAndType(session, system, token,
                            PackingSessionClassifications.PackingSessionScaleResults,
                            PackingSessionClassifications.PackingSessionClassifications)
                            .chain(() -> ensureClassificationAndType(session, system, token,
                                    PackingSessionClassifications.PackingSessionBarcodeResults,
                                    PackingSessionClassifications.PackingSessionClassifications))
                            .chain(() -> ensureClassificationAndType(session, system, token,
                                    PackingSessionClassifications.PackingSessionWasteResults,
                                    PackingSessionClassifications.PackingSessionClassifications))
                            // Line-level Results
                            .chain(() -> ensureClassificationAndType(session, system, token,
                                    PackingSessionClassifications.PackingSessionLineScaleResults,
                                    PackingSessionClassifications.PackingSessionLineClassifications))
                            .chain(() -> ensureClassificationAndType(session, system, token,
                                    PackingSessionClassifications.PackingSessionLineBarcodeResults,
                                    PackingSessionClassifications.PackingSessionLineClassifications))
                            .chain(() -> ensureClassificationAndType(session, system, token,
                                    PackingSessionClassifications.PackingSessionLineWasteResults,
                                    PackingSessionClassifications.PackingSessionLineClassifications))
                            // Station-level Results
                            .chain(() -> ensureClassificationAndType(session, system, token,
                                    PackingSessionClassifications.StationScaleResults,
                                    PackingSessionClassifications.PackingSessionStationClassifications))
                            .chain(() -> ensureClassificationAndType(session, system, token,
                                    PackingSessionClassifications.StationBarcodeResults,
                                    PackingSessionClassifications.PackingSessionStationClassifications))
                            .chain(() -> ensureClassificationAndType(session, system, token,
                                    PackingSessionClassifications.StationWasteResults,
                                    PackingSessionClassifications.PackingSessionStationClassifications))
                            .chain(() -> ensureClassificationAndType(session, system, token,
                                    PackingSessionClassifications.StationResults,
                                    PackingSessionClassifications.PackingSessionStationClassifications))
                            // Pack-Instruction-level Results
                            .chain(() -> ensureClassificationAndType(session, system, token,
                                    PackingSessionClassifications.StationPackInstructionResults,
                                    PackingSessionClassifications.PackingSessionStationClassifications))
                            // Staff
                            .chain(() -> ensureClassificationAndType(session, system, token,
                                    PackingSessionClassifications.StationStaff,
                                    PackingSessionClassifications.PackingSessionStationClassifications))
                            // Others
                            .chain(() -> ensureClassificationAndType(session, system, token,
                                    PackingSessionClassifications.PackingSessionChainLinesResourceItemClassification,
                                    PackingSessionClassifications.PackingSessionClassifications))
                            .chain(() -> ensureClassificationAndType(session, system, token,
                                    PackingSessionClassifications.PackingSessionChainStationsResourceItemClassification,
                                    PackingSessionClassifications.PackingSessionClassifications))
                            .chain(() -> ensureClassificationAndType(session, system, token,
                                    PackingSessionClassifications.PackingSessionState,
                                    PackingSessionClassifications.PackingSessionClassifications));
                })
                .replaceWith(true)
                .onItem().invoke(() -> log.info("✅ Packing Session Results classifications and types ensured"))
                .onFailure().invoke(err -> log.error("❌ Error in Packing Session Results Update 2026", err));
    }

    /**
     * Creates classification under parent first, then a resource item type named by
     * classification.toString() and described by classificationDescription(). The created
     * classification is not used beyond ordering the two steps. If the classification step fails,
     * the type is not attempted and the caller's chain stops too. replaceWithVoid drops the type
     * result so every step in update has the same Uni<Void> shape.
     */
    private Uni<Void> ensureClassificationAndType(Mutiny.Session session,
                                                  com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems<?, ?> system,
                                                  UUID token,
                                                  za.co.pelbeto.server.dbfields.PackingSessionClassifications classification,
                                                  za.co.pelbeto.server.dbfields.PackingSessionClassifications parent) {
        return classificationService.create(session, classification, system, parent, token)
                .chain(c -> resourceItemService.createType(session, classification.toString(), classification.classificationDescription(), system, token))
                .replaceWithVoid();
    }
}
