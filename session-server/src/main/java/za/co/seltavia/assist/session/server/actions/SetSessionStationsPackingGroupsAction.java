/*
 * Applies station settings from a server message to one line of a packing session, then hands the
 * changed session to the packing session service's updateCache. handle is the event-bus entry
 * point and opens its own transaction; performReactive is the action-framework entry point and
 * uses the message the base class holds. Both reach perform, which resolves the enterprise, the
 * "GraderSystem" system and its token, the farm and the packing session in that order. It then
 * finds the target line and changes each matched station in memory: state, intake, and five pack
 * instruction slots filled by setInstructionFromMap. Only the closing updateCache call sends the
 * edits back through the service.
 */
package za.co.seltavia.assist.session.server.actions;

import com.google.common.base.Strings;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.assist.session.server.DefaultSessionAction;
import za.co.seltavia.assist.session.server.SessionActionable;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packinstruction.PackInstructionGroup;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.SessionAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;

/**
 * Sets the pack instruction groups for stations in the target packing session line.
 * The line is resolved from the "sessionLineId" data key, or else from the id inside the
 * "sessionLine" map. The "stations" payload should contain a list of station maps, each
 * matched by id or stationNumber, with an optional status, intake and a
 * packInstructionGroupDTO (or packInstructionGroup) map containing instruction1..instruction5
 * maps with ids.
 */
