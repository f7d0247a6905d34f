/*
 * Handles an event-bus message saying a timesheet was processed: inside one Hibernate Reactive
 * transaction it loads the enterprise, the "GraderSystem" system and its token, the farm and the
 * packing session. Then, for each station named in the message's "acted" entries, it updates that
 * station's five logged-in staff slots, refreshes the packing-session cache and publishes a
 * LogInOutGraderMessage for the server that drives the station. Stations are handled one after
 * another on a single Uni chain, so a failure at any station fails the rest of the chain and the
 * transaction. Small helpers find a staff member's slot, map a station to its server and trim an
 * RFID hex to six characters.
 */
package za.co.seltavia.assist.session.server.actions;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import com.guicedee.client.LogUtils;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.NoArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.assist.session.server.DefaultSessionAction;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.PropagationPolicy;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.actions.UweServerMessagePropagation;
import za.co.pelbeto.messaging.client.graders.LogInOutGraderMessage;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.IStaffService;

/**
 * Guice fills the publisher field and then calls setup, so both are ready before an event arrives.
 */
@NoArgsConstructor
@Log4j2
public class ProcessUIDSessionLIOAction extends DefaultSessionAction<ProcessUIDSessionLIOAction> {


    /**
     * Receives one outgoing UWEServerMessage per station processed, carrying the target COM port
     * and the built grader message.
     */
    @Inject
    @Named("AddPriorityMessage")
    private VertxEventPublisher<UWEServerMessage> addPriorityMessagePublisher;

    /**
     * Separate rolling log that records each generated LIO payload, in addition to the class
     * logger.
     */
    private org.apache.logging.log4j.core.Logger uidLog;

    @Inject
    void setup() {
        this.uidLog = LogUtils.getSpecificRollingLogger("UID", "uid", "[%d{yyyy-MM-dd HH:mm:ss.SSS}] [%msg]%n", true);
    }

    /**
     * Replies "success" once the transaction completes. onFailure().invoke only logs, so the
     * failure still reaches the caller and the transaction is rolled back.
     */
    @VertxEventDefinition("UID.TimesheetProcessed")
    public Uni<String> handleUIDTimesheetProcessed(Message<UWEServerMessage> msg) {
        // Looked up from the Guice context on each call rather than injected.
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        return sessionFactory
                .withTransaction((Mutiny.Session session) -> process(session, msg.body()))
                .replaceWith("success")
                .onFailure().invoke(err -> log.error("❌ UID.TimesheetProcessed failed", err));
    }

    /**
     * Each lookup depends on the one before: the enterprise is needed for the system and token,
     * and both of those are needed to read the farm. The nesting keeps all of them in scope for
     * composeAndPublish.
     */
    private Uni<Void> process(Mutiny.Session session, UWEServerMessage message) {
        final IEnterpriseService<?> entSvc = IGuiceContext.get(IEnterpriseService.class);
        final IFarmService<?> farmSvc = IGuiceContext.get(IFarmService.class);
        final IPackingSessionService<?> psSvc = IGuiceContext.get(IPackingSessionService.class);

        // The enterprise is resolved by the configured application name, so every station in this
        // message shares the same system and token.
        return entSvc.getEnterprise(session, BootConfigServer.applicationName)
                .chain(ent -> IActivityMasterService.getISystem(session, "GraderSystem", ent)
                        .chain(sys -> IActivityMasterService.getISystemToken(session, "GraderSystem", ent)
                                .chain(tok -> farmSvc.getFarm(session, message.getFarmId(), sys, tok)
                                        .chain(farm -> psSvc.getSession(session, message.getPackingSessionId()).chain(packingSession ->
                                                composeAndPublish(session, message, farm, packingSession, sys, tok))))));
    }

