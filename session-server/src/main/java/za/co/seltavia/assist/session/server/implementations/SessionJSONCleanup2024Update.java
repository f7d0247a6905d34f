/*
 * Resets the staff-session state map of every existing packing session on the system farm and
 * writes each session back through the packing session service, as an ordered system update. The
 * "GraderSystem" system and its token are looked up once and passed to every farm and cache call.
 * Service scope is entered before any lookup and exited in the finally block. From there the code
 * walks the farm's packing sheds, then each shed's session metadata, fetching each session,
 * emptying its map and caching it.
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
import java.util.UUID;
import java.util.logging.Level;

import lombok.extern.java.Log;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.PackingSessionMetaData;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.server.scoping.ServiceScoper;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.ISessionLineService;
import za.co.pelbeto.server.services.IStationService;

/**
 * The sort order of 810 places this update among the other sorted system updates, such as the 2025
 * cleanup at 815. The task count of 5 is declared for progress reporting.
 */
@SortedUpdate(sortOrder = 810,
        taskCount = 5,
        force = false)
@Log
public class SessionJSONCleanup2024Update
        implements ISystemUpdate,
                IUWESystem
{

    @Inject
    private IResourceItemService<?> resourceItemService;

    @Inject
    private IPackingSessionService<?> packingSessionService;

    @Inject
    private IFarmService<?> farmService;

    @Inject
    private IClassificationService<?> classificationService;

    @Inject
    protected ServiceScoper scope;


    @Override
    @Transactional
    public void update(IEnterprise<?, ?> systemEnterprise)
    {
        ISystems<?,?> system = IActivityMasterService.getISystem("GraderSystem");
        UUID identityToken = IActivityMasterService.getISystemToken("GraderSystem");
        logProgress("SessionJSONCleanup2024Update","Checking for applicable updates...");
        ISessionLineService<?> lineService = IGuiceContext.get(ISessionLineService.class);
        IStationService<?> stationService = IGuiceContext.get(IStationService.class);
        try {
            // Scope is set to the system farm, shed and session ids with 2025 before any service
            // call, so the farm and session lookups run inside it.
            scope.enter(getSystemFarmId(), getSystemPackingShedId(), getSystemPackingSessionId(), null, 2025);
            // A null farm means no session is touched, but the update still logs itself as
            // finished.
            Farm<?> farm = farmService.getFarm(getSystemFarmId(), system, identityToken);
            if (farm != null) {
                for (PackingShed<?> packingShed : farm.getPackingSheds()) {
                    if (packingShed != null) {
                        for (PackingSessionMetaData sessionMetaData : packingShed.getPackingSessionMetaData()) {
                            // Every session that still exists, of every non-null shed, is
                            // rewritten, whatever its planning date.
                            PackingSession<?> session = packingSessionService.getSession(sessionMetaData.getPackingSessionId());
                            // A session that no longer exists has nothing to clean and is
                            // skipped.
                            if (session == null)
                            {
                                continue;
                            }
                            // Clear the stored staff session states and rewrite the cached session
                            session.setStaffSessionsToStateMap(new HashMap<>());
                            log.info("Updating " + session.getReportName());

                            // The session is stored again under its own id, with the emptied map
                            // and the system and token resolved at the start.
                            packingSessionService.updateCache(session.getId(), session, system, identityToken);

                            log.info("Finished Updating " + session.getReportName());
                        }
                    }
                }
            }
        }catch (Throwable t)
        {
            // A failure is logged and rethrown, so the update is not reported as finished; the
            // remaining sessions are skipped.
            log.log(Level.SEVERE,"Cannot perform Session updates",t);
            // Because t is effectively final, Java rethrows it with only the try block's own
            // exception types, so update needs no throws clause.
            throw t;
        }finally {
            // Runs on success and on failure alike, so the scope entered above is always left.
            scope.exit();
        }
        // Reached only when every session was processed without an exception.
        logProgress("SessionJSONCleanup2024Update","Finished with update...");
    }
}
