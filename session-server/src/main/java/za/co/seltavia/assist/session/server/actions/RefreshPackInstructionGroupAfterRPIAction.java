/*
 * Rebuilds the instructions of one pack instruction group wherever a packing session uses it, then
 * writes the session back to the cache. The group id comes from the server message's data map. The
 * code then resolves the enterprise, the "GraderSystem" system and its token, and the farm, in
 * that order. It loads the session and walks its lines and each line's stations, calling the five
 * instruction getters with the farm on every matching group. When the group id is absent or
 * unparseable, or the farm or session is not found, the action logs and completes without updating
 * anything.
 */
package za.co.seltavia.assist.session.server.actions;

import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.client.IGuiceContext;

import io.smallrye.mutiny.Uni;

import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.assist.session.server.DefaultSessionAction;
import za.co.seltavia.assist.session.server.SessionActionable;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.PackInstructionGroup;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.SessionAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;

@SessionActionable(SessionAction.RefreshPackInstructionGroupAfterRPIAction)
public class RefreshPackInstructionGroupAfterRPIAction extends DefaultSessionAction<RefreshPackInstructionGroupAfterRPIAction>
{
    private static final Logger log = LogManager.getLogger(RefreshPackInstructionGroupAfterRPIAction.class);

    @Override
    public Uni<Void> performReactive(Mutiny.Session session)
    {
        // The server message is the only input: it carries the packing session id, the farm id and
        // the data map that holds the target group id.
        UWEServerMessage serverMessage = ensureServerMessage(null);
        UUID sessionId = serverMessage.getPackingSessionId();
        UUID farmId = serverMessage.getFarmId();
        // The group id may arrive as a UUID or as its text form. Any other type, or no entry,
        // leaves targetGroupId null. A string such as "abc" makes UUID.fromString throw
        // IllegalArgumentException, which is swallowed, so it is treated the same as a missing id.
        Object groupObj = serverMessage.getData().get("packInstructionGroupId");
        UUID targetGroupId = null;
        if (groupObj instanceof UUID u)
        {
            targetGroupId = u;
        }
        else if (groupObj instanceof String s)
        {
            try
            {
                targetGroupId = UUID.fromString(s);
            }
            catch (IllegalArgumentException ignored)
            {
            }
        }

        // A missing or bad id is not an error here: the Uni completes normally after a trace log,
        // so callers see success and nothing is cached.
        if (targetGroupId == null)
        {
            log.trace("RefreshPackInstructionGroupAfterRPIAction invoked without packInstructionGroupId; aborting.");
            return Uni.createFrom().voidItem();
        }

        // Services are fetched from the Guice context on each call rather than injected into
        // fields.
        IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);
        IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);
        IPackingSessionService<?> packingSessionService = IGuiceContext.get(IPackingSessionService.class);

        // targetGroupId is assigned in several branches, so it is not effectively final; this copy
        // lets the lambdas below capture it.
        UUID groupId = targetGroupId;

        // Each lookup needs the result of the one before: the enterprise named by the application,
        // then the "GraderSystem" system and its identity token, which are both also passed to
        // getFarm and updateCache.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.<IEnterprise<?, ?>>getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService.<IEnterprise<?, ?>>getISystemToken(session, "GraderSystem", enterprise)
                                .chain(identityToken -> farmService.getFarm(session, farmId, system, identityToken)
                                        .chain(farm -> {
                                            // A missing farm only logs an error and completes with
                                            // no item, so the refresh is skipped without failing
                                            // the chain.
                                            if (farm == null)
                                            {
                                                log.error("Farm not found for ID {} while refreshing PIG after RPI", farmId);
                                                return Uni.createFrom().voidItem();
                                            }

                                            return packingSessionService.getSession(session, sessionId)
                                                    .chain((PackingSession packingSession) -> {
                                                        // A missing session is handled the same way as a
                                                        // missing farm: an error log and a normal, empty
                                                        // completion.
                                                        if (packingSession == null)
                                                        {
                                                            log.error("PackingSession not found for ID {} while refreshing PIG after RPI", sessionId);
                                                            return Uni.createFrom().voidItem();
                                                        }

                                                        // These counters feed only the log line after the
                                                        // loop and do not affect what is cached.
                                                        int linesUpdated = 0;
                                                        int stationsUpdated = 0;

                                                        for (SessionLine line : packingSession.getLines())
                                                        {
                                                            PackInstructionGroup lineGroup = line.getAssignedPackInstructionGroup();
                                                            // Groups are matched by id only, with groupId on the
                                                            // left so that a null group id never throws. The
                                                            // five instruction getters run with the farm before
                                                            // updateCache below, so the session that is cached
                                                            // holds whatever they have set on the group.
                                                            if (lineGroup != null && groupId.equals(lineGroup.getId()))
                                                            {
                                                                lineGroup.getInstruction1(farm);
                                                                lineGroup.getInstruction2(farm);
                                                                lineGroup.getInstruction3(farm);
                                                                lineGroup.getInstruction4(farm);
                                                                lineGroup.getInstruction5(farm);
                                                                linesUpdated++;
                                                            }

                                                            // Stations are checked on every line, whether or not
                                                            // the line's own group matched. For example, with
                                                            // two lines where only one is assigned group G and
                                                            // three stations across both lines hold G, the log
                                                            // reports 1 line and 3 stations.
                                                            for (Station<?> station : line.getStations())
                                                            {
                                                                PackInstructionGroup stationGroup = station.getPackInstructionGroup();
                                                                if (stationGroup != null && groupId.equals(stationGroup.getId()))
                                                                {
                                                                    stationGroup.getInstruction1(farm);
                                                                    stationGroup.getInstruction2(farm);
                                                                    stationGroup.getInstruction3(farm);
                                                                    stationGroup.getInstruction4(farm);
                                                                    stationGroup.getInstruction5(farm);
                                                                    stationsUpdated++;
                                                                }
                                                            }
                                                        }

                                                        log.info("RPI ACK Action: refreshed instructions for {} line(s) and {} station(s) using group {}", linesUpdated, stationsUpdated, groupId);

                                                        // The whole session is written back under its own id
                                                        // with the system and token from the lookup chain.
                                                        // The item updateCache returns is dropped.
                                                        return packingSessionService.updateCache(session, packingSession.getId(), packingSession, system, identityToken)
                                                                .replaceWithVoid();
                                                    });
                                        })
                                )
                        )
                );
    }

}
