/*
 * Turns grader production-statistics (XST) messages from the Vert.x event bus into per-slot
 * measurement records and publishes them as XstReceived session updates. The handler checks the
 * message body and opens a Hibernate Reactive transaction. processXstMeasurements then resolves
 * the enterprise and the grader system with its token. processStatistics loads the farm and the
 * packing session, checks them with isValidForSession and maps the five product slots to pack
 * instruction file numbers. getMeasurements turns the grader's cumulative totals into deltas
 * against per-station running counts, kilograms and lockouts kept by inherited helpers, and writes
 * them back, so each station's state moves forward with every message.
 */
package za.co.seltavia.assist.session.server.listeners;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import com.guicedee.client.implementations.ObjectBinderKeys;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventOptions;
import com.guicedee.vertx.VertxEventPublisher;
import com.guicedee.vertx.spi.Verticle;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.assist.session.server.implementations.DefaultSessionsListener;
import za.co.pelbeto.client.PackingMeasurementUnit;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.Block;
import za.co.pelbeto.client.packinstruction.BlockGroup;
import za.co.pelbeto.client.packinstruction.PackInstructionGroup;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.PackingSessionIdentifiableAction;
import za.co.pelbeto.constants.actions.SessionAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.PackingSessionStatus;
import za.co.pelbeto.messaging.client.packinstructions.GetProductionStatisticsAcknowledgeImpl;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;

/**
 * Event-bus consumer for the XST measurement event: each message is handled on its own, and the
 * only state carried between messages is the per-station running counts, totals and lockouts read
 * and written through the inherited helpers.
 */
@Verticle("xst-received")
@Log4j2
public class XstReceivedListener extends DefaultSessionsListener implements IUWESystem
{
    @Inject
    @Named("SessionUpdate")
    @JsonIgnore
    private VertxEventPublisher<PackingSessionIdentifiableAction<?>> sessionUpdatePublisher;

    /**
     * On the first XST for a station, slots whose incoming total divided by 4.5 exceeds
     * this threshold are treated as carryover and their totals are used as the baseline offset.
     */
    private static final double CARRYOVER_EKW_THRESHOLD = 20.0;

    /**
     * Entry point for the XstReceivedGetMeasurements event. It resolves to "ignored" when the body
     * carries no server message, and to "success" once the transactional processing completes. A
     * failure is logged here and still propagates to the caller, because onFailure().invoke does
     * not recover.
     */
    @VertxEventDefinition(value = "XstReceivedGetMeasurements",
                          options = @VertxEventOptions(
                              worker = false,
                              workerPool = "xst-received-worker-pool"))
    public Uni<String> handleXstReceivedGetMeasurements(Message<PackingSessionIdentifiableAction<?>> message)
    {
        log.trace("🔔 XST measurements event received");

        // Both a null body and a body without a server message fall into the same ignore branch
        // below.
        UWEServerMessage serverMessage = message.body() != null ? message.body().getServerMessage() : null;
        if(serverMessage == null)
        {
            log.warn("⚠️ Received null or invalid message body for XST measurements event");
            return Uni.createFrom().item("ignored");
        }

        // The session factory is looked up from the Guice context on every event rather than
        // injected.
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        // Everything below, from the enterprise lookup to publishing the update, runs inside this
        // one transaction callback, so the session update is sent before the transaction finishes.
        return sessionFactory.withTransaction(session -> processXstMeasurements(session,
                                                                                serverMessage))
                             .onItem().transform(result -> "success")
                             .onItem().invoke(() -> log.trace("✅ Successfully processed XST measurements"))
                             .onFailure().invoke(error -> log.error("❌ Failed to process XST measurements",
                                                                    error));
    }


    /**
     * The unchecked warning covers the raw IFarmService and IPackingSessionService classes fetched
     * from the Guice context and assigned to wildcard types.
     */
    @SuppressWarnings("unchecked")
    private Uni<Void> processXstMeasurements(Mutiny.Session session, UWEServerMessage serverMessage) {
        log.trace("📋 Processing XST measurements with session: " + session.hashCode());
        // Both services are fetched here and handed down to processStatistics, so that method
        // takes no lookups of its own.
        IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);
        IPackingSessionService<?> packingSessionService = IGuiceContext.get(IPackingSessionService.class);