@SessionActionable(SessionAction.SetStationPackingGroupsAction)
@Log4j2
public class SetSessionStationsPackingGroupsAction extends DefaultSessionAction<SetSessionStationsPackingGroupsAction>
        implements IUWESystem {

    /**
     * Event-bus handler. The whole reactive chain of perform runs inside one Hibernate Reactive
     * transaction, and a successful result is turned into the reply string "success".
     */
    @VertxEventDefinition("SetSessionStationsPackingGroups")
    public Uni<String> handle(Message<UWEServerMessage> message) {
        log.trace("🔔 SetSessionStationsPackingGroups event received");
        var sf = IGuiceContext.get(Mutiny.SessionFactory.class);
        // onFailure().invoke only logs; the failure still reaches the caller, and the failed Uni
        // makes withTransaction end in failure rather than commit.
        return sf.withTransaction(session -> perform(session, message.body()))
                .onItem().transform(x -> "success")
                .onFailure().invoke(err -> log.error("❌ Failed SetSessionStationsPackingGroups", err));
    }

    /**
     * Entry point for the action framework, which supplies the session. A missing message throws
     * straight away instead of returning a failed Uni, so the caller sees the exception before any
     * reactive work starts.
     */
    @Override
    public Uni<Void> performReactive(Mutiny.Session session) {
        UWEServerMessage serverMessage = getServerMessage();
        if (serverMessage == null) {
            throw new IllegalStateException("Missing Server Message on SetSessionStationsPackingGroupsAction.performReactive");
        }
        return perform(session, serverMessage);
    }

    /**
     * Expects message to carry farmId, packshedId, packingSessionId and a data map. Returns a void
     * Uni that fails only when no line resolves or an upstream lookup or updateCache fails.
     */
    private Uni<Void> perform(Mutiny.Session session, UWEServerMessage message) {
        IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);
        IPackingSessionService<?> packingSessionService = IGuiceContext.get(IPackingSessionService.class);
        IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);
        // The lookups are nested rather than flattened so that system and identityToken stay in
        // scope for the final updateCache call deep inside the chain.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .chain(identityToken -> farmService.getFarm(session, message.getFarmId(), system, identityToken)
                                        .chain(farm -> {
                                            farm.getPackingShed(message.getPackshedId());

                                            return packingSessionService.getSession(session, message.getPackingSessionId())
                                                    .chain(packingSession -> {
                                                        // An unknown session id ends the chain with a plain
                                                        // void item, not a failure, so handle still replies
                                                        // "success" and nothing is written.
                                                        if (packingSession == null) {
                                                            log.error("❌ Packing session not found for ID: {}", message.getPackingSessionId());
                                                            return Uni.createFrom().<Void>voidItem();
                                                        }
                                                        // Resolve target SessionLine from data
                                                        SessionLine line = null;
                                                        // "sessionLineId" takes priority. A value that is
                                                        // not a UUID, for example "abc", makes
                                                        // UUID.fromString throw; the error is swallowed,
                                                        // line stays null and the "sessionLine" map is tried
                                                        // next.
                                                        String lineIdString = (String) message.getData().get("sessionLineId");
                                                        if (!Strings.isNullOrEmpty(lineIdString)) {
                                                            try {
                                                                UUID lineId = UUID.fromString(lineIdString);
                                                                line = packingSession.getLine(lineId);
                                                            } catch (Throwable ignored) {}
                                                        }
                                                        // Fallback: the line id comes from the "id" entry of
                                                        // a nested "sessionLine" map, and only a String id
                                                        // is considered.
                                                        if (line == null && message.getData().get("sessionLine") instanceof Map) {
                                                            Object lid = ((Map<?, ?>) message.getData().get("sessionLine")).get("id");
                                                            if (lid instanceof String) {
                                                                try {
                                                                    UUID lineId = UUID.fromString((String) lid);
                                                                    line = packingSession.getLine(lineId);
                                                                } catch (Throwable ignored) {}
                                                            }
                                                        }
                                                        // Unlike a missing session or stations list, an
                                                        // unresolved line returns a failed Uni, which fails
                                                        // the transaction and is logged by handle.
                                                        if (line == null) {
                                                            String err = "No target SessionLine resolved in SetSessionStationsPackingGroupsAction. A line must be provided.";
                                                            log.error("❌ {}", err);
                                                            return Uni.createFrom().failure(new IllegalStateException(err));
                                                        }

                                                        // A missing or non-list "stations" entry ends
                                                        // successfully without calling updateCache, so no
                                                        // line or station change is sent.
                                                        Object stationsObj = message.getData().get("stations");
                                                        if (!(stationsObj instanceof List<?>)) {
                                                            log.warn("⚠️ No stations payload provided for SetStationPackingGroupsAction");
                                                            return Uni.createFrom().<Void>voidItem();
                                                        }

                                                        // The list's elements are not checked here; each is
                                                        // treated as a String-keyed map.
                                                        @SuppressWarnings("unchecked")
                                                        List<Map<String, Object>> stations = (List<Map<String, Object>>) stationsObj;

                                                        // Each entry is processed on its own, and only the
                                                        // keys it carries change the matched station.
                                                        for (Map<String, Object> st : stations) {
                                                            Object stIdObj = st.get("id");
                                                            Object stNumObj = st.get("stationNumber");
                                                            Station<?> station = null;

                                                            // Try match by id
                                                            if (stIdObj instanceof String) {
                                                                try {
                                                                    // The id match looks in the line's station map; a
                                                                    // malformed id string is swallowed and the
                                                                    // stationNumber match is tried next.
                                                                    UUID sid = UUID.fromString((String) stIdObj);
                                                                    station = line.getStationsMap().get(sid);
                                                                } catch (Throwable ignored) {}
                                                            }
                                                            // Try match by stationNumber
                                                            if (station == null && stNumObj instanceof Number) {
                                                                // Any Number is accepted and cut to an int, so 3.7
                                                                // becomes 3. The first station in getStations with
                                                                // that number wins.
                                                                int sn = ((Number) stNumObj).intValue();
                                                                for (Station<?> s : line.getStations()) {
                                                                    if (s.getStationNumber() == sn) {
                                                                        station = s;
                                                                        break;
                                                                    }
                                                                }
                                                            }

                                                            // Entries that match no station on this line are
                                                            // skipped silently; later entries are still applied.
                                                            if (station == null) {
                                                                continue;
                                                            }
                                                            // The status and intake fields are only set when the
                                                            // value has the expected type. An absent or mistyped
                                                            // key leaves the station's current value as it was.
                                                            Object status = st.get("status");
                                                            if (status instanceof String statusString) {
                                                                station.setStationUserState(statusString);
                                                            }
                                                            Object intakeObj = st.get("intake");
                                                            if (intakeObj instanceof Boolean newIntake) {
                                                                station.setIntake(newIntake);
                                                            }
                                                            // "packInstructionGroupDTO" is preferred;
                                                            // "packInstructionGroup" is read only when the DTO
                                                            // key is absent or not a map.
                                                            Object pigDtoObj = st.get("packInstructionGroupDTO");
                                                            if (!(pigDtoObj instanceof Map<?, ?>)) {
                                                                pigDtoObj = st.get("packInstructionGroup");
                                                            }
                                                            // When neither key holds a map, the station's
                                                            // existing group is left untouched.
                                                            if (pigDtoObj instanceof Map<?, ?> pig) {
                                                                PackInstructionGroup group = station.getPackInstructionGroup();
                                                                // A station without a group gets a new one attached
                                                                // before the slots are filled.
                                                                if (group == null) {
                                                                    group = new PackInstructionGroup();
                                                                    station.setPackInstructionGroup(group);
                                                                }
                                                                // Wire instructions
                                                                setInstructionFromMap(farm, pig.get("instruction1"), group, 0);
                                                                // instruction1..instruction5 map to slots 0..4, and
                                                                // every slot is always written. A group map holding
                                                                // only instruction1 therefore clears slots 1 to 4 to
                                                                // null.
                                                                setInstructionFromMap(farm, pig.get("instruction2"), group, 1);
                                                                setInstructionFromMap(farm, pig.get("instruction3"), group, 2);
                                                                setInstructionFromMap(farm, pig.get("instruction4"), group, 3);
                                                                setInstructionFromMap(farm, pig.get("instruction5"), group, 4);
                                                            }
                                                        }
                                                        // Reached after all entries are processed, even if
                                                        // none matched, so updateCache runs whenever a line
                                                        // and a stations list were present.
                                                        log.info("Updated station pack instruction group");
                                                        // The Uni from updateCache becomes perform's result
                                                        // once replaceWithVoid discards its value.
                                                        return packingSessionService.updateCache(session, packingSession.getId(), packingSession, system, identityToken);
                                                    });
                                        }))))
                .replaceWithVoid();
    }

    /**
     * Writes one slot of group from a map like {"id": "<uuid>"}. A non-map, a non-String id or an
     * unparseable id stores null; a valid UUID stores whatever farm.getPackInstruction returns for
     * it. For example, {"id": 42} leaves the slot null. Any Throwable, including one from
     * setInstruction, is swallowed, so one bad slot never stops the other slots or stations.
     */
    private static void setInstructionFromMap(Farm<?> farm, Object instructionObj, PackInstructionGroup group, int index) {
        try {
            if (!(instructionObj instanceof Map)) {
                group.setInstruction(index, null);
                return;
            }
            Object id = ((Map<?, ?>) instructionObj).get("id");
            if (id instanceof String) {
                UUID iid = null;
                try { iid = UUID.fromString((String) id); } catch (Throwable ignored) {}
                PackInstruction pi = iid != null ? farm.getPackInstruction(iid) : null;
                group.setInstruction(index, pi);
            } else {
                group.setInstruction(index, null);
            }
        } catch (Throwable ignored) {}
    }
}
