/*
 * Handles the XstReceivedGetMeasurements event: after a body check it opens one reactive
 * transaction, resolves the enterprise, the GraderSystem system and its token, then loads the
 * configured farm and packing session. If the session is active and the grader maps to a station
 * whose line has an assigned group, the grader's cumulative product and waste counters become
 * per-message deltas, published as an XstReceived action. Running counts, weights and lockouts per
 * station are read and written through accessors not defined here, and each message moves them
 * forward, so one station's messages must arrive in grader order.
 */
package za.co.seltavia.assist.session.server.actions;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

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
import za.co.pelbeto.server.services.IStationService;

/**
 * Turns grader production statistics (XST) into per-product and waste measurement units for the
 * configured packing session, then publishes them as an XstReceived session action.
 */
@Log4j2
public class XstReceivedListener
        extends DefaultSessionsListener
        implements IUWESystem{

    /**
     * Injected by the name SessionUpdate; processStatistics publishes through it each action whose
     * session passes validation. JsonIgnore keeps the publisher out of any JSON written from this
     * listener.
     */
    @Inject
    @Named("SessionUpdate")
    @JsonIgnore
    private VertxEventPublisher<PackingSessionIdentifiableAction<?>> sessionUpdatePublisher;


    /**
     * Returns "ignored" for an unusable body, "success" once processing completes, and a failed
     * Uni if any lookup or step fails.
     */
    @VertxEventDefinition("XstReceivedGetMeasurements")
    public Uni<String> handleXstReceivedGetMeasurements(Message<PackingSessionIdentifiableAction<?>> message) {
        log.trace("🔔 XST measurements event received");

        // Validate message body
        UWEServerMessage serverMessage = message.body() != null ?
                message.body().getServerMessage() : null;
        // Returns before any transaction is opened, so a bad body costs no database work.
        if (serverMessage == null) {
            log.warn("⚠️ Received null or invalid message body for XST measurements event");
            // Returns an item rather than a failure, so a body without a server message completes
            // normally for the caller.
            return Uni.createFrom().item("ignored");
        }

        // Mutiny Unis are lazy, so neither the transaction nor any lookup starts until the
        // returned Uni is subscribed.
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        // All lookups for one message share this transaction, and a failure anywhere rolls it
        // back.
        return sessionFactory.withTransaction(session ->
                        processXstMeasurements(session, serverMessage)
                )
                .onItem().transform(result -> "success")
                .onItem().invoke(() -> log.trace("✅ Successfully processed XST measurements"))
                .onFailure().invoke(error -> log.error("❌ Failed to process XST measurements", error));
    }

    /**
     * Runs inside the transaction the handler opened; each of the three lookups needs the result
     * of the one before it, and the last step receives the system and token along with the
     * services fetched here.
     */
    private Uni<Void> processXstMeasurements(Mutiny.Session session, UWEServerMessage serverMessage) {
        log.trace("📋 Processing XST measurements with session: " + session.hashCode());

        // The same subject is passed to both the system lookup and the token lookup below.
        String subject = "GraderSystem";
        // The services are resolved from the Guice context on every message rather than injected
        // as fields.
        IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);
        IPackingSessionService<?> packingSessionService = IGuiceContext.get(IPackingSessionService.class);
        IStationService<?> stationService = IGuiceContext.get(IStationService.class);

        // The payload under "message" must be this implementation type, or the cast throws
        // ClassCastException.
        GetProductionStatisticsAcknowledgeImpl productionStatisticsAcknowledge =
                (GetProductionStatisticsAcknowledgeImpl) serverMessage.getData().get("message");

        // The enterprise is found by the server's configured application name, not by anything
        // carried in the message.
        IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);

        // The steps are chained, never run in parallel, because one Hibernate Reactive session
        // must not run concurrent operations.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(session, subject, enterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(session, subject, enterprise)
                                .chain(token -> processStatistics(session, serverMessage, farmService, packingSessionService,
                                        productionStatisticsAcknowledge, system, token))));
    }

    /**
     * Completes empty when no session id is configured or validation fails, fails when the farm or
     * session is missing, and otherwise completes empty after publishing one action. The token
     * array is only passed on to the farm lookup.
     */
    private Uni<Void> processStatistics(Mutiny.Session session, UWEServerMessage serverMessage, IFarmService<?> farmService,
                                        IPackingSessionService<?> packingSessionService,
                                        GetProductionStatisticsAcknowledgeImpl productionStatisticsAcknowledge,
                                        ISystems<?, ?> system,
                                        UUID... identityToken) {

        // Checked first, so an unconfigured session skips the farm and session lookups entirely.
        UUID systemPackingSessionId = getSystemPackingSessionId();

        // With no packing session configured, the message completes normally and nothing is
        // published.
        if (systemPackingSessionId == null) {
            log.warn("⚠️ System Packing Session not set for XST incoming");
            return Uni.createFrom().voidItem();
        }
        // The farm is loaded by the configured farm id; a failed lookup reaches the onFailure
        // logger at the end of this chain and then fails the handler's transaction.
        return farmService.getFarm(session, getSystemFarmId(), system, identityToken)
                .chain(farm -> {
                    // Failing here rolls back the transaction and reports a failure, unlike the
                    // missing-session case above, which completes quietly.
                    if (farm == null) {

                        log.error("❌ Farm not found for ID: " + getSystemFarmId());
                        return Uni.createFrom().failure(new IllegalStateException("Cannot find farm. ID: " + getSystemFarmId()));
                    }

                    // Loaded by the configured id, not from the message; the grader number only
                    // picks a station inside this session.
                    return packingSessionService.getSession(session, systemPackingSessionId)
                            .chain(packingSession -> {
                                if (packingSession == null) {

                                    log.error("❌ Packing session not found for ID: " + systemPackingSessionId);
                                    // Reported as a failure like the missing farm, unlike a
                                    // session that merely fails validation.
                                    return Uni.createFrom().failure(new IllegalStateException("Cannot find packing session. ID: " + systemPackingSessionId));
                                }

                                farm.getSystemPackingShed();
                                // The station, line and group lookups below do no null checks of
                                // their own; this check must pass first.
                                if (!isValidForSession(packingSession, productionStatisticsAcknowledge)) {

                                    // Nothing is added to the message data and nothing is
                                    // published for a session that fails validation.
                                    return Uni.createFrom().voidItem();
                                }

                                // Grader numbers arrive 1-based and station indexes are 0-based,
                                // so grader 3 becomes station index 2.
                                int stationNumber = productionStatisticsAcknowledge.getGraderNumber() - 1;
                                // Uses the same index isValidForSession checked, so this is the
                                // non-null station it found.
                                Station<?> station = packingSession.getStation(stationNumber);
                                // Looked up by the station object here, while isValidForSession
                                // looked the line up by the station's stationNumber.
                                SessionLine line = packingSession.getLine(station);
                                PackInstructionGroup group = line.getAssignedPackInstructionGroup();

                                // Moves the station's stored running baselines forward as a side
                                // effect, including for units left out of the returned list.
                                List<PackingMeasurementUnit> measurements = getMeasurements(productionStatisticsAcknowledge, stationNumber, group);

                                // Placed in the incoming message's own data map, and the action
                                // below is built from that same message.
                                serverMessage.getData().put("measurements", measurements);
                                PackingSessionIdentifiableAction<?> stationIdentifiableAction = new PackingSessionIdentifiableAction<>(serverMessage);
                                stationIdentifiableAction.setSessionAction(SessionAction.XstReceived);
                                // Stored back in 1-based form, so grader 3 is sent as 3 again.
                                serverMessage.getData().put("graderNumber", stationNumber + 1);

                                // Published even when the list is empty, as long as the session
                                // passed validation.
                                sessionUpdatePublisher.publish(stationIdentifiableAction);
                                // Completes with no value; the handler turns this completion into
                                // "success".
                                return Uni.createFrom().voidItem();
                            });
                })
                .onFailure().invoke(error ->  log.error("❌ Error processing XST measurements", error));
    }



    /**
     * Checks status, then station, then line, then group, and returns false at the first miss;
     * only the missing group is logged, so the other misses leave no trace in the log.
     */
    private boolean isValidForSession(PackingSession<?> packingSession,
                                      GetProductionStatisticsAcknowledgeImpl productionStatisticsAcknowledge) {
        // Finalized and planned sessions never take measurements.
        if (packingSession.getStatus().equals(PackingSessionStatus.PackingSessionFinalized)) {

            return false;
        }
        // Any status other than these two goes on to the station check.
        if (packingSession.getStatus().equals(PackingSessionStatus.PackingSessionPlanned)) {

            return false;
        }
        // Uses the same 1-based to 0-based shift as processStatistics.
        Station<? extends Station<?>> station = packingSession.getStation(productionStatisticsAcknowledge.getGraderNumber() - 1);
        if (station == null) {
            return false;
        }
        // The station found by grader index supplies its own number for the line lookup.
        Integer stationNumber = station.getStationNumber();
        // Unboxed with intValue, so a station whose number is null throws NullPointerException
        // here instead of returning false.
        SessionLine line = packingSession.getLine(stationNumber.intValue());
        if (line == null) {
            return false;
        }
        // Without an assigned group, getMeasurements would have no instructions to map the product
        // slots to.
        PackInstructionGroup group = line.getAssignedPackInstructionGroup();
        if (group == null) {
            log.info("⚠️ No group assigned to line for XST to work on");
            return false;
        }
        return true;
    }

    /**
     * Running arrays hold one slot per product 0 to 4 and slot 5 for waste. Each unit carries the
     * change since the last stored cumulative value, e.g. stored 120.5 kg and incoming 130.0 kg
     * give 9.5 kg.
     */
    private List<PackingMeasurementUnit> getMeasurements(GetProductionStatisticsAcknowledgeImpl ev, int stationNumber, PackInstructionGroup group) {
        // Products are handled in slot order 0 to 4 and waste last, so the list keeps that order
        // and leaves out slots that produced nothing.
        List<PackingMeasurementUnit> measurements = new ArrayList<>();
        // Both arrays are fetched once and changed in place; their elements are dereferenced
        // without null checks, so every slot the code reaches must already hold a value for this
        // station.
        Integer[] gradersRunningCounts = getStationIndexRunningCounts(stationNumber);
        Double[] gradersRunningKilo = getStationIndexRunningTotals(stationNumber);

        //Product 0
        if (ev.getProduct0Count() != 0 && !gradersRunningCounts[0].equals(ev.getProduct0Count())) {
            // The unit is built before any check and is simply dropped if no delta qualifies.
            PackingMeasurementUnit pmu = new PackingMeasurementUnit(ev.getMessage());
            pmu.setStationNumber(stationNumber);
            // Each product unit takes its own timestamp when its slot is checked, so units from
            // one message can differ slightly in created time.
            pmu.setCreatedDate(OffsetDateTime.now());
            // The entry condition compares counts only, e.g. a stored count of 40 and an incoming
            // 40 skip this slot even if the incoming weight changed.
            Double total = gradersRunningKilo[0];

            // BigDecimal.valueOf uses the shortest decimal form of each double, so 0.3 minus 0.1
            // gives 0.2 instead of 0.19999999999999998.
            BigDecimal newTotal = BigDecimal.valueOf(ev.getProduct0Total().doubleValue()).subtract(BigDecimal.valueOf(total.doubleValue()));
            // A zero weight change skips the slot even when the count moved, and the slot's
            // baselines stay as they were.
            if (newTotal.doubleValue() != 0) {
                // Product slot N maps to instruction N of the group; an empty slot yields a null
                // file number.
                Integer piFileNumber = group.getInstruction(0) != null ? group.getInstruction(0)
                                                                              .getFileNumber() : null;
                // A falling weight total is logged and skipped without touching the stored running
                // values.
                if (newTotal.doubleValue() < 0) {
                    log.error("❌ Ignoring Invalid XST for Station - " + stationNumber + ". Total currently " + total + " / " + ev.getProduct0Total() + " / " + newTotal);
                }
                else {
                    // e.g. a stored count of 40 and an incoming 46 give 6 items for this message.
                    int newCount = ev.getProduct0Count() - gradersRunningCounts[0];

                    // A falling count stores nothing, so the next message is compared against the
                    // same old baseline.
                    if (newCount < 0) {

                        log.warn("⚠️ Station looks to have had a clear stats without the server updating the grader statistics. Using the new value - " + newCount + " / index 0");
                    }
                    else {
                        // kgs and count hold the deltas, while runningKgs and runningCount hold
                        // the grader's cumulative values, which become the new baselines just
                        // below.
                        pmu.setKgs(newTotal.doubleValue());
                        pmu.setRunningKgs(ev.getProduct0Total());
                        pmu.setCount(newCount);
                        pmu.setRunningCount(ev.getProduct0Count());
                        // Baselines move forward before the file number check, so a unit dropped
                        // for having no instruction still consumes its delta.
                        gradersRunningCounts[0] = pmu.getRunningCount();
                        gradersRunningKilo[0] = pmu.getRunningKgs();
                        // The count and weight arrays are saved together, so a slot's two
                        // baselines advance in the same step.
                        setStationIndexRunningCounts(stationNumber, gradersRunningCounts);
                        setStationIndexRunningTotals(stationNumber, gradersRunningKilo);
                        pmu.setStationNumber(stationNumber);
                        pmu.setPackInstructionFileNumber(piFileNumber);
                        // Product units are marked as neither barcode nor waste; only the waste
                        // branch at the end sets waste to true.
                        pmu.setBarcode(false);
                        pmu.setWaste(false);
                        // Lockouts are counted as a change since the stored value and clamped at
                        // zero, e.g. stored 4 and incoming 7 give 3.
                        int previousLockouts = getStationRunningLockouts(stationNumber);
                        int deltaLockouts = ev.getLockoutCount() - previousLockouts;
                        if (deltaLockouts < 0) {
                            deltaLockouts = 0;
                        }
                        pmu.setLockouts(deltaLockouts);
                        // Once stored here, products 1 to 4 in the same message measure lockouts
                        // against the new value, e.g. 7 minus 7 gives 0.
                        setStationRunningLockouts(stationNumber, ev.getLockoutCount());
                        // Only units tied to a pack instruction file are published.
                        if (pmu.getPackInstructionFileNumber() == null) {

                            log.debug("⚠️ Measurement unit has value for an instruction not on the group - ev0 - " + pmu.toJson(true));
                        }
                        else {
                            measurements.add(pmu);
                        }
                    }
                }
            }
        }
        //Product 1
        if (ev.getProduct1Count() != 0 && !gradersRunningCounts[1].equals(ev.getProduct1Count())) {
            PackingMeasurementUnit pmu = new PackingMeasurementUnit(ev.getMessage());
            pmu.setStationNumber(stationNumber);
            pmu.setCreatedDate(OffsetDateTime.now());
            Double total = gradersRunningKilo[1];

            // The same decimal subtraction as product 0, e.g. stored 50.25 kg and incoming 58.75
            // kg give 8.5 kg.
            BigDecimal newTotal = BigDecimal.valueOf(ev.getProduct1Total().doubleValue()).subtract(BigDecimal.valueOf(total.doubleValue()));
            if (newTotal.doubleValue() != 0) {
                if (newTotal.doubleValue() < 0) {

                    log.error("❌ Ignoring Invalid XST for Station - " + stationNumber + ". Total currently " + total + " / " + ev.getProduct1Total() + " / " + newTotal);
                }
                else {
                    // Reached only when the weight rose, so a count change that comes with a
                    // falling weight is never reported.
                    int newCount = ev.getProduct1Count() - gradersRunningCounts[1];
                    if (newCount < 0) {

                        log.warn("⚠️ Station looks to have had a clear stats without the server updating the grader statistics. Using the new value");
                    }
                    else {
                        pmu.setKgs(newTotal.doubleValue());
                        pmu.setRunningKgs(ev.getProduct1Total());
                        pmu.setCount(newCount);
                        pmu.setRunningCount(ev.getProduct1Count());
                        // These are the baselines for slot 1 only; the other slots in the arrays
                        // keep whatever values earlier slots left there.
                        gradersRunningCounts[1] = pmu.getRunningCount();
                        gradersRunningKilo[1] = pmu.getRunningKgs();

                        setStationIndexRunningCounts(stationNumber, gradersRunningCounts);
                        setStationIndexRunningTotals(stationNumber, gradersRunningKilo);
                        pmu.setStationNumber(stationNumber);
                        // Product 1 takes its file number from instruction 1 of the group; if that
                        // instruction is missing, the unit is logged and left out after its
                        // baselines were already saved.
                        pmu.setPackInstructionFileNumber(group.getInstruction(1) != null ? group.getInstruction(1)
                                                                                                .getFileNumber() : null);
                        pmu.setBarcode(false);
                        pmu.setWaste(false);
                        // Counted and stored as for product 0, so a rise already taken by an
                        // earlier product in this message gives 0 here.
                        int lockoutCount = ev.getLockoutCount() - getStationRunningLockouts(stationNumber);
                        if (lockoutCount < 0) {
                            lockoutCount = 0;
                        }
                        pmu.setLockouts(lockoutCount);
                        // Stored even if this unit is then left out for lacking a file number, so
                        // the lockout rise is used up without being reported.
                        setStationRunningLockouts(stationNumber, ev.getLockoutCount());

                        if (pmu.getPackInstructionFileNumber() == null) {

                            log.debug("⚠️ Measurement unit has value for an instruction not on the group - ev1 - " + pmu.toJson(true));
                        }
                        else {
                            measurements.add(pmu);
                        }
                    }
                }
            }
        }
        //Product 2
        if (ev.getProduct2Count() != 0 && !gradersRunningCounts[2].equals(ev.getProduct2Count())) {
            PackingMeasurementUnit pmu = new PackingMeasurementUnit(ev.getMessage());
            pmu.setStationNumber(stationNumber);
            pmu.setCreatedDate(OffsetDateTime.now());
            Double total = gradersRunningKilo[2];

            // e.g. stored 200.0 kg and incoming 199.5 kg give -0.5 kg, which is logged below and
            // leaves both of this slot's baselines at their old values.
            BigDecimal newTotal = BigDecimal.valueOf(ev.getProduct2Total().doubleValue()).subtract(BigDecimal.valueOf(total.doubleValue()));
            if (newTotal.doubleValue() != 0) {
                if (newTotal.doubleValue() < 0) {

                    log.error("❌ Ignoring Invalid XST for Station - " + stationNumber + ". Total currently " + total + " / " + ev.getProduct2Total() + " / " + newTotal);
                }
                else {

                    int newCount = ev.getProduct2Count() - gradersRunningCounts[2];
                    if (newCount < 0) {

                        log.warn("⚠️ Station looks to have had a clear stats without the server updating the grader statistics. Using the new value");
                    }
                    else {
                        // The kilograms come from the BigDecimal delta converted back to a double
                        // for the unit.
                        pmu.setKgs(newTotal.doubleValue());
                        pmu.setRunningKgs(ev.getProduct2Total());
                        pmu.setCount(newCount);
                        pmu.setRunningCount(ev.getProduct2Count());
                        gradersRunningCounts[2] = pmu.getRunningCount();
                        gradersRunningKilo[2] = pmu.getRunningKgs();

                        setStationIndexRunningCounts(stationNumber, gradersRunningCounts);
                        setStationIndexRunningTotals(stationNumber, gradersRunningKilo);
                        pmu.setStationNumber(stationNumber);
                        pmu.setPackInstructionFileNumber(group.getInstruction(2) != null ? group.getInstruction(2)
                                                                                                .getFileNumber() : null);
                        pmu.setBarcode(false);
                        pmu.setWaste(false);
                        int lockoutCount = ev.getLockoutCount() - getStationRunningLockouts(stationNumber);
                        if (lockoutCount < 0) {
                            lockoutCount = 0;
                        }
                        pmu.setLockouts(lockoutCount);
                        setStationRunningLockouts(stationNumber, ev.getLockoutCount());
                        if (pmu.getPackInstructionFileNumber() == null) {

                            log.debug("⚠️ Measurement unit has value for an instruction not on the group - ev2 - " + pmu.toJson(true));
                        }
                        else {
                            measurements.add(pmu);
                        }
                    }
                }
            }
        }
        //Product 3
        if (ev.getProduct3Count() != 0 && !gradersRunningCounts[3].equals(ev.getProduct3Count())) {
            PackingMeasurementUnit pmu = new PackingMeasurementUnit(ev.getMessage());
            pmu.setStationNumber(stationNumber);
            pmu.setCreatedDate(OffsetDateTime.now());
            Double total = gradersRunningKilo[3];

            BigDecimal newTotal = BigDecimal.valueOf(ev.getProduct3Total().doubleValue()).subtract(BigDecimal.valueOf(total.doubleValue()));
            // A zero weight delta leaves the slot with no log line at all, unlike the negative
            // case below.
            if (newTotal.doubleValue() != 0) {

                if (newTotal.doubleValue() < 0) {

                    log.error("❌ Ignoring Invalid XST for Station - " + stationNumber + ". Total currently " + total + " / " + ev.getProduct3Total() + " / " + newTotal);
                }
                else {
                    int newCount = ev.getProduct3Count() - gradersRunningCounts[3];
                    if (newCount < 0) {

                        log.warn("⚠️ Station looks to have had a clear stats without the server updating the grader statistics. Using the new value");
                    }
                    else {
                        pmu.setKgs(newTotal.doubleValue());
                        pmu.setRunningKgs(ev.getProduct3Total());
                        pmu.setCount(newCount);
                        pmu.setRunningCount(ev.getProduct3Count());
                        gradersRunningCounts[3] = pmu.getRunningCount();
                        gradersRunningKilo[3] = pmu.getRunningKgs();

                        setStationIndexRunningCounts(stationNumber, gradersRunningCounts);
                        setStationIndexRunningTotals(stationNumber, gradersRunningKilo);
                        pmu.setStationNumber(stationNumber);
                        pmu.setPackInstructionFileNumber(group.getInstruction(3) != null ? group.getInstruction(3)
                                                                                                .getFileNumber() : null);
                        pmu.setBarcode(false);
                        pmu.setWaste(false);
                        // e.g. stored lockouts of 7 and an incoming 9 give 2 only if no earlier
                        // product in this message already stored 9; otherwise they give 0.
                        int lockoutCount = ev.getLockoutCount() - getStationRunningLockouts(stationNumber);
                        if (lockoutCount < 0) {
                            lockoutCount = 0;
                        }
                        pmu.setLockouts(lockoutCount);
                        setStationRunningLockouts(stationNumber, ev.getLockoutCount());
                        if (pmu.getPackInstructionFileNumber() == null) {

                            log.debug("⚠️ Measurement unit has value for an instruction not on the group - ev3 - " + pmu.toJson(true));
                        }
                        else {
                            measurements.add(pmu);
                        }
                    }
                }
            }
        }
        //Product 4
        if (ev.getProduct4Count() != 0 && !gradersRunningCounts[4].equals(ev.getProduct4Count())) {
            PackingMeasurementUnit pmu = new PackingMeasurementUnit(ev.getMessage());
            pmu.setStationNumber(stationNumber);
            pmu.setCreatedDate(OffsetDateTime.now());
            Double total = gradersRunningKilo[4];

            // Product 4 is the last slot read before waste, and the same arrays carry any
            // baselines that products 0 to 3 just moved forward.
            BigDecimal newTotal = BigDecimal.valueOf(ev.getProduct4Total().doubleValue()).subtract(BigDecimal.valueOf(total.doubleValue()));
            if (newTotal.doubleValue() != 0) {

                if (newTotal.doubleValue() < 0) {

                    log.error("❌ Ignoring Invalid XST for Station - " + stationNumber + ". Total currently " + total + " / " + ev.getProduct4Total() + " / " + newTotal);
                }
                else {
                    // e.g. a stored count of 30 and an incoming 12 with the weight up 4 kg:
                    // nothing is stored, and the 4 kg stays pending against the old baselines.
                    int newCount = ev.getProduct4Count() - gradersRunningCounts[4];
                    if (newCount < 0) {

                        log.warn("⚠️ Station looks to have had a clear stats without the server updating the grader statistics. Using the new value");
                    }
                    else {
                        pmu.setKgs(newTotal.doubleValue());
                        pmu.setRunningKgs(ev.getProduct4Total());
                        pmu.setCount(newCount);
                        pmu.setRunningCount(ev.getProduct4Count());
                        gradersRunningCounts[4] = pmu.getRunningCount();
                        gradersRunningKilo[4] = pmu.getRunningKgs();

                        setStationIndexRunningCounts(stationNumber, gradersRunningCounts);
                        setStationIndexRunningTotals(stationNumber, gradersRunningKilo);
                        pmu.setStationNumber(stationNumber);
                        pmu.setPackInstructionFileNumber(group.getInstruction(4) != null ? group.getInstruction(4)
                                                                                                .getFileNumber() : null);
                        pmu.setBarcode(false);
                        pmu.setWaste(false);
                        int lockoutCount = ev.getLockoutCount() - getStationRunningLockouts(stationNumber);
                        if (lockoutCount < 0) {
                            lockoutCount = 0;
                        }
                        pmu.setLockouts(lockoutCount);
                        // After the last accepted product, the stored lockouts equal the incoming
                        // value; if no product slot is accepted, the stored lockouts do not
                        // change, since the waste branch never touches them.
                        setStationRunningLockouts(stationNumber, ev.getLockoutCount());
                        if (pmu.getPackInstructionFileNumber() == null) {

                            log.debug("⚠️ Measurement unit has value for an instruction not on the group - ev4 - " + pmu.toJson(true));
                        }
                        else {
                            measurements.add(pmu);
                        }
                    }
                }
            }
        }
        //Waste 5
        Double total = gradersRunningKilo[5];
        // Waste has no zero-count guard and no instruction lookup; it is always checked against
        // slot 5.
        Integer totalCount = gradersRunningCounts[5];
        // Double.equals compares exact values, so any change in the weight total alone enters this
        // branch.
        if (!totalCount.equals(ev.getWasteCount()) || !total.equals(ev.getWasteTotal())) {
            // Plain double subtraction here, unlike the product slots, e.g. incoming 12.5 kg
            // against stored 10.0 kg gives 2.5 kg.
            int newCount = ev.getWasteCount() - totalCount;
            double newWaste = ev.getWasteTotal() - total;

            // A falling waste count stores nothing and emits no unit.
            if (newCount < 0) {

                // Neither baseline moves, so later messages keep landing here until the grader's
                // waste count is back at or above the stored one.
                log.error("❌ Station [" + stationNumber + "] looks to have had a clear stats without the server updating the grader statistics. Reset running count - Product 5 WASTE");
            }
            else if (newCount != 0) {
                // Reached only when the count rose; a weight change with an unchanged count gives
                // newCount 0, emits nothing and leaves both waste baselines as they were. No file
                // number or lockouts are set on waste units, and no instruction check applies to
                // them.
                PackingMeasurementUnit pmu = new PackingMeasurementUnit(ev.getMessage());
                pmu.setCreatedDate(OffsetDateTime.now());
                pmu.setStationNumber(stationNumber);
                pmu.setWaste(true);
                pmu.setBarcode(false);
                pmu.setCount(newCount);
                pmu.setKgs(newWaste);
                // The grader's cumulative waste values become the new slot 5 baselines just below.
                pmu.setRunningCount(ev.getWasteCount());
                pmu.setRunningKgs(ev.getWasteTotal());
                pmu.setStationNumber(stationNumber);

                measurements.add(pmu);
                // Unlike the product slots, the waste unit is added to the list before its
                // baselines are stored.
                gradersRunningCounts[5] = pmu.getRunningCount();
                // The new weight baseline is the unit's running weight, which is the raw incoming
                // waste total.
                gradersRunningKilo[5] = pmu.getRunningKgs();

                setStationIndexRunningCounts(stationNumber, gradersRunningCounts);
                setStationIndexRunningTotals(stationNumber, gradersRunningKilo);

            }

        }
        // Handed back to processStatistics, which stores it in the message data under
        // "measurements".
        return measurements;
    }

}