    /**
     * Build and publish LIO messages for all affected stations using simple acted entries.
     */
    private Uni<Void> composeAndPublish(Mutiny.Session session,
                                        UWEServerMessage message,
                                        Farm<?> farm,
                                        PackingSession<?> packingSession,
                                        ISystems<?, ?> system,
                                        java.util.UUID... identityToken) {

        // The message data must carry "acted" as a List, or the call fails and the transaction
        // rolls back. Its elements are read as maps with stationNumber, staffId, action, uidIndex
        // and an optional slotIndex.
        Object actedObj = message.getData().get("acted");
        if (!(actedObj instanceof List<?> actedList)) {
            return Uni.createFrom().failure(new IllegalArgumentException("handoff acted list missing"));
        }
        // When absent, this is -1, so no station counts as the source unless an entry itself names
        // station -1.
        int sourceStation = (int) message.getData().getOrDefault("stationNumber", -1);

        // Group acted entries by stationNumber
        Map<Integer, List<Map<String, Object>>> byStation = new HashMap<>();
        // Elements that are not maps, and maps with no stationNumber, are dropped. Entries keep
        // list order within a station, but stations come out in HashMap order.
        for (Object o : actedList) {
            if (o instanceof Map<?, ?> m) {
                // stationNumber must be an Integer; any other type fails the cast and with it the
                // whole call.
                Integer stationNumber = (Integer) m.get("stationNumber");
                if (stationNumber == null) continue;
                @SuppressWarnings("unchecked")
                Map<String, Object> actedEntry = (Map<String, Object>) m;
                byStation.computeIfAbsent(stationNumber, k -> new ArrayList<>()).add(actedEntry);
            }
        }

        // Prepare staff service
        IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);

