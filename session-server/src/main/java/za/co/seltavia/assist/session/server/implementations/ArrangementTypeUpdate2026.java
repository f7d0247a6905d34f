/*
 * A sorted system update that registers packing-session arrangement types, classifications and
 * resource item types under the "GraderSystem" system. update first resolves the system and its
 * identity token, pairs them, then runs one chain of create calls in sequence, each starting only
 * after the one before completes. A failure at any step skips the rest, is logged and reaches the
 * caller; full completion yields true.
 */
package za.co.seltavia.assist.session.server.implementations;

import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IArrangementsService;
import com.guicedee.activitymaster.fsdm.client.services.IClassificationService;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.systems.ISystemUpdate;
import com.guicedee.activitymaster.fsdm.client.services.systems.SortedUpdate;
import com.guicedee.client.utils.Pair;

import io.smallrye.mutiny.Uni;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.server.dbfields.GraderArrangementTypes;
import za.co.pelbeto.server.dbfields.PackingSessionClassifications;

/**
 * sortOrder 718 is higher than the 715 used by PackingSessionResultsUpdate2026. taskCount is 1 and
 * force is false.
 */
@SortedUpdate(sortOrder = 718, taskCount = 1, force = false)
@Log4j2
public class ArrangementTypeUpdate2026 implements ISystemUpdate, IUWESystem
{

    /**
     * Filled by Guice field injection; used for the three arrangement types at the head of the
     * chain.
     */
    @Inject
    private IArrangementsService<?> arrangementsService;
    /**
     * Used for most steps in the chain: the station, measurement-unit and packing-session-station
     * classifications.
     */
    @Inject
    private IClassificationService<?> classificationService;

    /**
     * Used for the resource item types: measurement units and the station scale, intake, barcode
     * and waste result types.
     */
    @Inject
    private IResourceItemService<?> resourceItemService;

    /**
     * Returns a Uni that emits true only after every create in the chain has completed. A failure
     * ends the Uni in failure after the error is logged, so the update framework sees the error.
     */
    public Uni<Boolean> update(Mutiny.Session session, IEnterprise<?,?> enterprise)
    {
        // The start is logged here; success and failure are logged at the tail of the chain, after
        // replaceWith.
        log.info("🔄 Starting Arrangement Type Update 2026");
        // The system and the token are looked up one after the other, and map pairs them so that
        // the next stage receives both.
        return IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                        .map(token -> new Pair<>(system, token)))
                .chain(pair -> {
                    // By the map above, the Pair's key is the system and its value is the token;
                    // both are passed to every create call below.
                    var system = pair.getKey();
                    var token = pair.getValue();
                    
                    // The message text is fixed and does not name the type being created.
                    log.info("  - Ensuring arrangement type: arrangementType");
                    // The PackingSessionGrader arrangement type is created first. The supplier
                    // form of chain ignores its result and starts a nested sequence: two more
                    // arrangement types, then classifications, then resource item types, then
                    // further station classifications. Because every step is chained, reordering
                    // the lines changes the order in which records are created.
                    return arrangementsService.createArrangementType(session, GraderArrangementTypes.PackingSessionGrader, system, token)
                            .chain(() -> arrangementsService.createArrangementType(session, PackingSessionClassifications.PackingSessionClassifications, system, token)
                                    .chain(v -> arrangementsService.createArrangementType(session, PackingSessionClassifications.MeasurementUnit, system, token))
                                    .chain(v -> classificationService.create(session, PackingSessionClassifications.StationNumber, system, token))
                                    .chain(v -> classificationService.create(session, PackingSessionClassifications.StationGraderNumber, system, token))
                                    .chain(v -> classificationService.create(session, PackingSessionClassifications.StationRunningTotals, system, token))
                                    .chain(v -> classificationService.create(session, PackingSessionClassifications.MeasurementUnit, system, token))
                                    .chain(v -> classificationService.create(session, PackingSessionClassifications.MeasurementUnitCreatedDate, system, token))
                                    .chain(v -> classificationService.create(session, PackingSessionClassifications.MeasurementUnitIsBarcode, system, token))
                                    .chain(v -> classificationService.create(session, PackingSessionClassifications.MeasurementUnitIsWaste, system, token))
                                    .chain(v -> classificationService.create(session, PackingSessionClassifications.MeasurementUnitSessionId, system, token))
                                    .chain(v -> classificationService.create(session, PackingSessionClassifications.MeasurementUnitPackInstructionId, system, token))
                                    .chain(v -> classificationService.create(session, PackingSessionClassifications.MeasurementUnitKgs, system, token))
                                    .chain(v -> classificationService.create(session, PackingSessionClassifications.MeasurementUnitRunningKgs, system, token))
                                    .chain(v -> classificationService.create(session, PackingSessionClassifications.MeasurementUnitCount, system, token))
                                    .chain(v -> classificationService.create(session, PackingSessionClassifications.MeasurementUnitRunningCount, system, token))
                                    .chain(v -> classificationService.create(session, PackingSessionClassifications.MeasurementUnit, system, token))
                                    .chain(v -> resourceItemService.createType(session, PackingSessionClassifications.MeasurementUnit, system, token))
                                    .chain(v -> resourceItemService.createType(session, PackingSessionClassifications.StationScaleResults, system, token))
                                    .chain(v -> resourceItemService.createType(session, PackingSessionClassifications.StationIntakeScaleResults, system, token))
                                    .chain(v -> resourceItemService.createType(session, PackingSessionClassifications.StationBarcodeResults, system, token))
                                    .chain(v -> resourceItemService.createType(session, PackingSessionClassifications.StationIntakeBarcodeResults, system, token))
                                    .chain(v -> resourceItemService.createType(session, PackingSessionClassifications.StationWasteResults, system, token))
                                    .chain(v -> classificationService.create(session, PackingSessionClassifications.StationRunningTotals, system, token))
                                    .chain(v -> classificationService.create(session, PackingSessionClassifications.StationRunningCounts, system, token))
                                    .chain(v -> classificationService.create(session, PackingSessionClassifications.StationIntake, system, token))
                                    .chain(v -> classificationService.create(session, PackingSessionClassifications.StationStatisticsCleared, system, token))
                                    .chain(v -> classificationService.create(session, PackingSessionClassifications.PackingSessionStationTarget, system, token))
                                    .chain(v -> classificationService.create(session, PackingSessionClassifications.PackingSessionStationPayPerInstruction, system, token))
                                    .chain(v -> classificationService.create(session, PackingSessionClassifications.PackingSessionStationTargetReachEKWKg, system, token))
                                    .chain(v -> classificationService.create(session, PackingSessionClassifications.PackingSessionStationNumberOfUnitsReachEKW, system, token))
                                    .chain(v -> classificationService.create(session, PackingSessionClassifications.PackingSessionStationNumberOfCentsAfterTargetReached, system, token))
                                    .chain(v -> classificationService.create(session, PackingSessionClassifications.MeasurementUnit, system, token))
                                    .chain(v -> classificationService.create(session, PackingSessionClassifications.MeasurementUnit, system, token))
                                    .chain(v -> classificationService.create(session, PackingSessionClassifications.MeasurementUnit, system, token))
                                    .chain(v -> classificationService.create(session, PackingSessionClassifications.MeasurementUnit, system, token))
                                    .chain(v -> classificationService.create(session, PackingSessionClassifications.MeasurementUnit, system, token))
                                    );
                })
                .replaceWith(true)
                .onItem().invoke(() -> log.info("✅ Arrangement type 'arrangementType' ensured"))
                .onFailure().invoke(err -> log.error("❌ Error in Arrangement Type Update 2026", err));
    }
}
