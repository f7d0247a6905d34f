/*
 * Registers packing-session intake result classifications and matching resource item types for the
 * GraderSystem as one reactive update step. update first resolves the GraderSystem for the given
 * enterprise, then fetches its token, and carries both forward in a Pair. It then issues six
 * classification creates followed by six resource item type creates, strictly one after another on
 * the same Mutiny session, each waiting for the previous Uni to complete. The result is TRUE once
 * all twelve finish; any failure stops the sequence, is logged, and propagates to the caller.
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

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.server.dbfields.PackingSessionClassifications;

/**
 * 📦 Session Intake Update for 2026
 * <p>
 * Ensures Classification records and resource item types for packing session intake results exist
 * within the Grader System using reactive Mutiny programming.
 */
@SortedUpdate(
        sortOrder = 713,
        taskCount = 2,
        force = false
)
@Log4j2
public class SessionIntakeUpdate2026 implements ISystemUpdate, IUWESystem {

    /**
     * Guice-injected service used for the six classification creates; it is only set when the
     * instance comes from the injector, so update would throw on a null field otherwise.
     */
    @Inject
    private IClassificationService<?> classificationService;

    /**
     * Guice-injected service that creates the six resource item types, which run only after all
     * classifications have been created.
     */
    @Inject
    private IResourceItemService<?> resourceItemService;

    /**
     * Runs within the caller's Mutiny session and every call below reuses that same session, so
     * the steps must stay sequential because a Hibernate Reactive session does not support
     * concurrent operations.
     */
    @Override
    public Uni<Boolean> update(Mutiny.Session session, IEnterprise<?, ?> enterprise) {
        // The session's hash code only tags log lines so that separate runs can be told apart.
        log.info("🔄 Starting Session Intake Update 2026 with session: {}", session.hashCode());
        // Progress is reported under the update's class name before any lookup, so it appears even
        // if the system lookup later fails.
        logProgress("SessionIntakeUpdate2026", "Checking for applicable updates...");

        // The system lookup and the token lookup run one after the other; the Pair exists because
        // the next chain stage receives a single item, and every create below needs both the
        // system and its token.
        return IActivityMasterService.getISystem(
                        session,
                        "GraderSystem",
                        enterprise
                )
                .chain(system ->
                        IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .map(token -> new Pair<>(system, token))
                )
                .chain(pair -> {
                    // Key is the system from getISystem and value is the token from
                    // getISystemToken, matching the Pair built in the previous stage.
                    var system = pair.getKey();
                    var token = pair.getValue();

                    // Each chain(() -> ...) discards the previous item and subscribes to the next
                    // create only after the prior one succeeds, so the order is fixed: session,
                    // line and station scale and barcode results, each passed with its own
                    // grouping constant for session, line or station classifications. If, for
                    // example, the third create fails, the remaining nine are never attempted and
                    // replaceWith is skipped. The resource item types that follow reuse the same
                    // six constants, taking toString() as the type name and
                    // classificationDescription() as its description, so renaming a constant
                    // changes the stored type name.
                    return classificationService.create(session,
                                    PackingSessionClassifications.PackingSessionIntakeScaleResults,
                                    system,
                                    PackingSessionClassifications.PackingSessionClassifications,
                                    token)
                            .chain(() -> classificationService.create(session,
                                    PackingSessionClassifications.PackingSessionIntakeBarcodeResults,
                                    system,
                                    PackingSessionClassifications.PackingSessionClassifications,
                                    token))
                            .chain(() -> classificationService.create(session,
                                    PackingSessionClassifications.PackingSessionLineIntakeScaleResults,
                                    system,
                                    PackingSessionClassifications.PackingSessionLineClassifications,
                                    token))
                            .chain(() -> classificationService.create(session,
                                    PackingSessionClassifications.PackingSessionLineIntakeBarcodeResults,
                                    system,
                                    PackingSessionClassifications.PackingSessionLineClassifications,
                                    token))
                            .chain(() -> classificationService.create(session,
                                    PackingSessionClassifications.StationIntakeScaleResults,
                                    system,
                                    PackingSessionClassifications.PackingSessionStationClassifications,
                                    token))
                            .chain(() -> classificationService.create(session,
                                    PackingSessionClassifications.StationIntakeBarcodeResults,
                                    system,
                                    PackingSessionClassifications.PackingSessionStationClassifications,
                                    token))
                            .chain(() -> resourceItemService
                                    .createType(session,
                                            PackingSessionClassifications.PackingSessionIntakeScaleResults.toString(),
                                            PackingSessionClassifications.PackingSessionIntakeScaleResults.classificationDescription(),
                                            system,
                                            token
                                    )
                            )
                            .chain(() -> resourceItemService
                                    .createType(session,
                                            PackingSessionClassifications.PackingSessionIntakeBarcodeResults.toString(),
                                            PackingSessionClassifications.PackingSessionIntakeBarcodeResults.classificationDescription(),
                                            system,
                                            token
                                    )
                            )
                            .chain(() -> resourceItemService
                                    .createType(session,
                                            PackingSessionClassifications.PackingSessionLineIntakeScaleResults.toString(),
                                            PackingSessionClassifications.PackingSessionLineIntakeScaleResults.classificationDescription(),
                                            system,
                                            token
                                    )
                            )
                            .chain(() -> resourceItemService
                                    .createType(session,
                                            PackingSessionClassifications.PackingSessionLineIntakeBarcodeResults.toString(),
                                            PackingSessionClassifications.PackingSessionLineIntakeBarcodeResults.classificationDescription(),
                                            system,
                                            token
                                    )
                            )
                            .chain(() -> resourceItemService
                                    .createType(session,
                                            PackingSessionClassifications.StationIntakeScaleResults.toString(),
                                            PackingSessionClassifications.StationIntakeScaleResults.classificationDescription(),
                                            system,
                                            token
                                    )
                            )
                            .chain(() -> resourceItemService
                                    .createType(session,
                                            PackingSessionClassifications.StationIntakeBarcodeResults.toString(),
                                            PackingSessionClassifications.StationIntakeBarcodeResults.classificationDescription(),
                                            system,
                                            token
                                    )
                            )
                            .replaceWith(Boolean.TRUE);
                })
                .onItem().invoke(() -> logProgress("SessionIntakeUpdate2026", "✅ Intake classifications ensured"))
                .onFailure().invoke(err -> log.error("❌ Error in Session Intake Update 2026", err));
    }
}
