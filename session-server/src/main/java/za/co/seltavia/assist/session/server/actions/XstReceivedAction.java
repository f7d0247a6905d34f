/*
 * Handles an XST grader event by loading the enterprise, the grader system and its token, the
 * configured farm and the system packing session, then updating the reporting station, all on one
 * reactive Mutiny session. For that station it pads the running totals and counts arrays to six
 * slots, reconciles them with the per-station cache maps and refreshes the packing session cache.
 * It then publishes a grader update for the farm and, only while the session is started, stores
 * each measurement unit in turn. A bounded static set of recent unit ids, shared by every
 * instance, skips units already stored.
 */
package za.co.seltavia.assist.session.server.actions;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.ArrayUtils;
import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.assist.session.server.DefaultSessionAction;
import za.co.seltavia.assist.session.server.SessionActionable;
import za.co.pelbeto.client.PackingMeasurementUnit;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.FarmAction;
import za.co.pelbeto.constants.actions.FarmIdentifiableAction;
import za.co.pelbeto.constants.actions.PropagationPolicy;
import za.co.pelbeto.constants.actions.SessionAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.actions.UweServerMessagePropagation;
import za.co.pelbeto.constants.enumerations.PackingSessionStatus;
import za.co.pelbeto.messaging.client.packinstructions.GetProductionStatisticsAcknowledgeImpl;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.ISessionLineService;
import za.co.pelbeto.server.services.IStationService;

/**
 * Bound to SessionAction.XstReceived through its annotation; both entry points, the event bus
 * handler and performReactive, end in processXstData.
 */
@Log4j2
@SessionActionable(SessionAction.XstReceived)
public class XstReceivedAction extends DefaultSessionAction<XstReceivedAction> implements IUWESystem {

    /**
     * Receives one UpdateGraderAction per processed message, published after the session cache
     * update and before any measurement is stored.
     */
    @Inject
    @Named("FarmUpdate")
    private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;

    // Recently processed PMU ids, used to skip duplicate measurements
    private static final LinkedHashSet<UUID> RECENT_PMU_IDS = new LinkedHashSet<>(16);
    /**
     * Cap on the remembered ids; because the set keeps insertion order, the 17th distinct id
     * pushes out the first one seen.
     */
    private static final int RECENT_PMU_MAX = 16;

    /**
     * Returns true only when the id is already remembered; a new id is added and false is
     * returned. Null is never a duplicate and is never stored. Being static synchronized, the
     * check and add are one step with respect to forget.
     */
    private static synchronized boolean isDuplicateAndRemember(UUID id) {
        if (id == null) return false;
        if (RECENT_PMU_IDS.contains(id)) return true;
        RECENT_PMU_IDS.add(id);
        // Evict oldest entry when we exceed max size
        if (RECENT_PMU_IDS.size() > RECENT_PMU_MAX) {
            // remove iterator-first (oldest after insertion order)
            var it = RECENT_PMU_IDS.iterator();
            // Each call adds at most one id, so the set is never more than one over the cap and a
            // single removal restores it: at 17 entries the oldest goes and 16 remain.
            if (it.hasNext()) { it.next(); it.remove(); }
        }
        return false;
    }

    /**
     * Forgets an id remembered for a unit that was then not stored, so the unit is not taken for a
     * duplicate when it is sent again.
     */
    private static synchronized void forget(UUID id) {
        // If no unit reached the storing step, the id is null and nothing is removed.
        RECENT_PMU_IDS.remove(id);
    }

    /**
     * Opens a transaction with the Guice-bound session factory and runs processXstData on the
     * message body. A failed Uni rolls the transaction back; the failure is only logged here and
     * still reaches the caller, while success maps to "success".
     */
    @VertxEventDefinition("XstReceived")
    public Uni<String> handleXstReceived(Message<UWEServerMessage> message) {
        log.trace("🔔 XST data event received");

        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        return sessionFactory.withTransaction(session -> processXstData(session, message.body()))
                .onItem().transform(result -> "success")
                .onItem().invoke(() -> log.trace("✅ Successfully processed XST data"))
                .onFailure().invoke(error -> log.error("❌ Failed to process XST data", error));
    }

    @Override
    public Uni<Void> performReactive(Mutiny.Session session) {
        // The caller supplies the session, so no transaction is opened here; the message comes
        // from the base class through ensureServerMessage.
        UWEServerMessage message = ensureServerMessage(null);
        return processXstData(session, message);
    }

    private Uni<Void> processXstData(Mutiny.Session session, UWEServerMessage message) {
        log.trace("📋 Processing XST data with session: {}", session.hashCode());

        // Get services from Guice context
        IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);
        IPackingSessionService<?> packingSessionService = IGuiceContext.get(IPackingSessionService.class);
        IStationService<?> stationService = IGuiceContext.get(IStationService.class);

