/*
 * Ensures a single StationIntake classification exists for the GraderSystem, grouped under the
 * station classifications, by looking up the system, then its token, then issuing one create on
 * the caller's session; it yields TRUE on success and logs, then propagates, any failure.
 */
package za.co.seltavia.assist.session.server.implementations;

import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IClassificationService;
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
 * sortOrder 714 is one above the session intake update's 713, and taskCount matches the single
 * create below.
 */
@SortedUpdate(
        sortOrder = 714,
        taskCount = 1
)
@Log4j2
public class StationIntakeUpdate2026 implements ISystemUpdate, IUWESystem
{
	@Inject
	private IClassificationService<?> classificationService;

	@Override
	public Uni<Boolean> update(Mutiny.Session session, IEnterprise<?,?> enterprise) {
		log.info("🔄 Starting Station Intake Classification Update");
		
		// System and token are fetched in sequence and paired because the create needs both while
		// chain passes on only a single item.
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
					var system = pair.getKey();
					var token = pair.getValue();

					// replaceWith below discards this create's result, so callers only ever see
					// TRUE or a failure.
					return classificationService.create(session,
							PackingSessionClassifications.StationIntake,
							system,
							PackingSessionClassifications.PackingSessionStationClassifications,
							token);
				})
				.replaceWith(Boolean.TRUE)
				.onItem().invoke(() -> log.info("✅ StationIntake classification ensured"))
				.onFailure().invoke(err -> log.error("❌ Error in Station Intake Classification Update", err));
	}
}
