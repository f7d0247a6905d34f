/*
 * Finds packing session metadata, planned from 2025 onwards, that points to a session the packing
 * session service no longer returns. For each one it publishes a removal action for the shed to
 * the "FarmUpdate" queue. Sessions themselves are never changed here; the work is requesting
 * removal of the stale metadata links. Scope handling, system lookup and the farm, shed and
 * metadata walk follow the same order as the 2024 cleanup.
 */
package za.co.seltavia.assist.session.server.implementations;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.systems.ISystemUpdate;
import com.guicedee.activitymaster.fsdm.client.services.systems.SortedUpdate;
import com.guicedee.rabbit.QueuePublisher;

import jakarta.transaction.Transactional;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.UUID;
import java.util.logging.Level;

import lombok.extern.java.Log;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.PackingSessionMetaData;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.FarmAction;
import za.co.pelbeto.constants.actions.FarmIdentifiableAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.scoping.ServiceScoper;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;

/**
 * The sort order of 815 places this update among the other sorted system updates, next to the 2024
 * cleanup at 810.
 */
@SortedUpdate(sortOrder = 815,
        taskCount = 5,
        force = false)
@Log
public class SessionJSONCleanup2025Update
        implements ISystemUpdate,
                IUWESystem
{

    @Inject
    private IPackingSessionService<?> packingSessionService;

    @Inject
    private IFarmService<?> farmService;

    @Inject
    protected ServiceScoper scope;

    /**
     * The JSON text of each removal action goes to the publisher bound under the name
     * "FarmUpdate".
     */
    @Inject
    @Named("FarmUpdate")
    private QueuePublisher farmUpdatePublisher;


    @Override
    @Transactional
    public void update(IEnterprise<?, ?> systemEnterprise)
    {
        ISystems<?,?> system = IActivityMasterService.getISystem("GraderSystem");
        UUID identityToken = IActivityMasterService.getISystemToken("GraderSystem");
        logProgress("SessionJSONCleanup2025Update","Checking for applicable updates...");
        try {
            scope.enter(getSystemFarmId(), getSystemPackingShedId(), getSystemPackingSessionId(), null, 2025);
            Farm<?> farm = farmService.getFarm(getSystemFarmId(), system, identityToken);
            if (farm != null) {
                for (PackingShed<?> packingShed : farm.getPackingSheds()) {
                    if (packingShed != null) {
                        // The loop walks a copy of the metadata list, so any change to the shed's
                        // own list during the loop does not disturb the iteration.
                        for (PackingSessionMetaData sessionMetaData : new ArrayList<>(packingShed.getPackingSessionMetaData())) {
                            // Only sessions planned from 2025 onwards are checked
                            if (sessionMetaData.getPackingSessionPlanningDate().isBefore(OffsetDateTime.of(2025, 1, 1, 0, 0, 0, 0, OffsetDateTime.now().getOffset())))
                            {
                                continue;
                            }
                            log.config("Checking on packing session - " + sessionMetaData.getReportName());
                            PackingSession<?> session = packingSessionService.getSession(sessionMetaData.getPackingSessionId());
                            if (session == null)
                            {
                                // Metadata points to a session that no longer exists, ask for its removal from the packing shed
                                UWEServerMessage message = new UWEServerMessage();
                                // The farm, shed and session ids together identify which
                                // shed-to-session link the removal refers to.
                                message.setFarmId(farm.getId());
                                message.setPackshedId(packingShed.getId());
                                message.setPackingSessionId(sessionMetaData.getPackingSessionId());

                                // The action type tells the queue consumer to remove the session
                                // from the packing shed named in the message.
                                FarmIdentifiableAction<?> fia = new FarmIdentifiableAction(message)
                                        .setFarmAction(FarmAction.RemovePackingSessionToPackingShedAction);

                                // The full metadata entry is attached as JSON under
                                // "packingSessionMetaData", and then the whole action is
                                // serialised and published as one string.
                                fia.addProperty("packingSessionMetaData", writeValueAsString(sessionMetaData));
                                farmUpdatePublisher.publish(writeValueAsString(fia));

                                // The warning follows the publish, so it records sessions for
                                // which a removal request was sent.
                                log.warning("Unregistered Session - " + sessionMetaData.getReportName());
                            }
                        }
                    }
                }
            }
        }catch (Throwable t)
        {
            // A failure is logged and rethrown to the caller; the remaining sheds and sessions
            // are skipped.
            log.log(Level.SEVERE,"Cannot perform Session updates",t);
            // Because t is effectively final, Java rethrows it with only the try block's own
            // exception types, so no throws clause is needed.
            throw t;
        }finally {
            // Runs whether the walk finished or failed, so the entered scope is always exited.
            scope.exit();
        }
        // Reached only when the walk ended without an exception. Requests published before a
        // failure are not recalled.
        logProgress("SessionJSONCleanup2025Update","Finished with update...");
    }
}
