/*
 * Records one packing measurement unit (scale, waste or barcode) against a running packing session
 * and then passes the result on to other listeners. The reactive chain resolves the enterprise,
 * the GraderSystem and its token, loads the farm and the packing session, extracts the unit from
 * the message data and finds the station it belongs to. The unit is added to the session, line and
 * station results and the session cache is updated. Only after that update completes are the
 * metadata, per-staff, web and graph messages published. One incoming message is shared and
 * changed along the way: its data map gains station, grader and unit entries that later publishers
 * read.
 */
package za.co.seltavia.assist.session.server.actions;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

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
import za.co.pelbeto.client.session.totals.BarcodeTotalsType;
import za.co.pelbeto.client.session.totals.ScaleTotalsType;
import za.co.pelbeto.client.session.totals.Totals;
import za.co.pelbeto.client.session.totals.WasteTotalsType;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.FarmAction;
import za.co.pelbeto.constants.actions.FarmIdentifiableAction;
import za.co.pelbeto.constants.actions.PropagationPolicy;
import za.co.pelbeto.constants.actions.SessionAction;
import za.co.pelbeto.constants.actions.StaffIdentifiableAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.actions.UweServerMessagePropagation;
import za.co.pelbeto.constants.enumerations.StaffAction;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.IStaffTimesheetService;

/**
 * Bound to SessionAction.AddMeasurementUnitToSessionAction. Each publisher field below is a named
 * Vert.x event publisher, and the unit type decides which of them fire for a given message.
 */