        // Extract the measurement message from the server message
        GetProductionStatisticsAcknowledgeImpl productionStatisticsAcknowledge =
            IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).convertValue(
                serverMessage.getData().get("message"), GetProductionStatisticsAcknowledgeImpl.class);

        // The enterprise is keyed by the application name from the boot configuration.
        IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);

        // Resolve the enterprise, the grader system and its token before processing the statistics
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .chain(token -> processStatistics(session, serverMessage, farmService, packingSessionService,
                                        productionStatisticsAcknowledge, system, token))));
    }

    /**
     * Validates the session context, builds the slot-to-instruction map and the measurement list,
     * and publishes one XstReceived action. It completes empty when no packing session ID is
     * configured, when isValidForSession rejects the message or when no measurements result. It
     * fails with IllegalStateException when the farm or the packing session cannot be found.
     */
    private Uni<Void> processStatistics(Mutiny.Session session, UWEServerMessage serverMessage, IFarmService<?> farmService, IPackingSessionService<?> packingSessionService, GetProductionStatisticsAcknowledgeImpl productionStatisticsAcknowledge, ISystems<?, ?> system, UUID... identityToken) {
        // Without a configured packing session there is nothing to attribute measurements to, so
        // the message is dropped without touching any running state.
        UUID systemPackingSessionId = getSystemPackingSessionId();
        if (systemPackingSessionId == null) {
            log.warn("⚠️ System Packing Session not set for XST incoming");
            return Uni.createFrom().voidItem();
        }

        // The farm is looked up with the grader system and its identity token resolved in
        // processXstMeasurements.
        return farmService.getFarm(session, getSystemFarmId(), system, identityToken)
                .chain(farm -> {
                    // A missing farm becomes a failed Uni, so the surrounding transaction fails
                    // and the error reaches the handler's failure log.
                    if (farm == null) {
                        log.error("❌ Farm not found for ID: " + getSystemFarmId());
                        return Uni.createFrom().failure(
                                new IllegalStateException("Cannot find farm. ID: " + getSystemFarmId()));
                    }

                    // Now get the packing session
                    return packingSessionService.getSession(session, systemPackingSessionId)
                            .chain(packingSession -> {
                                // Same treatment as a missing farm: a failure rather than a silent
                                // skip, unlike the invalid-session cases below.
                                if (packingSession == null) {
                                    log.error("❌ Packing session not found for ID: " + systemPackingSessionId);
                                    return Uni.createFrom().failure(
                                            new IllegalStateException("Cannot find packing session. ID: " + systemPackingSessionId));
                                }

                                farm.getSystemPackingShed();
                                // isValidForSession rejects finalized and planned sessions,
                                // unknown stations, lines that cannot be found, and non-intake
                                // lines with no pack instruction group. Returning here leaves the
                                // running counters untouched.
                                if (!isValidForSession(packingSession, productionStatisticsAcknowledge)) {
                                    return Uni.createFrom().voidItem();
                                }

                                // Station is offset from Json 1 based numbers back to code 0 based index
                                int stationNumber = productionStatisticsAcknowledge.getGraderNumber() - 1;
                                // For example, graderNumber 3 in the message selects station index
                                // 2.
                                Station<?> station = packingSession.getStation(stationNumber);
                                // The line is looked up by the station object here, while
                                // isValidForSession looks it up by the station's own station
                                // number.
                                SessionLine line = packingSession.getLine(station);
                                // The group may be null for intake stations, which take their file
                                // numbers from the block group instead.
                                PackInstructionGroup group = line.getAssignedPackInstructionGroup();

                                // Extract per-slot file numbers once — used to map each product slot to its pack instruction.
                                // For intake stations, use block file numbers. For standard stations, use group instructions.
                                Integer[] slotFileNumbers = new Integer[]{null, null, null, null, null};
                                // Any exception while reading blocks or instructions ends the
                                // mapping early. Slots filled before the failure keep their
                                // numbers, and the rest stay null, so their measurements are later
                                // dropped as unmapped.
                                try
                                {
                                    // Intake stations use the five blocks of the station's block
                                    // group, one block per product slot in order.
                                    boolean intake = station != null && station.isIntake();
                                    // An intake station without a block group falls through to the
                                    // line's instruction group, if it has one.
                                    if (intake && station.getBlockGroup() != null)
                                    {
                                        BlockGroup bg = station.getBlockGroup();
                                        Block b1 = bg.getBlock1();
                                        Block b2 = bg.getBlock2();
                                        Block b3 = bg.getBlock3();
                                        Block b4 = bg.getBlock4();
                                        Block b5 = bg.getBlock5();
                                        slotFileNumbers[0] = b1 != null ? b1.getFileNumber() : null;
                                        slotFileNumbers[1] = b2 != null ? b2.getFileNumber() : null;
                                        slotFileNumbers[2] = b3 != null ? b3.getFileNumber() : null;
                                        slotFileNumbers[3] = b4 != null ? b4.getFileNumber() : null;
                                        slotFileNumbers[4] = b5 != null ? b5.getFileNumber() : null;
                                    }
                                    else if (group != null)
                                    {
                                        // Instruction index n maps to product slot n. Each
                                        // getInstruction call is made twice per slot, once for the
                                        // null check and once to read the file number.
                                        slotFileNumbers[0] = group.getInstruction(0) != null ? group.getInstruction(0).getFileNumber() : null;
                                        slotFileNumbers[1] = group.getInstruction(1) != null ? group.getInstruction(1).getFileNumber() : null;
                                        slotFileNumbers[2] = group.getInstruction(2) != null ? group.getInstruction(2).getFileNumber() : null;
                                        slotFileNumbers[3] = group.getInstruction(3) != null ? group.getInstruction(3).getFileNumber() : null;
                                        slotFileNumbers[4] = group.getInstruction(4) != null ? group.getInstruction(4).getFileNumber() : null;
                                    }
                                }
                                catch (Throwable t)
                                {
                                    // Slots whose file number cannot be resolved stay null
                                }

                                // Intake stations skip the waste slot entirely inside
                                // getMeasurements.
                                List<PackingMeasurementUnit> measurements = getMeasurements(productionStatisticsAcknowledge, stationNumber, slotFileNumbers, station != null && station.isIntake());
                                // The list is stored on the server message even when it is empty,
                                // so the caller's message data is changed on every valid XST.
                                serverMessage.getData().put("measurements", measurements);

                                // No slot grew since the last message, or every slot was
                                // carryover, so nothing is published.
                                if (measurements.isEmpty())
                                {
                                    return Uni.createFrom().voidItem();
                                }

                                // The action wraps the same server message that now carries the
                                // measurements.
                                PackingSessionIdentifiableAction<?> stationIdentifiableAction = new PackingSessionIdentifiableAction<>(serverMessage);
                                // Marking the action XstReceived tells SessionUpdate consumers
                                // what kind of update the wrapped message carries.
                                stationIdentifiableAction.setSessionAction(SessionAction.XstReceived);

                                // Add the grader's 1 based station number to the message data
                                serverMessage.getData().put("graderNumber", stationNumber + 1);

                                // This is a send, so the action goes to a single consumer of the
                                // SessionUpdate address.
                                sessionUpdatePublisher.send(stationIdentifiableAction);
                                return Uni.createFrom().voidItem();
                            });
                })
                .onFailure().invoke(error -> log.error("❌ Error processing XST measurements", error));
    }

    /**
     * Checks whether an XST message can be applied to the session. The status must be neither
     * finalized nor planned, the grader number must resolve to a station, the station's line must
     * exist, and a non-intake station's line must have a pack instruction group. The status is
     * compared with equals, so a null status throws.
     */
    private boolean isValidForSession(PackingSession<?> packingSession,
                                      GetProductionStatisticsAcknowledgeImpl incomingRealMessage)
    {
        if (packingSession.getStatus().equals(PackingSessionStatus.PackingSessionFinalized))
        {
            return false;
        }

        if (packingSession.getStatus().equals(PackingSessionStatus.PackingSessionPlanned))
        {
            return false;
        }

        // Station is offset from Json 1 based numbers back to code 0 based index
        Station<? extends Station<?>> station = packingSession.getStation(incomingRealMessage.getGraderNumber() - 1);
        if (station == null)
        {
            return false;
        }
        // The line is keyed by the station's own number, which need not equal the index derived
        // from graderNumber.
        Integer stationNumber = station.getStationNumber();

        SessionLine line = packingSession.getLine(stationNumber);
        if (line == null)
        {
            return false;
        }

        PackInstructionGroup group = line.getAssignedPackInstructionGroup();
        // Intake stations may run without a group because their file numbers come from the block
        // group.
        if (group == null && !station.isIntake())
        {
            log.info("⚠️ No group assigned to line for XST to work on");
            return false;
        }

        return true;
    }

    /**
     * Processes and generates a list of {@link PackingMeasurementUnit} objects for a specific grader station
     * based on the provided {@link GetProductionStatisticsAcknowledgeImpl} event and slot file numbers.
     * <p>
     * The slotFileNumbers array contains 5 entries (one per product slot) holding the Pack Instruction
     * file numbers taken from the station's block group (intake) or the line's assigned pack instruction group.
     *
     * @param ev              the incoming production statistics message
     * @param stationNumber   the grader station index (0 based)
     * @param slotFileNumbers Pack Instruction file numbers indexed by product slot (0–4);
     *                        slots with a null entry are not added to the result
     * @param isIntake        whether the station is an intake station (waste is not measured for intake)
     * @return list of new measurement records (zero-count and carryover slots are excluded)
     */
    private List<PackingMeasurementUnit> getMeasurements(GetProductionStatisticsAcknowledgeImpl ev, int stationNumber, Integer[] slotFileNumbers, boolean isIntake) {
        // Each of the five product slots adds at most one record, and the waste slot adds one more
        // on non-intake stations, so the list never holds more than six entries.
        List<PackingMeasurementUnit> measurements = new ArrayList<>();

        // Station stats
        Integer[] gradersRunningCounts = getStationIndexRunningCounts(stationNumber);
        // Both arrays are indexed 0–4 for the product slots and 5 for waste, and the code below
        // reads all six positions, so each must hold at least six non-null entries. They are
        // changed in place and written back through the setters.
        Double[] gradersRunningKilo = getStationIndexRunningTotals(stationNumber);

        // ── Carryover baseline detection ────────────────────────────────────────────
        // When the server's running array is all zeros but the incoming message reports
        // non-zero totals, the grader has carryover from a previous fill.  The grader
        // sends cumulative data from the start of its fill and includes this carryover
        // within each total.  Using the incoming totals as baseline offset ensures the
        // first XST only records the NEW activity above the carryover floor.
        boolean isFirstXst = true;
        // The station counts as fresh only when every one of the six slots, waste included, has a
        // zero count and a zero total.
        for (int s = 0; s < 6; s++)
        {
            // Comparing a Double with 0.0 unboxes it, so a null entry here throws.
            if (gradersRunningCounts[s] != 0 || gradersRunningKilo[s] != 0.0)
            {
                isFirstXst = false;
                break;
            }
        }

        // A fresh station can still receive large cumulative totals, carried over from before the
        // server started tracking it.
        if (isFirstXst)
        {
            // Incoming cumulative totals from the start of the grade load (includes any carryover).
            Double[] incomingTotals = new Double[]{
                ev.getProduct0Total(), ev.getProduct1Total(), ev.getProduct2Total(),
                ev.getProduct3Total(), ev.getProduct4Total(), ev.getWasteTotal()
            };
            Integer[] incomingCounts = new Integer[]{
                ev.getProduct0Count(), ev.getProduct1Count(), ev.getProduct2Count(),
                ev.getProduct3Count(), ev.getProduct4Count(), ev.getWasteCount()
            };

            boolean anyCarryover = false;
            for (int s = 0; s < 6; s++)
            {
                // A missing total is read as 0 kg, which can never pass the threshold.
                double slotKgs = incomingTotals[s] != null ? incomingTotals[s] : 0.0;
                // For example, 100 kg gives 100 / 4.5 ≈ 22.2, which is above 20 and so counts as
                // carryover, while 90 kg gives exactly 20.0 and does not. In effect, any slot
                // total above 90 kg is carryover.
                double avgEkw = slotKgs / 4.5;
                // A slot at or below the threshold keeps its zero baseline, so its full incoming
                // total is recorded as new activity below.
                if (avgEkw > CARRYOVER_EKW_THRESHOLD)
                {
                    // This slot has real carryover — capture the incoming baseline as offset.
                    gradersRunningKilo[s] = incomingTotals[s] != null ? incomingTotals[s] : 0.0;
                    gradersRunningCounts[s] = incomingCounts[s] != null ? incomingCounts[s] : 0;
                    anyCarryover = true;
                    log.info("📊 Carryover detected on station {} slot {} (first XST): totalKgs={}, count={} — using as baseline offset",
                            stationNumber, s, slotKgs, incomingCounts[s]);
                }
            }

            // When no slot qualifies, nothing is written, and the slot blocks below record the
            // whole incoming totals as the first delta.
            if (anyCarryover)
            {
                // Persist the baseline so that the delta calculations below subtract it,
                // yielding zero delta for any slot that hasn't grown beyond the carryover.
                setStationIndexRunningCounts(stationNumber, gradersRunningCounts);
                setStationIndexRunningTotals(stationNumber, gradersRunningKilo);

                // If every non-empty slot is carryover, skip processing entirely —
                // there is no real grade load to record.
                boolean allCarryover = true;
                // This pass asks whether any slot with activity stayed at or below the threshold,
                // meaning it holds real new activity rather than carryover.
                for (int s = 0; s < 6; s++)
                {
                    double slotKgs = incomingTotals[s] != null ? incomingTotals[s] : 0.0;
                    int slotCount = incomingCounts[s] != null ? incomingCounts[s] : 0;
                    // Any slot with non-zero totals that is NOT carryover means there IS a real load.
                    if (slotKgs > 0.0 || slotCount > 0)
                    {
                        double avgEkw = slotKgs / 4.5;
                        if (avgEkw <= CARRYOVER_EKW_THRESHOLD)
                        {
                            allCarryover = false;
                            break;
                        }
                    }
                }
                // Slots with no activity at all do not stop this case, so a message whose only
                // non-empty slots are carryover returns an empty list with the baseline already
                // stored.
                if (allCarryover)
                {
                    log.info("📊 All slots carryover for station {} — seeded baseline, no delta on first XST", stationNumber);
                    return measurements;
                }
            }
        }
        // ── End carryover baseline detection ─────────────────────────────────────

        if (ev.getProduct0Count()!=0 && !gradersRunningCounts[0].equals(ev.getProduct0Count()))
        {
            //Ev Product 0
            PackingMeasurementUnit pmu = new PackingMeasurementUnit(ev.getMessage());
            // The record is created before its delta is known and is simply discarded if any check
            // below rejects it.
            pmu.setId(UUID.randomUUID());
            pmu.setStationNumber(stationNumber);
            pmu.setCreatedDate(OffsetDateTime.now());

            // The running total is this station's last recorded cumulative kilograms for slot 0,
            // or the carryover baseline just seeded.
            Double total = gradersRunningKilo[0];
            // BigDecimal.valueOf goes through the decimal string form of each double, so 130.1 −
            // 120.0 gives exactly 10.1 instead of a binary rounding tail.
            BigDecimal newTotal = BigDecimal.valueOf(ev.getProduct0Total()).subtract(BigDecimal.valueOf(total));
            // A count change with no weight change produces no record and leaves the running state
            // as it was.
            if (newTotal.doubleValue() != 0)
            {
                // The length check guards against a short array; the array built in
                // processStatistics always has five entries.
                Integer piFileNumber = (slotFileNumbers != null && slotFileNumbers.length > 0) ? slotFileNumbers[0] : null;
                // A falling cumulative total, such as after a reset on the grader, is logged and
                // skipped, and the baseline is not moved.
                if (newTotal.doubleValue() < 0)
                {
                    log.error("❌ Ignoring Invalid XST for Station - " + stationNumber + ". Total currently " + total + " / " + ev.getProduct0Total() + " / " + newTotal);
                }
                else
                {
                    // For example, a running count of 400 and an incoming 430 with totals 120.5 kg
                    // and 130.0 kg give a record of 30 units and 9.5 kg.
                    int newCount = ev.getProduct0Count() - gradersRunningCounts[0];
                    // A negative count delta only logs; nothing is recorded and the running values
                    // stay where they were.
                    if (newCount < 0)
                    {
                        log.warn("⚠️ Station looks to have had a clear stats without the server updating the grader statistics. Using the new value - " + newCount + " / index 0");
                    }
                    else
                    {
                        pmu.setKgs(newTotal.doubleValue());
                        pmu.setRunningKgs(ev.getProduct0Total());
                        pmu.setCount(newCount);
                        pmu.setRunningCount(ev.getProduct0Count());
                        // The running state moves to the incoming cumulative values before the
                        // unmapped-slot check, so a slot with no file number is still consumed and
                        // not reported again.
                        gradersRunningCounts[0] = pmu.getRunningCount();
                        gradersRunningKilo[0] = pmu.getRunningKgs();
                        // The whole arrays are written back after each slot, which also stores the
                        // values already updated for earlier slots.
                        setStationIndexRunningCounts(stationNumber, gradersRunningCounts);
                        setStationIndexRunningTotals(stationNumber, gradersRunningKilo);
                        pmu.setStationNumber(stationNumber);
                        pmu.setPackInstructionFileNumber(piFileNumber);
                        pmu.setBarcode(false);
                        pmu.setWaste(false);
                        {
                            // Lockouts are kept per station, not per slot. The first slot to
                            // record a measurement takes the whole lockout delta, and later slots
                            // in the same message see a delta of 0 because the stored count was
                            // just set to the incoming value.
                            int previousLockouts = getStationRunningLockouts(stationNumber);
                            int deltaLockouts = ev.getLockoutCount() - previousLockouts;
                            if (deltaLockouts < 0) deltaLockouts = 0; // in case of reset on station
                            pmu.setLockouts(deltaLockouts);
                            setStationRunningLockouts(stationNumber, ev.getLockoutCount());
                        }

                        // Only records tied to a pack instruction are returned; unmapped ones are
                        // logged at debug level and dropped.
                        if (pmu.getPackInstructionFileNumber() == null)
                        {
                            log.debug("⚠️ Measurement unit has value for an unmapped product slot (ev0) - " + pmu.toJson(true));
                        }
                        else
                        {
                            measurements.add(pmu);
                        }
                    }
                }
            }
        }
        // Slot 1 repeats the slot 0 steps against array index 1 and file number position 1.
        if (ev.getProduct1Count()!=0 && !gradersRunningCounts[1].equals(ev.getProduct1Count()))
        {
            //Ev Product 1
            PackingMeasurementUnit pmu = new PackingMeasurementUnit(ev.getMessage());
            pmu.setId(UUID.randomUUID());
            pmu.setStationNumber(stationNumber);
            pmu.setCreatedDate(OffsetDateTime.now());

            Double total = gradersRunningKilo[1];
            BigDecimal newTotal = BigDecimal.valueOf(ev.getProduct1Total()).subtract(BigDecimal.valueOf(total));
            if (newTotal.doubleValue() != 0)
            {
                if (newTotal.doubleValue() < 0)
                {
                    log.error("❌ Ignoring Invalid XST for Station - " + stationNumber + ". Total currently " + total + " / " + ev.getProduct1Total() + " / " + newTotal);
                }
                else
                {
                    // The count delta is taken only after the weight delta has passed the zero and
                    // negative checks.
                    int newCount = ev.getProduct1Count() - gradersRunningCounts[1];
                    if (newCount < 0)
                    {
                        log.warn("⚠️ Station looks to have had a clear stats without the server updating the grader statistics. Using the new value");
                    }
                    else
                    {
                        pmu.setKgs(newTotal.doubleValue());
                        pmu.setRunningKgs(ev.getProduct1Total());
                        pmu.setCount(newCount);
                        pmu.setRunningCount(ev.getProduct1Count());
                        gradersRunningCounts[1] = pmu.getRunningCount();
                        gradersRunningKilo[1] = pmu.getRunningKgs();
                        setStationIndexRunningCounts(stationNumber, gradersRunningCounts);
                        setStationIndexRunningTotals(stationNumber, gradersRunningKilo);
                        pmu.setStationNumber(stationNumber);
                        // The file number is read inline here, unlike slot 0, but with the same
                        // bounds check.
                        pmu.setPackInstructionFileNumber((slotFileNumbers != null && slotFileNumbers.length > 1) ? slotFileNumbers[1] : null);
                        pmu.setBarcode(false);
                        pmu.setWaste(false);
                        {
                            // Usually 0 when slot 0 already recorded a measurement for this
                            // message.
                            int lockoutCount = ev.getLockoutCount() - getStationRunningLockouts(stationNumber);
                            if (lockoutCount < 0) lockoutCount = 0; // in case of reset on station
                            pmu.setLockouts(lockoutCount);
                            setStationRunningLockouts(stationNumber, ev.getLockoutCount());
                        }

                        if (pmu.getPackInstructionFileNumber() == null)
                        {
                            log.debug("⚠️ Measurement unit has value for an unmapped product slot (ev1) - " + pmu.toJson(true));
                        }
                        else
                        {
                            measurements.add(pmu);
                        }
                    }
                }
            }
        }
        // Slot 2 follows the same delta and baseline steps at index 2.
        if (ev.getProduct2Count()!=0 && !gradersRunningCounts[2].equals(ev.getProduct2Count()))
        {
            //Ev Product 2
            PackingMeasurementUnit pmu = new PackingMeasurementUnit(ev.getMessage());
            pmu.setId(UUID.randomUUID());
            pmu.setStationNumber(stationNumber);
            pmu.setCreatedDate(OffsetDateTime.now());

            Double total = gradersRunningKilo[2];
            BigDecimal newTotal = BigDecimal.valueOf(ev.getProduct2Total()).subtract(BigDecimal.valueOf(total));
            if (newTotal.doubleValue() != 0)
            {
                if (newTotal.doubleValue() < 0)
                {
                    log.error("❌ Ignoring Invalid XST for Station - " + stationNumber + ". Total currently " + total + " / " + ev.getProduct2Total() + " / " + newTotal);
                }
                else
                {
                    int newCount = ev.getProduct2Count() - gradersRunningCounts[2];
                    if (newCount < 0)
                    {
                        log.warn("⚠️ Station looks to have had a clear stats without the server updating the grader statistics. Using the new value");
                    }
                    else
                    {
                        pmu.setKgs(newTotal.doubleValue());
                        pmu.setRunningKgs(ev.getProduct2Total());
                        pmu.setCount(newCount);
                        pmu.setRunningCount(ev.getProduct2Count());
                        gradersRunningCounts[2] = pmu.getRunningCount();
                        gradersRunningKilo[2] = pmu.getRunningKgs();
                        setStationIndexRunningCounts(stationNumber, gradersRunningCounts);
                        setStationIndexRunningTotals(stationNumber, gradersRunningKilo);
                        pmu.setStationNumber(stationNumber);
                        pmu.setPackInstructionFileNumber((slotFileNumbers != null && slotFileNumbers.length > 2) ? slotFileNumbers[2] : null);
                        pmu.setBarcode(false);
                        pmu.setWaste(false);
                        {
                            int lockoutCount = ev.getLockoutCount() - getStationRunningLockouts(stationNumber);
                            if (lockoutCount < 0) lockoutCount = 0; // in case of reset on station
                            pmu.setLockouts(lockoutCount);
                            setStationRunningLockouts(stationNumber, ev.getLockoutCount());
                        }

                        if (pmu.getPackInstructionFileNumber() == null)
                        {
                            log.debug("⚠️ Measurement unit has value for an unmapped product slot (ev2) - " + pmu.toJson(true));
                        }
                        else
                        {
                            measurements.add(pmu);
                        }
                    }
                }
            }
        }
        // Slot 3 follows the same delta and baseline steps at index 3.
        if (ev.getProduct3Count()!=0 && !gradersRunningCounts[3].equals(ev.getProduct3Count()))
        {
            //Ev Product 3
            PackingMeasurementUnit pmu = new PackingMeasurementUnit(ev.getMessage());
            pmu.setId(UUID.randomUUID());
            pmu.setStationNumber(stationNumber);
            pmu.setCreatedDate(OffsetDateTime.now());

            Double total = gradersRunningKilo[3];
            BigDecimal newTotal = BigDecimal.valueOf(ev.getProduct3Total()).subtract(BigDecimal.valueOf(total));
            if (newTotal.doubleValue() != 0)
            {
                if (newTotal.doubleValue() < 0)
                {
                    log.error("❌ Ignoring Invalid XST for Station - " + stationNumber + ". Total currently " + total + " / " + ev.getProduct3Total() + " / " + newTotal);
                }
                else
                {
                    int newCount = ev.getProduct3Count() - gradersRunningCounts[3];
                    if (newCount < 0)
                    {
                        log.warn("⚠️ Station looks to have had a clear stats without the server updating the grader statistics. Using the new value");
                    }
                    else
                    {
                        pmu.setKgs(newTotal.doubleValue());
                        pmu.setRunningKgs(ev.getProduct3Total());
                        pmu.setCount(newCount);
                        pmu.setRunningCount(ev.getProduct3Count());
                        gradersRunningCounts[3] = pmu.getRunningCount();
                        gradersRunningKilo[3] = pmu.getRunningKgs();
                        setStationIndexRunningCounts(stationNumber, gradersRunningCounts);
                        setStationIndexRunningTotals(stationNumber, gradersRunningKilo);
                        pmu.setStationNumber(stationNumber);
                        pmu.setPackInstructionFileNumber((slotFileNumbers != null && slotFileNumbers.length > 3) ? slotFileNumbers[3] : null);
                        pmu.setBarcode(false);
                        pmu.setWaste(false);
                        {
                            int lockoutCount = ev.getLockoutCount() - getStationRunningLockouts(stationNumber);
                            if (lockoutCount < 0) lockoutCount = 0; // in case of reset on station
                            pmu.setLockouts(lockoutCount);
                            setStationRunningLockouts(stationNumber, ev.getLockoutCount());
                        }

                        if (pmu.getPackInstructionFileNumber() == null)
                        {
                            log.debug("⚠️ Measurement unit has value for an unmapped product slot (ev3) - " + pmu.toJson(true));
                        }
                        else
                        {
                            measurements.add(pmu);
                        }
                    }

                }

            }
        }
        // Slot 4 is the last product slot and uses file number position 4.
        if (ev.getProduct4Count()!=0 && !gradersRunningCounts[4].equals(ev.getProduct4Count()))
        {
            //Ev Product 4
            PackingMeasurementUnit pmu = new PackingMeasurementUnit(ev.getMessage());
            pmu.setId(UUID.randomUUID());
            pmu.setStationNumber(stationNumber);
            pmu.setCreatedDate(OffsetDateTime.now());

            Double total = gradersRunningKilo[4];
            BigDecimal newTotal = BigDecimal.valueOf(ev.getProduct4Total()).subtract(BigDecimal.valueOf(total));
            if (newTotal.doubleValue() != 0)
            {
                if (newTotal.doubleValue() < 0)
                {
                    log.error("❌ Ignoring Invalid XST for Station - " + stationNumber + ". Total currently " + total + " / " + ev.getProduct4Total() + " / " + newTotal);
                }
                else
                {
                    int newCount = ev.getProduct4Count() - gradersRunningCounts[4];
                    if (newCount < 0)
                    {
                        log.warn("⚠️ Station looks to have had a clear stats without the server updating the grader statistics. Using the new value");
                    }
                    else
                    {
                        pmu.setKgs(newTotal.doubleValue());
                        pmu.setRunningKgs(ev.getProduct4Total());
                        pmu.setCount(newCount);
                        pmu.setRunningCount(ev.getProduct4Count());
                        gradersRunningCounts[4] = pmu.getRunningCount();
                        gradersRunningKilo[4] = pmu.getRunningKgs();
                        setStationIndexRunningCounts(stationNumber, gradersRunningCounts);
                        setStationIndexRunningTotals(stationNumber, gradersRunningKilo);
                        pmu.setStationNumber(stationNumber);
                        pmu.setPackInstructionFileNumber((slotFileNumbers != null && slotFileNumbers.length > 4) ? slotFileNumbers[4] : null);
                        pmu.setBarcode(false);
                        pmu.setWaste(false);
                        {
                            int lockoutCount = ev.getLockoutCount() - getStationRunningLockouts(stationNumber);
                            if (lockoutCount < 0) lockoutCount = 0; // in case of reset on station
                            pmu.setLockouts(lockoutCount);
                            setStationRunningLockouts(stationNumber, ev.getLockoutCount());
                        }

                        if (pmu.getPackInstructionFileNumber() == null)
                        {
                            log.debug("⚠️ Measurement unit has value for an unmapped product slot (ev4) - " + pmu.toJson(true));
                        }
                        else
                        {
                            measurements.add(pmu);
                        }
                    }
                }
            }
        }
        // Waste is not measured for intake stations, so their waste running values never change
        // here.
        if (!isIntake)
        {
            //Ev Product 5 WASTE
            Double total = gradersRunningKilo[5];
            Integer totalCount = gradersRunningCounts[5];
            // Unlike the product slots, waste is checked when either the count or the total
            // changed, and there is no non-zero guard on the incoming count.
            if (!totalCount.equals(ev.getWasteCount()) || !total.equals(ev.getWasteTotal()))
            {
                int newCount = ev.getWasteCount() - totalCount;
                // Plain double subtraction is used here, unlike the BigDecimal path for product
                // slots, so small rounding tails can appear in waste kilograms.
                double newWaste = ev.getWasteTotal() - total;
                if (newWaste < 0)
                {
                    log.error("❌ Ignoring Invalid XST for Station - " + stationNumber + ". Total currently " + total + " / " + ev.getWasteTotal() + " / " + newWaste + " - Product 5 WASTE");
                }
                else
                {
                    // A weight change with an unchanged count, such as 5.0 kg to 5.4 kg at a count
                    // of 12, produces no record and does not move the waste baseline.
                    if (newCount < 0)
                    {
                        log.warn("⚠️ Station looks to have had a clear stats without the server updating the grader statistics. Ignoring the new value - Product 5 WASTE");
                    }
                    else if (newCount != 0)
                    {
                        // Waste records carry no pack instruction file number and no lockouts, and
                        // they skip the unmapped-slot filter.
                        PackingMeasurementUnit pmu = new PackingMeasurementUnit(ev.getMessage());
                        pmu.setId(UUID.randomUUID());
                        pmu.setCreatedDate(OffsetDateTime.now());
                        pmu.setStationNumber(stationNumber);
                        pmu.setWaste(true);
                        pmu.setBarcode(false);

                        pmu.setCount(newCount);
                        pmu.setKgs(newWaste);
                        pmu.setRunningCount(ev.getWasteCount());
                        pmu.setRunningKgs(ev.getWasteTotal());
                        pmu.setStationNumber(stationNumber);
                        measurements.add(pmu);
                        // The waste baseline moves only after a record has been added, so a
                        // rejected waste delta is measured again against the same baseline on the
                        // next message.
                        gradersRunningCounts[5] = pmu.getRunningCount();
                        gradersRunningKilo[5] = pmu.getRunningKgs();
                        setStationIndexRunningCounts(stationNumber, gradersRunningCounts);
                        setStationIndexRunningTotals(stationNumber, gradersRunningKilo);
                    }
                }
            }
        }
        // The list can hold product records and one waste record in slot order, or be empty when
        // nothing grew or every active slot was carryover.
        return measurements;
    }
}