        // For each station in byStation, fetch the station info from packingSession and update its logged-in slots locally,
        // then update the packing session cache once per station via IPackingSessionService.updateCache
        Uni<Void> chain = Uni.createFrom().voidItem();
        // Each station appends one step to the chain. The steps run strictly in sequence, each
        // starting only after the previous one has finished.
        for (Map.Entry<Integer, List<Map<String, Object>>> e : byStation.entrySet()) {
            final int stNum = e.getKey();
            // Only the source station writes clocked-in staff into slots, uses the fallback
            // placements, and gets masks 1 and 2; every other station gets mask 4 for its placed
            // entries.
            final boolean isSource = stNum == sourceStation;

            // The supplier defers the work until the previous station's step completes, so the
            // session read below sees the earlier stations' updates.
            chain = chain.chain(() -> {
                // Re-acquire packing session instance to ensure we update the DB-backed entity
                IPackingSessionService<?> psSvcLocal = IGuiceContext.get(IPackingSessionService.class);
                // The session is read again by id for each station, and the slot changes are made
                // on that fresh instance.
                return psSvcLocal.getSession(session, packingSession.getId())
                        .chain(freshSession -> {
                            Station<?> station = freshSession.getStation(stNum);
                            // A station number the session does not know is skipped with no cache
                            // write and no message.
                            if (station == null) return Uni.createFrom().voidItem();

                            Integer[] currentSlots = station.getStaffLoggedIn(freshSession.getId());
                            // The slots are read per session id. Missing slots start as five -1
                            // values, which count as free. Otherwise they are copied to exactly
                            // five, with null padding that also counts as free.
                            Integer[] updatedSlots = currentSlots == null ? new Integer[]{-1,-1,-1,-1,-1} : java.util.Arrays.copyOf(currentSlots, 5);

                            // Normalize acted entries for this station: pick the latest action per staff
                            List<Map<String, Object>> actedForStation = new ArrayList<>(e.getValue());
                            if (!actedForStation.isEmpty()) {
                                // Keep the entry with the highest uidIndex per staff
                                Map<Integer, Map<String, Object>> lastByStaff = new HashMap<>();
                                // For each staff member this keeps the entry with the highest
                                // uidIndex; on a tie, a CLOCK_IN entry replaces a non-IN one.
                                // Example: staff 7 with CLOCK_OUT_SOURCE at 3 and CLOCK_IN_SOURCE
                                // at 3 keeps the IN; with IN at 2 and OUT at 5 it keeps the OUT.
                                for (Map<String, Object> actedEntry : actedForStation) {
                                    Integer staffId = (Integer) actedEntry.get("staffId");
                                    // A missing uidIndex counts as -1, so such an entry loses to
                                    // any entry that has an index of 0 or more.
                                    Integer uidIdx = (Integer) actedEntry.getOrDefault("uidIndex", -1);
                                    if (staffId == null) continue;
                                    Map<String, Object> prev = lastByStaff.get(staffId);
                                    if (prev == null) {
                                        lastByStaff.put(staffId, actedEntry);
                                    } else {
                                        Integer prevIdx = (Integer) prev.getOrDefault("uidIndex", -1);
                                        // A strictly greater index is needed to replace, so among
                                        // equal indexes the first entry seen stays unless the IN
                                        // preference applies.
                                        if (uidIdx != null && prevIdx != null && uidIdx > prevIdx) {
                                            lastByStaff.put(staffId, actedEntry);
                                        } else if (java.util.Objects.equals(uidIdx, prevIdx)) {
                                            // Same index: prefer IN over OUT if both present
                                            String prevAction = (String) prev.get("action");
                                            String curAction = (String) actedEntry.get("action");
                                            // startsWith covers every CLOCK_IN variant here,
                                            // whereas the slot updates below match only exact
                                            // action names.
                                            boolean prevIsIn = prevAction != null && prevAction.startsWith("CLOCK_IN");
                                            boolean curIsIn = curAction != null && curAction.startsWith("CLOCK_IN");
                                            if (curIsIn && !prevIsIn) {
                                                lastByStaff.put(staffId, actedEntry);
                                            }
                                        }
                                    }
                                }
                                // Collect the final entry per staff into a filtered list
                                List<Map<String, Object>> filtered = new ArrayList<>();
                                // lastByStaff is a HashMap, so the filtered list is in no set
                                // order; it is sorted by uidIndex later, before placement.
                                for (var ent : lastByStaff.entrySet()) {
                                    Map<String, Object> actedEntry = ent.getValue();
                                    // If the final action is OUT but there exists an IN at the same or a later index for the same staff in the original acted list, drop OUT
                                    String action = (String) actedEntry.get("action");
                                    if (action != null && action.startsWith("CLOCK_OUT")) {
                                        // Only an exact CLOCK_IN_SOURCE counts. When one is found,
                                        // the OUT is dropped and the staff member's slots are left
                                        // as they were for this station.
                                        boolean hasInLater = actedForStation.stream().anyMatch(m ->
                                                java.util.Objects.equals(m.get("staffId"), ent.getKey()) &&
                                                        "CLOCK_IN_SOURCE".equals(m.get("action")) &&
                                                        ((Integer) m.getOrDefault("uidIndex", -1)) >= ((Integer) actedEntry.getOrDefault("uidIndex", -1)));
                                        if (hasInLater) continue;
                                    }
                                    filtered.add(actedEntry);
                                }
                                // From here on, each staff member has at most one entry for this
                                // station.
                                actedForStation = filtered;
                            }

                            // Apply OUT removals for this station only
                            for (Map<String, Object> actedEntry : actedForStation) {
                                Integer staffId = (Integer) actedEntry.get("staffId");
                                String action = (String) actedEntry.get("action");
                                if (staffId == null) continue;
                                // Every slot holding the id is cleared, so duplicates go too. Ids
                                // of 0 or below are never matched.
                                if (action != null && (action.equals("CLOCK_OUT_SOURCE") || action.equals("CLOCK_OUT_OTHER"))) {
                                    for (int i = 0; i < 5; i++) {
                                        if (updatedSlots[i] != null && updatedSlots[i] > 0 && updatedSlots[i].equals(staffId)) {
                                            updatedSlots[i] = -1;
                                        }
                                    }
                                }
                            }

                            // Apply IN additions for this station only
                            for (Map<String, Object> actedEntry : actedForStation) {
                                Integer staffId = (Integer) actedEntry.get("staffId");
                                String action = (String) actedEntry.get("action");
                                if (staffId == null) continue;
                                // Only CLOCK_IN_SOURCE adds a staff member. It takes the first
                                // null or non-positive slot, and nothing changes if the member is
                                // already present or all five slots are taken.
                                if (action != null && action.equals("CLOCK_IN_SOURCE")) {
                                    boolean present = false;
                                    for (int i = 0; i < 5; i++) {
                                        if (updatedSlots[i] != null && updatedSlots[i] > 0 && updatedSlots[i].equals(staffId)) {
                                            present = true;
                                            break;
                                        }
                                    }
                                    if (!present) {
                                        for (int i = 0; i < 5; i++) {
                                            if (updatedSlots[i] == null || updatedSlots[i] <= 0) {
                                                updatedSlots[i] = staffId;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            // Persist updated slots back to the station and update the cache
                            station.setStaffLoggedIn(freshSession.getId(), updatedSlots);
                            // Final copy so that the lambdas below can capture the filtered list.
                            final List<Map<String, Object>> actedForStationFinal = actedForStation;
                            // The cache is written from the fresh session after its slots are set.
                            // A failure is logged and then propagated, which stops this station
                            // and all later ones.
                            return psSvcLocal.updateCache(session, freshSession.getId(), freshSession, system, identityToken)
                                    .onFailure().invoke(err -> log.error("❌ Failed to update packing session cache for station {}", stNum, err))
                                    .chain(_v -> {
                                        // Build LIO message using updated slots
                                        LogInOutGraderMessage lio = new LogInOutGraderMessage();
                                        // Grader numbers are station numbers plus one;
                                        // resolveServerForStation uses the same offset, so station
                                        // 0 is grader 1.
                                        lio.setGraderNumber(stNum + 1);

                                        // Prepared arrays to hold next session state
                                        Integer[] nextSlots = station.getStaffLoggedIn(packingSession.getId());
                                        // The slots are read back from the station after the
                                        // update. Missing slots become five free entries, and
                                        // shorter arrays are padded with null up to five.
                                        if (nextSlots == null) nextSlots = new Integer[]{-1, -1, -1, -1, -1};
                                        nextSlots = java.util.Arrays.copyOf(nextSlots, Math.max(5, nextSlots.length));

                                        // slots can be changed during placement; names, hexes and
                                        // reserved are indexed by the same slot position.
                                        final Integer[] slots = nextSlots;
                                        final String[] names = new String[5];
                                        final String[] hexes = new String[5];
                                        final boolean[] reserved = new boolean[5];
                                        // Every staff member read below, by staff id. The placement and
                                        // fill-in passes run inside invoke, where no lookup may be
                                        // waited for, so they read the staff from here.
                                        final Map<Integer, PackingStaff> staffById = new HashMap<>();

                                        // The lookups are chained one at a time: first the staff
                                        // in occupied slots, which also fills names and hexes,
                                        // then the staff of the acted entries.
                                        Uni<Void> fill = Uni.createFrom().voidItem();
                                        for (int i = 0; i < 5; i++) {
                                            final int idx = i;
                                            Integer staffId = slots.length > i ? slots[i] : null;
                                            if (staffId != null && staffId > 0) {
                                                fill = fill.chain(() -> staffService.getStaff(session, staffId)
                                                        .invoke(staff -> {
                                                            staffById.put(staffId, staff);
                                                            if (staff != null) {
                                                                names[idx] = staff.getShortName();
                                                                hexes[idx] = staff.getRFIDHex();
                                                            }
                                                        })
                                                        .replaceWithVoid());
                                            }
                                        }

                                        // The staff of the acted entries are read as well, for the
                                        // entries placed below. A failed lookup fails the chain.
                                        for (Map<String, Object> actedEntry : actedForStationFinal) {
                                            Integer actedStaffId = (Integer) actedEntry.get("staffId");
                                            if (actedStaffId != null) {
                                                fill = fill.chain(() -> staffService.getStaff(session, actedStaffId)
                                                        .invoke(staff -> staffById.put(actedStaffId, staff))
                                                        .replaceWithVoid());
                                            }
                                        }

                                        // invoke runs the synchronous block after every lookup has
                                        // finished. An exception thrown inside it fails the
                                        // station's Uni, and with it the transaction.
                                        return fill.invoke(() -> {

                                            // Occupied slots start with mask 3 and are reserved,
                                            // so hinted or fallback placement cannot take them; a
                                            // staff member's own slot is still found through
                                            // indexOf.
                                            Integer[] mask = new Integer[]{0,0,0,0,0};
                                            for (int i = 0; i < 5; i++) {
                                                boolean occupied = slots.length > i && slots[i] != null && slots[i] > 0;
                                                if (occupied) { mask[i] = 3; reserved[i] = true; }
                                            }

                                            // Entries are placed in event order. The sort is
                                            // stable, and entries without a uidIndex count as -1
                                            // and go first.
                                            actedForStationFinal.sort(java.util.Comparator.comparing(m1 -> {
                                                return (Integer) m1.getOrDefault("uidIndex", -1);
                                            }));

                                            for (Map<String, Object> actedEntry : actedForStationFinal) {
                                                Integer staffId = (Integer) actedEntry.get("staffId");
                                                String action = (String) actedEntry.get("action");
                                                if (staffId == null) continue;
                                                // A staff member already in a slot keeps it.
                                                // Otherwise a free hinted slot from 0 to 4 is used;
                                                // failing that, the source station takes the first
                                                // unreserved slot for CLOCK_IN, or for
                                                // CLOCK_OUT_SOURCE falls back to slot 0 when none is
                                                // free. Any other entry is skipped.
                                                int slotIndex = indexOf(slots, staffId);
                                                if (slotIndex < 0) {
                                                    Object hinted = actedEntry.get("slotIndex");
                                                    if (hinted instanceof Integer hi && hi >= 0 && hi < 5 && !reserved[hi]) {
                                                        slotIndex = hi;
                                                    } else {
                                                        if (isSource && action != null && action.startsWith("CLOCK_IN")) {
                                                            for (int i = 0; i < 5; i++) if (!reserved[i]) { slotIndex = i; break; }
                                                        } else if (isSource && "CLOCK_OUT_SOURCE".equals(action)) {
                                                            for (int i = 0; i < 5; i++) if (!reserved[i]) { slotIndex = i; break; }
                                                            if (slotIndex < 0) slotIndex = 0;
                                                            log.debug("[ProcessUIDSessionLIOAction] Fallback placement for CLOCK_OUT_SOURCE: staffId={} -> slot {} at station {}", staffId, slotIndex, stNum);
                                                        } else {
                                                            continue;
                                                        }
                                                    }
                                                }
                                                // A source CLOCK_IN finds no slot when all five are
                                                // reserved, so slotIndex stays -1 and the entry is
                                                // not placed.
                                                if (slotIndex >= 0 && slotIndex < 5) {
                                                    // Reserving the slot stops later entries from taking
                                                    // it through a hint or a fallback.
                                                    reserved[slotIndex] = true;
                                                    // Only a source clock-in writes the id into slots,
                                                    // which lets the fill-in pass below find that staff
                                                    // member by slot.
                                                    if (isSource && action != null && action.startsWith("CLOCK_IN") && slots.length > slotIndex) {
                                                        slots[slotIndex] = staffId;
                                                    }
                                                    // A staff member the lookup above did not find leaves
                                                    // the name and hex blank. That blank then trips the
                                                    // check further down.
                                                    try {
                                                        PackingStaff staff = staffById.get(staffId);
                                                        if (staff != null) {
                                                            names[slotIndex] = staff.getShortName();
                                                            hexes[slotIndex] = staff.getRFIDHex();
                                                        }
                                                    } catch (Throwable ignored) {
                                                        // NOSONAR
                                                    }
                                                    // These values overwrite the starting 3. Example:
                                                    // staff 30 already in slot 1 with CLOCK_IN_SOURCE at
                                                    // the source station ends with mask[1] = 1. Other
                                                    // actions at the source keep the earlier value.
                                                    if (isSource) {
                                                        if ("CLOCK_IN_SOURCE".equals(action)) mask[slotIndex] = 1;
                                                        else if ("CLOCK_OUT_SOURCE".equals(action)) mask[slotIndex] = 2;
                                                    } else {
                                                        mask[slotIndex] = 4;
                                                    }
                                                }
                                            }

                                            for (int i = 0; i < 5; i++) {
                                                boolean occupied = slots.length > i && slots[i] != null && slots[i] > 0;
                                                // Covers occupied slots that no acted entry touched,
                                                // leaving them at 3 like the starting pass.
                                                if (occupied && (mask[i] == null || mask[i] == 0)) {
                                                    mask[i] = 3;
                                                }
                                                // Any slot with a mask that still lacks a name or
                                                // hex takes them from the staff read for the id in
                                                // that slot. Values that are already present are kept.
                                                if (mask[i] != null && mask[i] > 0 && (names[i] == null || names[i].isBlank() || hexes[i] == null || hexes[i].isBlank())) {
                                                    try {
                                                        Integer staffIdAtSlot = slots.length > i ? slots[i] : null;
                                                        if (staffIdAtSlot != null && staffIdAtSlot > 0) {
                                                            PackingStaff staff = staffById.get(staffIdAtSlot);
                                                            if (staff != null) {
                                                                names[i] = names[i] == null || names[i].isBlank() ? staff.getShortName() : names[i];
                                                                hexes[i] = hexes[i] == null || hexes[i].isBlank() ? staff.getRFIDHex() : hexes[i];
                                                            }
                                                        }
                                                    } catch (Throwable ignored) {
                                                        // NOSONAR
                                                    }
                                                }
                                            }

                                            // Only slots with a positive mask are written, as
                                            // persons 1 to 5 for slots 0 to 4. A null name is sent
                                            // as empty text, and the hex is cut to its last six
                                            // digits.
                                            for (int i = 0; i < 5; i++) {
                                                if (mask[i] != null && mask[i] > 0) {
                                                    String nm = names[i] == null ? "" : names[i];
                                                    String hx = last6(hexes[i]);
                                                    switch (i) {
                                                        case 0 -> lio.setPerson1(nm, hx, false);
                                                        case 1 -> lio.setPerson2(nm, hx, false);
                                                        case 2 -> lio.setPerson3(nm, hx, false);
                                                        case 3 -> lio.setPerson4(nm, hx, false);
                                                        case 4 -> lio.setPerson5(nm, hx, false);
                                                        default -> { /* ignore */ }
                                                    }
                                                }
                                            }
                                            lio.setStateMask(mask);

                                            // The check runs after the persons are set but before
                                            // anything is sent. A failure here stops this
                                            // station's publish and fails the transaction.
                                            for (int i = 0; i < 5; i++) {
                                                if (mask[i] != null && mask[i] > 0 && (names[i] == null || names[i].isBlank() || hexes[i] == null || hexes[i].isBlank())) {
                                                    throw new IllegalStateException("Non-zero mask at index " + i + " must include name and HEX for station " + stNum);
                                                }
                                            }
                                            // The same payload goes to the class log and, when it
                                            // was created, the UID log.
                                            String payload = lio.generateMessage();
                                            log.info("[ProcessUIDSessionLIOAction] LIO station {} -> {}", stNum, payload);
                                            if (uidLog != null) {
                                                uidLog.info("[LIO station {} -> {}]", stNum, payload);
                                            }

                                            // The shed is looked up by the session's packshed id.
                                            // A station that no server's grader list covers fails
                                            // the station with an exception.
                                            PackingShed<?> shed = farm.getPackingShed(packingSession.getPackshedId());
                                            Server server = resolveServerForStation(shed, stNum);
                                            if (server == null) {
                                                throw new IllegalStateException("No server found for station " + stNum);
                                            }

                                            var out = new UWEServerMessage();
                                            // Fields of the incoming message are copied onto the
                                            // new one under the SET_IF_ABSENT policy before the
                                            // station-specific data is added.
                                            UweServerMessagePropagation.populate(message, out, PropagationPolicy.SET_IF_ABSENT);
                                            out.getData().put("comPort", server.getConnection().getComPort());
                                            // The grader message object itself is attached, not
                                            // the payload string generated above.
                                            out.getData().put("txMessage", lio);

                                            // The publish happens inside this station's step,
                                            // before the surrounding transaction ends.
                                            addPriorityMessagePublisher.publish(out);
                                        }).replaceWithVoid();
                                    });
                        });
            });
        }

        // With no usable acted entries, byStation is empty, so this completes at once and nothing
        // is published.
        return chain;
    }

    /**
     * Returns the first of the first five positions holding the id, or -1 for a null array, a null
     * id or no match. Example: [12, 30, -1] with 30 gives 1.
     */
    private int indexOf(Integer[] slots, Integer staffId) {
        if (slots == null || staffId == null) return -1;
        for (int i = 0; i < Math.min(5, slots.length); i++) {
            Integer v = slots[i];
            if (v != null && v.equals(staffId)) return i;
        }
        return -1;
    }

    /**
     * Returns the first of the first five positions that is null or not positive, or -1 when there
     * is none or the array is null.
     */
    private int firstFree(Integer[] slots) {
        if (slots == null) return -1;
        for (int i = 0; i < Math.min(5, slots.length); i++) {
            Integer v = slots[i];
            if (v == null || v <= 0) return i;
        }
        return -1;
    }

    /**
     * Servers and their graders are scanned in order, and the first server with a grader numbered
     * stationNumber + 1 wins. Null servers, grader lists and numbers are skipped, and null is
     * returned when nothing matches. Example: station 2 matches grader 3.
     */
    private Server resolveServerForStation(PackingShed<?> shed, int stationNumber) {
        if (shed == null || shed.getServers() == null) return null;
        for (var server : shed.getServers()) {
            if (server == null || server.getGraders() == null) continue;
            for (var grader : server.getGraders()) {
                if (grader == null || grader.getGraderNumber() == null) continue;
                if (grader.getGraderNumber().equals(stationNumber + 1)) {
                    return server;
                }
            }
        }
        return null;
    }

    /**
     * Strips every character that is not a hex digit, keeps at most the last six and uppercases
     * them. Example: "0a:1b:2c:3d" becomes "0a1b2c3d", then "1B2C3D". Null stays null.
     */
    private String last6(String hex) {
        if (hex == null) return null;
        String h = hex.replaceAll("[^0-9A-Fa-f]", "");
        if (h.length() <= 6) return h.toUpperCase();
        return h.substring(h.length() - 6).toUpperCase();
    }
}