@SessionActionable(SessionAction.AddMeasurementUnitToSessionAction)
@Log4j2
public class AddMeasurementUnitToSessionStation
        extends DefaultSessionAction<AddMeasurementUnitToSessionStation>
        implements IUWESystem {

    /**
     * Receives one StaffIdentifiableAction per staff member found at the station when the unit was
     * created.
     */
    @Inject
    @Named("StaffUpdate")
    private VertxEventPublisher<StaffIdentifiableAction<?>> staffTimesheetUpdatePublisher;

    @Inject
    @Named("SendSessionResultsToWebListener")
    private VertxEventPublisher<UWEServerMessage> sendSessionResultsToWebListenerPublisher;

    @Inject
    @Named("FarmDataFetch")
    private VertxEventPublisher<UWEServerMessage> farmDataFetch;

    /**
     * Used only for barcode units, to tell the farm side that a barcode belongs to a pack
     * instruction.
     */
    @Inject
    @Named("FarmUpdate")
    private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;

    /**
     * The two scale graph publishers fire for every non-barcode unit, waste units included; the
     * two barcode graph publishers fire only for barcode units.
     */
    @Inject
    @Named("SendScaleEkwGraphOptionsToWebListener")
    private VertxEventPublisher<UWEServerMessage> sendScaleEkwGraphOptionsToWebListenerPublisher;

    @Inject
    @Named("SendScaleStationPerHourEkwGraphOptionsToWebListener")
    private VertxEventPublisher<UWEServerMessage> sendScaleStationPerHourEkwGraphOptionsToWebListenerPublisher;

    @Inject
    @Named("SendBarcodeEkwGraphOptionsToWebListener")
    private VertxEventPublisher<UWEServerMessage> sendBarcodeEkwGraphOptionsToWebListenerPublisher;

    @Inject
    @Named("SendBarcodeStationPerHourEkwGraphOptionsToWebListener")
    private VertxEventPublisher<UWEServerMessage> sendBarcodeStationPerHourEkwGraphOptionsToWebListenerPublisher;

    @Inject
    @Named("session-drillable-results")
    private VertxEventPublisher<UWEServerMessage> sessionDrillableResultsPublisher;

    @Inject
    @Named("SessionCurrentMetaDataListener")
    private VertxEventPublisher<UWEServerMessage> sessionCurrentMetaDataListenerPublisher;

    /**
     * Supplies the staff logged in at a station at a given time; the list drives the per-staff
     * updates.
     */
    @Inject
    private IStaffTimesheetService<?> timesheetService;

    /**
     * Takes the message from ensureServerMessage(null) and hands it, with the reactive session, to
     * the lookup chain. The returned Uni completes empty once all publishing is done.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Uni<Void> performReactive(Mutiny.Session session) {
        UWEServerMessage message = ensureServerMessage(null);
        return processAddMeasurementUnit(session, message);
    }

    private Uni<Void> processAddMeasurementUnit(Mutiny.Session session, UWEServerMessage message) {
        // Logs the session's identity hash only, so the trace can link log lines of one call
        // without printing session state.
        log.trace("📋 Processing measurement unit addition with session: {}", session.hashCode());

        // The enterprise service is fetched from the Guice context on each call, not injected.
        IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);

        // The steps run in sequence: enterprise by application name, then the GraderSystem, then
        // its identity token. Each later lookup needs the enterprise found by the first.
        return enterpriseService.getEnterprise(session,
                BootConfigServer.applicationName)
                .onItem().transformToUni(enterprise -> {
                    return IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                            .onItem().transformToUni(system -> {
                                return IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                        .onItem()
                                        .transformToUni(identityToken -> {
                                            return processAddMeasurementUnit(session, message, system, identityToken);
                                        });
                            });
                })
                .onFailure().invoke(error ->
                log.error("❌ Error processing measurement unit addition", error)
        );
    }

    /**
     * Does the actual work once the grader system and token are known; the token is passed on to
     * the farm lookup and to the cache update.
     */
    @SuppressWarnings("unchecked")
    private Uni<Void> processAddMeasurementUnit(Mutiny.Session session,
                                                UWEServerMessage message,
                                                ISystems<?, ?> system,
                                                UUID... identityToken) {

        IPackingSessionService<?> packingSessionService =
                IGuiceContext.get(IPackingSessionService.class);
        IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);

        return farmService.getFarm(session, message.getFarmId(), system, identityToken)
                .onItem().transformToUni(farm -> {
                    // The packing shed is looked up here but used only later, to set the packshed
                    // id on each per-staff message.
                    PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());

                    return packingSessionService.getSession(session, message.getPackingSessionId())
                            .onItem().transformToUni(packingSession -> {


                                PackingMeasurementUnit pmu =
                                        extractPackingMeasurementUnit(message);
                                // Without a measurement unit there is nothing to add, and the Uni
                                // fails.
                                if (pmu == null) {
                                    return Uni.createFrom().failure(
                                            new IllegalStateException("No packing measurement unit in the message data"));
                                }

                                // The station number comes first from the message data's
                                // "stationNumber" entry. Its text is parsed, so a value of "7" or
                                // 7 both give 7, and text that is not an integer makes
                                // Integer.valueOf throw.
                                Integer stationNumber = null;
                                Object sn = message.getData().get("stationNumber");
                                if (sn != null) {
                                    stationNumber = Integer.valueOf(sn.toString());
                                }

                                // If the message has no station number, the unit's own number is
                                // used and written back into the data, so later readers of the
                                // message see it.
                                if (stationNumber == null) {
                                    stationNumber = pmu.getStationNumber();
                                    if (stationNumber != null) {
                                        message.getData().put("stationNumber", stationNumber);
                                    }
                                }

                                if (stationNumber == null) {
                                    log.error("❌ Station number missing on message and PMU");
                                    return Uni.createFrom().failure(
                                            new IllegalStateException("Station number missing on message and PMU"));
                                }

                                // A station number that does not exist in this session ends the
                                // action with a failed Uni before any results are changed.
                                Station<?> station = packingSession.getStation(stationNumber);
                                if (station == null) {
                                    log.error("❌ Station not found for number: {}", stationNumber);
                                    return Uni.createFrom().failure(
                                            new IllegalStateException("Cannot find station with number: " + stationNumber));
                                }

                                // get the staff involved for this measurement unit
                                return timesheetService.getOrderedStationStaffLoggedInList(session,
                                                packingSession,
                                                station,
                                                pmu.getCreatedDate())
                                        .onItem().transformToUni(orderedStationStaffLoggedInList -> {

                                            // The LinkedHashSet keeps the timesheet service's
                                            // order and drops duplicate entries.
                                            Set<PackingStaffTimesheet> staffInvolvedWithMeasurement = new LinkedHashSet<>(orderedStationStaffLoggedInList);
                                            // Entries with staff number -10111 are removed only
                                            // when more than one entry is present. A list whose
                                            // only entry is -10111 keeps it, so the loop below
                                            // still publishes once.
                                            if (staffInvolvedWithMeasurement.size() > 1) {
                                                staffInvolvedWithMeasurement.removeIf(staffTimesheet -> staffTimesheet.getStaffMemberNumber().equals(-10111));
                                            }


                                            // Looks up the session line that holds the station;
                                            // processMeasurementUnit adds the unit to it together
                                            // with the session and station results.
                                            SessionLine sessionLine = packingSession.getLine(station);

                                            // add the measurement unit to the session, session line and station results
                                            processMeasurementUnit(pmu, farm, packingSession, sessionLine, station);

                                            // For barcode units, the barcode is also announced to
                                            // the farm side. The whole block is inside a catch of
                                            // Throwable, so an error here is only logged and the
                                            // rest of the chain goes on.
                                            if (pmu.isBarcode()) {
                                                try {
                                                    // The farm action is built from the message before
                                                    // the pack instruction, grader and station entries
                                                    // are put into the data below; publishing happens
                                                    // after those puts.
                                                    FarmIdentifiableAction<?> fia = new FarmIdentifiableAction(message);
                                                    fia.setFarmAction(FarmAction.AddBarcodeToPackInstructionAction);

                                                    // The pack instruction is found by the unit's file
                                                    // number. If none matches, nothing is published to
                                                    // the farm, but the unit has already been added to
                                                    // the results.
                                                    PackInstruction pi = farm.getPackInstruction(pmu.getPackInstructionFileNumber().intValue());
                                                    if (pi != null) {
                                                        message.getData().put("packInstructionId", pi.getId());
                                                        message.getData().put("graderNumber", station.getGraderNumber());
                                                        message.getData().put("stationNumber", station.getStationNumber());
                                                        farmUpdatePublisher.publish(fia);
                                                        log.debug("🌾 Published FarmAction.AddBarcodeToPackInstructionAction for PI {} and grader {}",
                                                                pi.getId(),
                                                                station.getGraderNumber());
                                                    } else {
                                                        log.warn("⚠️ PackInstruction not found for file number {} — skipping FarmAction publish", pmu.getPackInstructionFileNumber());
                                                    }
                                                } catch (Throwable t) {
                                                    log.error("❌ Failed to publish FarmIdentifiableAction for barcode PMU", t);
                                                }
                                            }

                                            // These entries are set for every unit type so that
                                            // the cache update and all later publishers see the
                                            // resolved grader number, the station number and the
                                            // unit object. The unit object replaces any Map form
                                            // the extractor stored under the same key.
                                            message.getData().put("graderNumber", station.getGraderNumber());
                                            message.getData().put("stationNumber", station.getStationNumber());
                                            message.getData().put("packingMeasurementUnit", pmu);

                                            // update cache, then send listener messages
                                            return packingSessionService.updateCache(session, message.getPackingSessionId(), packingSession, system, identityToken)
                                                    .onItem().transformToUni(v -> {
                                                        // A failure to publish metadata is logged as a
                                                        // warning and does not stop the staff and web
                                                        // updates.
                                                        try {
                                                            // publish current metadata
                                                            sessionCurrentMetaDataListenerPublisher.publish(message);
                                                        } catch (Throwable metaDataError) {
                                                            log.warn("⚠️ Failed to publish SessionCurrentMetaDataListener after measurement unit addition", metaDataError);
                                                        }

                                                        // Each staff member gets a separate message, so one
                                                        // member's update does not carry another member's
                                                        // staff number.
                                                        for (PackingStaffTimesheet packingStaffTimesheet : staffInvolvedWithMeasurement) {
                                                            UWEServerMessage staffInvolvedMessage = new UWEServerMessage();
                                                            // Fields are copied from the shared message under
                                                            // the SET_IF_ABSENT policy. The setters that follow
                                                            // then fix the farm, packshed, session and staff
                                                            // number for this message.
                                                            UweServerMessagePropagation.populate(message, staffInvolvedMessage, PropagationPolicy.SET_IF_ABSENT);

                                                            staffInvolvedMessage.setFarmId(farm.getId());
                                                            staffInvolvedMessage.setPackshedId(packingShed.getId());
                                                            staffInvolvedMessage.setPackingSessionId(packingSession.getId());
                                                            staffInvolvedMessage.setStaffNumber(packingStaffTimesheet.getStaffMemberNumber());

                                                            staffInvolvedMessage.getData().put("stationNumber", station.getStationNumber());
                                                            staffInvolvedMessage.getData().put("packingMeasurementUnit", pmu);
                                                            staffInvolvedMessage.getData().put("staffNumber", packingStaffTimesheet.getStaffMemberNumber());

                                                            // A singleton set is passed, so each call publishes
                                                            // exactly one staff action.
                                                            publishStaffUpdates(staffInvolvedMessage, Collections.singleton(packingStaffTimesheet));
                                                        }

                                                        // Web and graph updates go out on the shared message
                                                        // after all staff messages are built from it, so
                                                        // their group name and listener-name changes do not
                                                        // reach the staff messages.
                                                        publishWebUpdates(message, pmu);

                                                        return Uni.createFrom().voidItem();
                                                    });


                                        });

                            });
                });
    }

    /**
     * Returns the unit carried in the message data, or null when none can be found or converted;
     * the caller turns null into a failed Uni. Any Throwable thrown during extraction is logged
     * and also gives null.
     */
    private PackingMeasurementUnit extractPackingMeasurementUnit(UWEServerMessage message) {
        try {
            Map<String, Object> data = message.getData();
            if (data == null) {
                log.warn("⚠️ UWEServerMessage.getData() is null when extracting PMU");
                return null;
            }

            // The canonical key is tried first. Only if its value is null are the other keys
            // tried, in the listed order. The first key that is present wins even if its value is
            // null, and the search then stops.
            Object raw = data.get("packingMeasurementUnit");
            if (raw == null) {
                String[] altKeys = new String[]{"pmu", "measurementUnit", "packingmeasurementunit", "PackingMeasurementUnit"};
                for (String k : altKeys) {
                    if (data.containsKey(k)) {
                        raw = data.get(k);
                        break;
                    }
                }
            }

            // A value that is already a unit object is returned as is, and the data map is left
            // unchanged.
            if (raw instanceof PackingMeasurementUnit pmu) {
                return pmu;
            }

            // A plain Map is converted with the default ObjectMapper. A Map form of the converted
            // unit is then stored under the canonical key, so a unit found under another key is
            // also reachable under "packingmeasurementUnit"'s canonical spelling,
            // "packingMeasurementUnit". The other key is left in place.
            if (raw instanceof Map) {
                Map<?, ?> mapRaw = (Map<?, ?>) raw;
                PackingMeasurementUnit pmu = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).convertValue(mapRaw, PackingMeasurementUnit.class);
                data.put("packingMeasurementUnit", IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).convertValue(pmu, Map.class));
                return pmu;
            }

            // try to convert JsonObject if available
            try {
                // The Vert.x JsonObject class is looked up by name and called through reflection,
                // so this step needs no compile-time link to it. Any error here, including the
                // class being absent, falls through to the next step.
                Class<?> jsonObjectClass = Class.forName("io.vertx.core.json.JsonObject");
                if (raw != null && jsonObjectClass.isAssignableFrom(raw.getClass())) {
                    java.lang.reflect.Method mGetMap = jsonObjectClass.getMethod("getMap");
                    Map<?, ?> jsonMapRaw = (Map<?, ?>) mGetMap.invoke(raw);
                    PackingMeasurementUnit pmu = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).convertValue(jsonMapRaw, PackingMeasurementUnit.class);
                    data.put("packingMeasurementUnit", IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).convertValue(pmu, Map.class));
                    return pmu;
                }
            } catch (Throwable ignored) {
                // ignore: fallthrough to further heuristics
            }

            // fallback: if map includes PMU-like keys, attempt direct conversion
            if (raw == null) {
                // When no key held a unit, the data map itself is treated as one if it has
                // "stationNumber" and at least one of the listed fields. For example, data
                // {stationNumber: 3, kgs: 12.5} is converted whole, while {kgs: 12.5} alone is
                // not.
                boolean looksLikePMU = data.containsKey("stationNumber") && (data.containsKey("kgs") || data.containsKey("count") || data.containsKey("packInstructionFileNumber") || data.containsKey("barcode") || data.containsKey("waste"));
                if (looksLikePMU) {
                    PackingMeasurementUnit pmu = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).convertValue(data, PackingMeasurementUnit.class);
                    data.put("packingMeasurementUnit", IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).convertValue(pmu, Map.class));
                    return pmu;
                }
            }

            // The TreeSet sorts the key names so the log line is easy to scan. This line is also
            // reached when a value is present but is not a unit, a Map or a JsonObject.
            log.error("❌ PMU not found in message data. Available keys: {}", new TreeSet<>(data.keySet()));
            return null;
        } catch (Throwable t) {
            log.error("❌ Exception while extracting PMU", t);
            return null;
        }
    }

    /**
     * Adds the unit to the session-wide, session-line and station results that match its type:
     * waste, scale by pack instruction, or barcode by pack instruction. It also records the bonus
     * on scale and barcode units.
     */
    private void processMeasurementUnit(PackingMeasurementUnit pmu,
                                        Farm<?> farm,
                                        PackingSession<?> packingSession,
                                        SessionLine sessionLine,
                                        Station<?> station) {

        Totals<?> totalsType = null;
        PackInstruction packInstruction = null;

        // The barcode flag is checked before the waste flag, so a unit marked both barcode and
        // waste takes the barcode branch.
        if (!pmu.isBarcode()) {
            // Scale measurement unit
            if (pmu.isWaste()) {
                // Waste measurement unit
                totalsType = new WasteTotalsType()
                        .setBonusStructure(packingSession.getBonusStructure())
                        .setUnitCount(pmu.getCount())
                        .setUnitWeighedKg(pmu.getKgs());

                packingSession.getWasteResult().addMeasurementUnit(pmu);
                sessionLine.getWasteResult().addMeasurementUnit(pmu);
                station.getWasteResult().addMeasurementUnit(pmu);

                log.debug("🗑️ Processed waste measurement unit: {} kg", pmu.getKgs());

            } else {
                // Normal scale measurement unit
                packInstruction = farm.getPackInstruction(pmu.getPackInstructionFileNumber().intValue());

                totalsType = new ScaleTotalsType()
                        .setPackInstruction(packInstruction)
                        .setBonusStructure(packingSession.getBonusStructure())
                        .setUnitCount(pmu.getCount())
                        .setUnitWeighedKg(pmu.getKgs());

                // The bonus is computed by the totals object and copied onto the unit before it is
                // added anywhere, so each stored copy carries the same bonus values.
                pmu.setBonusEkw(totalsType.getBonusEkw());
                pmu.setBonusCents(totalsType.getBonusCents());

                // At each level the result for this pack instruction gets the instruction set
                // before the unit is added. The station-level getter also takes the packing
                // session.
                packingSession.getScaleResult(packInstruction).setPackInstruction(packInstruction);
                packingSession.getScaleResult(packInstruction).addMeasurementUnit(pmu);

                sessionLine.getScaleResult(packInstruction).setPackInstruction(packInstruction);
                sessionLine.getScaleResult(packInstruction).addMeasurementUnit(pmu);

                station.getScaleResult(packingSession, packInstruction).setPackInstruction(packInstruction);
                station.getScaleResult(packingSession, packInstruction).addMeasurementUnit(pmu);
            }

        } else {
            // Barcode measurement unit
            packInstruction = farm.getPackInstruction(pmu.getPackInstructionFileNumber().intValue());
            // Barcode totals use the same inputs as scale totals, but through the barcode totals
            // type.
            totalsType = new BarcodeTotalsType()
                    .setPackInstruction(packInstruction)
                    .setBonusStructure(packingSession.getBonusStructure())
                    .setUnitCount(pmu.getCount())
                    .setUnitWeighedKg(pmu.getKgs());

            pmu.setBonusEkw(totalsType.getBonusEkw());
            pmu.setBonusCents(totalsType.getBonusCents());

            packingSession.getBarcodeResult(packInstruction).setPackInstruction(packInstruction);
            packingSession.getBarcodeResult(packInstruction).addMeasurementUnit(pmu);

            sessionLine.getBarcodeResult(packInstruction).setPackInstruction(packInstruction);
            sessionLine.getBarcodeResult(packInstruction).addMeasurementUnit(pmu);

            station.getBarcodeResult(packingSession, packInstruction).setPackInstruction(packInstruction);
            station.getBarcodeResult(packingSession, packInstruction).addMeasurementUnit(pmu);

            // The name is read only when a pack instruction was found, so the log line still works
            // when the lookup returned null.
            log.debug("📊 Processed barcode measurement unit: {} kg for instruction: {}",
                    pmu.getKgs(), packInstruction == null ? null : packInstruction.getName());
        }
    }

    /**
     * Publishes one staff action per entry, each built from the given message with
     * AddMeasurementUnitToStaffStationAction. The staff member it targets comes from the message;
     * the timesheet entry itself appears only in the log line.
     */
    private void publishStaffUpdates(UWEServerMessage message, Set<PackingStaffTimesheet> staffInvolvedWithMeasurement) {

        for (PackingStaffTimesheet involvedStaffTimesheet : staffInvolvedWithMeasurement) {
            StaffIdentifiableAction<?> staffIdentifiableAction = new StaffIdentifiableAction<>(message);
            staffIdentifiableAction.setStaffAction(StaffAction.AddMeasurementUnitToStaffStationAction);
            staffTimesheetUpdatePublisher.publish(staffIdentifiableAction);
            log.debug("👤 Published staff update for staff number: {}", involvedStaffTimesheet);
        }


    }

    /**
     * Sends the shared message to the session results, farm data, drillable results and two graph
     * listeners. Before each group publish it changes the message's group name and, for graphs,
     * its "listener-name" data entry, so the order of the steps decides what each publish sees.
     */
    private void publishWebUpdates(UWEServerMessage message, PackingMeasurementUnit pmu) {
        // Publish session results to web listeners
        message.setSendToGroup(true).setGroupName("SessionResultsToWebListener");
        sendSessionResultsToWebListenerPublisher.publish(message);
        farmDataFetch.publish(message);

        // Also publish drillable session results
        try {
            // Only the drillable-results publish is guarded; an exception from the graph publishes
            // below is not caught here.
            sessionDrillableResultsPublisher.publish(message);
        } catch (Throwable t) {
            log.warn("⚠️ Failed to publish to session-drillable-results listener", t);
        }

        // Update graphs based on measurement unit type
        if (!pmu.isBarcode()) {
            // Scale measurement unit graphs
            message.setSendToGroup(true).setGroupName("scaleStationEkwGraph");
            // The same data key is overwritten for the second graph, so the map holds only the
            // last listener name once this method returns.
            message.getData().put("listener-name", "scaleStationEkwGraph");
            sendScaleEkwGraphOptionsToWebListenerPublisher.publish(message);

            message.setSendToGroup(true).setGroupName("scaleStationPerHourEkwGraph");
            message.getData().put("listener-name", "scaleStationPerHourEkwGraph");
            sendScaleStationPerHourEkwGraphOptionsToWebListenerPublisher.publish(message);
        } else {
            // Barcode measurement unit graphs
            message.setSendToGroup(true).setGroupName("barcodeStationEkwGraph");
            message.getData().put("listener-name", "barcodeStationEkwGraph");
            sendBarcodeEkwGraphOptionsToWebListenerPublisher.publish(message);

            message.setSendToGroup(true).setGroupName("barcodeStationPerHourEkwGraph");
            message.getData().put("listener-name", "barcodeStationPerHourEkwGraph");
            sendBarcodeStationPerHourEkwGraphOptionsToWebListenerPublisher.publish(message);
        }

        // Logged once all publishes have been called without throwing.
        log.debug("📤 Published web updates for measurement unit");
    }
}