        // Extract data from message
        GetProductionStatisticsAcknowledgeImpl productionStatisticsAcknowledge = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).convertValue(
                message.getData().get("message"), GetProductionStatisticsAcknowledgeImpl.class);
        // Jackson turns a missing "message" entry into null, so such an event completes quietly
        // without any lookups.
        if (productionStatisticsAcknowledge == null) {
            log.warn("productionStatisticsAcknowledge is null when processing XST data");
            return Uni.createFrom().voidItem();
        }
        // FSDM integration
        IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);

        // The TypeReference keeps the list elements typed as PackingMeasurementUnit rather than
        // generic maps.
        List<PackingMeasurementUnit> measurements = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).convertValue(
                message.getData().get("measurements"),
                new TypeReference<List<PackingMeasurementUnit>>() {}
        );

        UUID systemPackingSessionId = getSystemPackingSessionId();
        // A missing session id also ends without failure, unlike a missing farm or session below,
        // which fail the Uni.
        if (systemPackingSessionId == null) {
            log.warn("⚠️ System Packing Session not set for XST incoming");
            return Uni.createFrom().voidItem();
        }

        // Get associated entities
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .chain(token -> farmService.getFarm(session, getSystemFarmId(), system, token)
                                        .chain(farm -> {
                                            // Failing here, rather than returning void, makes the
                                            // handler's transaction roll back.
                                            if (farm == null) {
                                                log.error("❌ Farm not found for ID: {}", getSystemFarmId());
                                                return Uni.createFrom().failure(new IllegalStateException("Cannot find farm. ID: " + getSystemFarmId()));
                                            }

                                            return packingSessionService.getSession(session, systemPackingSessionId)
                                                    .chain(packingSession -> {
                                                        // The session is looked up by the configured system
                                                        // id, not by any id in the message.
                                                        if (packingSession == null) {
                                                            log.error("❌ Packing session not found for ID: {}", systemPackingSessionId);
                                                            return Uni.createFrom().failure(new IllegalStateException("Cannot find packing session. ID: " + systemPackingSessionId));
                                                        }

                                                        // The system is passed as Object and cast to
                                                        // ISystems where a service needs it; a different
                                                        // type would fail with ClassCastException inside the
                                                        // chain.
                                                        return processSessionData(session, message, farm, packingSession, productionStatisticsAcknowledge, measurements, stationService, packingSessionService, system, token);
                                                    });
                                        })
                                )
                        )).onFailure().invoke(error -> log.error("❌ Error processing XST data", error));
    }

    private Uni<Void> processSessionData(
            Mutiny.Session session,
            UWEServerMessage message,
            Farm<?> farm,
            PackingSession<?> packingSession,
            GetProductionStatisticsAcknowledgeImpl productionStatisticsAcknowledge,
            List<PackingMeasurementUnit> measurements,
            IStationService<?> stationService,
            IPackingSessionService<?> packingSessionService,
            Object system,
            UUID... token) {

        PackingShed<?> packingShed = farm.getSystemPackingShed();

        // The grader number is shifted down by one to get the station number used for lookups and
        // cache keys: grader 3 becomes station 2.
        int stationNumber = productionStatisticsAcknowledge.getGraderNumber() - 1;
        Station<?> station = packingSession.getStation(stationNumber);
        if (station == null) {
            log.error("❌ Station not found for number: {}", stationNumber);
            return Uni.createFrom().failure(new IllegalStateException("Cannot find station with number: " + stationNumber));
        }

        // The line is needed later by updateStation when padded arrays are persisted.
        SessionLine line = packingSession.getLine(station);
        if (line == null) {
            log.error("❌ Line not found for station: {}", stationNumber);
            return Uni.createFrom().failure(new IllegalStateException("Cannot find line for station: " + stationNumber));
        }

        // Padding runs first, so any array it grows is already in the cache when the block below
        // reads it.
        return updateStationRunningTotals(session, farm, packingShed, packingSession, station, line, stationNumber, stationService, system, token)
                .chain(() -> {
                    // A cached array wins over the station's own; otherwise the station's array,
                    // or six zeros when it is null or empty, seeds the cache and is set back on
                    // the station.
                    Integer[] cachedCounts = STATION_INDEX_RUNNING_COUNT_MAP.get(stationNumber);
                    if (cachedCounts == null) {
                        Integer[] stationCounts = station.getGraderIndexRunningCounts();
                        if (stationCounts == null || stationCounts.length == 0) {
                            stationCounts = new Integer[]{0, 0, 0, 0, 0, 0};
                        }
                        setStationIndexRunningCounts(stationNumber, stationCounts);
                        station.setGraderIndexRunningCounts(stationCounts);
                    } else {
                        station.setGraderIndexRunningCounts(cachedCounts);
                    }

                    // Same rule as the counts, with 0.0 defaults.
                    Double[] cachedTotals = STATION_INDEX_RUNNING_TOTAL_MAP.get(stationNumber);
                    if (cachedTotals == null) {
                        Double[] stationTotals = station.getGraderIndexRunningTotals();
                        if (stationTotals == null || stationTotals.length == 0) {
                            stationTotals = new Double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
                        }
                        setStationIndexRunningTotals(stationNumber, stationTotals);
                        station.setGraderIndexRunningTotals(stationTotals);
                    } else {
                        station.setGraderIndexRunningTotals(cachedTotals);
                    }

                    // Unlike counts and totals, a cache miss here is not written back; the station
                    // just keeps its own lockout count, or 0.
                    Integer cachedLockouts = getStationRunningLockouts(stationNumber);
                    if (cachedLockouts == null) {
                        Integer stationLock = station.getRunningLockout();
                        if (stationLock == null) {
                            stationLock = 0;
                        }
                        station.setRunningLockoutCount(stationLock);
                    } else {
                        station.setRunningLockoutCount(cachedLockouts);
                    }

                    ISystems<?, ?> typedSystem = (ISystems<?, ?>) system;

                    // Runs after the station values are set so the cached session holds them.
                    return packingSessionService.updateCache(session, packingSession.getId(), packingSession, typedSystem, token)
                            .chain(() -> {
                                // Mark the XST time and publish the grader update action
                                message.getData().put("lastXstTime", "true");
                                FarmIdentifiableAction<?> fia = new FarmIdentifiableAction<>(message);
                                fia.setFarmAction(FarmAction.UpdateGraderAction);
                                // Publishing happens whatever the session status, before
                                // measurements are looked at.
                                farmUpdatePublisher.publish(fia);

                                // Only process measurements if session is started
                                if (packingSession.getStatus().equals(PackingSessionStatus.PackingSessionStarted)) {
                                    return processMeasurements(session, message, farm, packingSession, station, measurements, system, token);
                                } else {
                                    if (!measurements.isEmpty()) {
                                        log.info("ℹ️ Setting station running values only for station: {}", stationNumber);
                                    }
                                    return Uni.createFrom().voidItem();
                                }
                            });
                });
    }

    /**
     * Grows each array shorter than six slots with zeros and queues a station update for it; an
     * array longer than six gives a negative slot count and is left as is. With four totals, two
     * 0.0 slots are added. The returned Uni runs the queued updates one after the other.
     */
    private Uni<Void> updateStationRunningTotals(
            Mutiny.Session session,
            Farm<?> farm,
            PackingShed<?> packingShed,
            PackingSession<?> packingSession,
            Station<?> station,
            SessionLine line,
            int stationNumber,
            IStationService<?> stationService,
            Object system,
            UUID... token) {

        // Starts as a completed void so updates can be appended only when needed; with none the
        // caller gets an already finished Uni.
        Uni<Void> result = Uni.createFrom().voidItem();

        // Check and update running totals
        if (station.getGraderIndexRunningTotals().length != 6) {
            log.info("🔄 Updating Station {} on {}", station.getStationNumber(), packingSession.getReportName());
            int newSlots = 6 - station.getGraderIndexRunningTotals().length;

            if (newSlots > 0) {
                for (int i = 0; i < newSlots; i++) {
                    // ArrayUtils.add returns a new array one longer, so the setter is called once
                    // per missing slot.
                    station.setGraderIndexRunningTotals(ArrayUtils.add(station.getGraderIndexRunningTotals(), 0.0));
                }

                ISystems<?, ?> typedSystem = (ISystems<?, ?>) system;
                result = result.chain(() -> stationService.updateStation(
                        session,
                        farm.getName(),
                        farm,
                        packingShed.getName(),
                        line,
                        station.getStationNumber(),
                        packingSession,
                        station.getGrader(packingShed),
                        station,
                        typedSystem,
                        token
                ).replaceWithVoid());

                // The cache is written now, while building the chain, not when the deferred update
                // completes.
                setStationIndexRunningTotals(stationNumber, station.getGraderIndexRunningTotals());
            }
        }

        // Check and update running counts
        if (station.getGraderIndexRunningCounts().length != 6) {
            log.info("🔄 Updating Station Running Counts Size - Station {} on {}", station.getStationNumber(), packingSession.getReportName());
            int newSlots = 6 - station.getGraderIndexRunningCounts().length;

            if (newSlots > 0) {
                for (int i = 0; i < newSlots; i++) {
                    station.setGraderIndexRunningCounts(ArrayUtils.add(station.getGraderIndexRunningCounts(), 0));
                }

                ISystems<?, ?> typedSystem = (ISystems<?, ?>) system;
                // A second update of the same station is queued if counts were also short, after
                // the totals update.
                result = result.chain(() -> stationService.updateStation(
                        session,
                        farm.getName(),
                        farm,
                        packingShed.getName(),
                        line,
                        station.getStationNumber(),
                        packingSession,
                        station.getGrader(packingShed),
                        station,
                        typedSystem,
                        token
                ).replaceWithVoid());

                setStationIndexRunningCounts(stationNumber, station.getGraderIndexRunningCounts());
            }
        }

        // Check and update running lockout
        if (station.getRunningLockout() == null) {
            // Defaulted on the entity only; no station update is queued for it.
            station.setRunningLockoutCount(0);
        }

        return result;
    }

    /**
     * Builds one sequential chain in which each unit starts only after the previous one finishes.
     * Empty units are left out while the chain is built, and each step keeps its own measurement.
     */
    private Uni<Void> processMeasurements(
            Mutiny.Session session,
            UWEServerMessage message,
            Farm<?> farm,
            PackingSession<?> packingSession,
            Station<?> station,
            List<PackingMeasurementUnit> measurements,
            Object system,
            UUID... token) {

        // A failure anywhere stops the remaining units, and the whole Uni fails.
        Uni<Void> result = Uni.createFrom().voidItem();
        // The id of the unit being stored. A failure stops the chain at that unit, whose id is then
        // forgotten. The units before it stay remembered: they are already in the session's totals
        // and sent on.
        AtomicReference<UUID> storing = new AtomicReference<>();

        for (PackingMeasurementUnit measurement : measurements) {
            if (measurement.isEmpty()) {
                continue;
            }

            result = result.chain(() -> {
                // Generate an id if one was not provided so duplicates can be detected
                if (measurement.getId() == null) measurement.setId(UUID.randomUUID());

                // Skipping returns void, so later units in the chain still run.
                if (isDuplicateAndRemember(measurement.getId())) {
                    log.warn("⚠️ Duplicate PMU detected and skipped — id={}", measurement.getId());
                    return Uni.createFrom().voidItem();
                }
                // Set before any work so a failure in the steps below forgets this unit.
                storing.set(measurement.getId());

                if (!measurement.isWaste()) {
                    PackInstruction packInstruction = farm.getPackInstruction(measurement.getPackInstructionFileNumber());
                    // EKW count is unit weight times count over the bonus target: 12.5 × 4 = 50
                    // kg, and with a target of 25 that is 2.0. Waste units keep whatever EKW count
                    // they already had.
                    double unitWeight = packInstruction.getUnitWeight();
                    int countWeighed = measurement.getCount();
                    double ekwKg = unitWeight * countWeighed;
                    double ekwCount = ekwKg / packingSession.getBonusStructure().getTargetReachEKW();
                    measurement.setEkwCount(ekwCount);
                }

                // Create add unit message
                UWEServerMessage addUnitMessage = new UWEServerMessage();
                // Fields are copied from the current server message only where the new one lacks
                // them; the ids set next come from the loaded farm, shed and session.
                UweServerMessagePropagation.populate(getServerMessage(), addUnitMessage, PropagationPolicy.SET_IF_ABSENT);
                addUnitMessage.setFarmId(farm.getId());
                addUnitMessage.setPackshedId(farm.getSystemPackingShed().getId());
                addUnitMessage.setPackingSessionId(packingSession.getId());
                addUnitMessage.getData().put("stationId", station.getId());
                addUnitMessage.getData().put("stationNumber", station.getStationNumber());
                // Put the PMU into the message under both keys
                addUnitMessage.getData().put("packingMeasurementUnit", measurement);
                addUnitMessage.getData().put("pmu", measurement);

                // Add measurement to session station
                ISessionLineService<?> lineService = IGuiceContext.get(ISessionLineService.class);
                ISystems<?, ?> typedSystem = (ISystems<?, ?>) system;

                // The unit is stored on the station first, then AddMeasurementUnitToSessionStation
                // is given the new message and run on the same session.
                return lineService.addMeasurementUnitToStation(session, farm, packingSession, station, measurement, typedSystem, token)
                        .chain(() -> {
                            // Update measurement unit action
                            AddMeasurementUnitToSessionStation action = IGuiceContext.get(AddMeasurementUnitToSessionStation.class);
                            action.setServerMessage(addUnitMessage);

                            return action.performReactive(session);
                        });
            });
        }

        // Only the unit that was being stored is forgotten; the failure still propagates after the
        // id is removed.
        return result.onFailure().invoke(() -> forget(storing.get()));
    }
}
