/*
 * Applies an incoming five-slot pack instruction group to the lines of one packing session and
 * turns the result into serial commands for graders. The event handler opens a reactive
 * transaction and delegates to the processing method. That method resolves the enterprise, system,
 * token, farm, shed and session in strict sequence, then visits each selected line. While visiting
 * lines it fills two maps keyed by COM port: one of command lists and one of per-port sender
 * settings. Both maps live only for one event and go to the shared MultiTimedComPortSender after
 * every line is visited, senders prepared first and commands enqueued second. A separate
 * reflective helper reads a numeric id from a session line.
 */
package za.co.seltavia.assist.session.server.queues;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.cerialmaster.client.Config;
import com.guicedee.activitymaster.cerialmaster.client.MessageSpec;
import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.assist.session.server.implementations.DefaultSessionsListener;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.PackingSessionIdentifiableAction;
import za.co.pelbeto.constants.actions.PropagationPolicy;
import za.co.pelbeto.constants.actions.SessionAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.actions.UweServerMessagePropagation;
import za.co.pelbeto.messaging.client.graders.RecallPackInstructions;
import za.co.pelbeto.messaging.client.packinstructions.SavePackInstructionSingleCommand;
import za.co.pelbeto.web.dto.session.PackInstructionGroupDTO;
import za.co.pelbeto.web.dto.session.PackingSessionLineDTO;

/**
 * Handles the "SetPackingGroups" event. It writes the incoming pack instruction group onto every
 * session line, or only the one named in the message. It queues save and recall commands for the
 * affected graders, grouped by COM port, and then publishes a SessionUpdate carrying
 * SetLinePackingGroupAction.
 */
@Log4j2
public class SetAllPackingGroupsListener extends DefaultSessionsListener {

    /**
     * Publishes to the "SessionUpdate" address. It is checked for null before use, so a missing
     * binding only skips the update instead of failing the event.
     */
    @Inject
    @Named("SessionUpdate")
    private VertxEventPublisher<PackingSessionIdentifiableAction<?>> sessionUpdatePublisher;

    /**
     * Entry point for "SetPackingGroups". All work runs inside one reactive transaction. The
     * sender gets "success" only after it commits; a failure anywhere in the chain rolls it back
     * and answers with code 500.
     */
    @VertxEventDefinition("SetPackingGroups")
    public Uni<Void> handleSetPackingGroups(Message<UWEServerMessage> message) {
        // Logged before the SessionFactory lookup and before any transaction opens, so this entry
        // appears even for events that later fail. It is at trace level and normally suppressed.
        // The entries that matter when diagnosing a run are the info and error logs written by the
        // two callbacks at the end of this method.
        log.trace("\ud83d\udd14 Set all packing groups event received");

        // Fetched from the injector on every event rather than held in a field. If this lookup
        // throws, the exception leaves the method directly instead of as a failed Uni. In that
        // case neither the onFailure branch nor message.fail runs, and this handler sends the
        // caller no reply.
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        // withTransaction commits when the returned Uni completes and rolls back when it fails, so
        // the replies below follow the transaction's outcome.
        return sessionFactory.withTransaction(session -> {
            // The body is read only once the transaction's session exists. The same
            // UWEServerMessage supplies the farm, shed and packing session ids for the lookups. It
            // is later the source from which the SessionUpdate message is populated.
            UWEServerMessage serverMessage = message.body();
            // The returned Uni is the transaction's unit of work. The transaction stays
            // uncommitted until this Uni completes, so every lookup and change below is chained
            // into it rather than subscribed separately. A change made outside that chain would
            // not be covered by the commit or the rollback.
            return processSetPackingGroups(session, serverMessage);
        })
        .onItem()
        .invoke(() -> {
            // Runs once the transaction Uni emits its item, which is after the commit. The
            // onFailure stage is attached downstream of this one. An exception thrown here by the
            // log call or by the reply would therefore also become a failure and reach
            // message.fail.
            log.info("\u2705 Successfully processed set all packing groups event");
            // A reply only reaches a caller if the event was sent with a reply handler. Vert.x
            // does nothing with a reply to a message that has no reply address, so publish-style
            // senders never see this text. The reply carries only the word success and no data
            // about what was changed or enqueued.
            message.reply("success");
        })
        .onFailure()
        .invoke(err -> {
            // Passing err as the last argument makes Log4j2 print its stack trace.
            // onFailure().invoke only observes the failure and does not recover from it. The Uni
            // handed back to the event framework therefore still fails after the bus message has
            // been answered with code 500.
            log.error("\u274c Failed to process set all packing groups event", err);
            // Code 500 with the cause text appended. A cause without a message yields
            // "SetPackingGroups - null".
            message.fail(500, "SetPackingGroups - " + err.getMessage());
        });
    }

    /**
     * Applies the incoming group to the session's lines. For each qualifying grader it builds a
     * save command per non-deleted instruction, using the graders returned by
     * getMissingGraderInformation, and a recall command listing the group's five slots. Commands
     * are grouped per COM port and handed to the shared sender, and then a SessionUpdate is
     * published. Any failed lookup propagates as a failed Uni.
     */
    private Uni<Void> processSetPackingGroups(Mutiny.Session session, UWEServerMessage message) {
        // session.hashCode() only tags the log entries of one call with the reactive session
        // object. It is not the packing session id, which arrives in the message and is resolved
        // later in the chain.
        log.debug("\ud83d\udd04 Processing set all packing groups for session: {}", session.hashCode());

        // Extract optional sessionLineId from message data (support both 'sessionLineId' or 'sessionLine' object with id)
        java.util.UUID targetSessionLineId = null;
        // Lookup order for the target line: a top-level "sessionLineId" wins. Only when that key
        // is absent is a "sessionLine" map read, first its "id" and then its "lineId". Any failure
        // here leaves the target null, which means every line in the session is processed.
        try {
            // Everything inside this try concerns only the optional filter id. The group to apply
            // is read separately from the same data map further down, so a problem here changes
            // which lines are visited but not what is written to them.
            var data = message.getData();
            // With no data map at all the filter stays null and every line of the session is
            // considered.
            if (data != null) {
                // A present but unusable value, such as the number 42, ends the search with no
                // target. The sessionLine fallback is only tried when this key is missing
                // entirely.
                Object idObj = data.get("sessionLineId");
                // The check is on the value, not on the key. An explicit null stored under
                // sessionLineId behaves exactly like a missing key, so the sessionLine map is then
                // consulted. Only a non-null value, usable or not, stops the search here.
                if (idObj == null) {
                    // The same value rule applies. A missing or null sessionLine leaves idObj
                    // null, which the type checks below treat as no target, so every line is
                    // processed.
                    Object sessionLineObj = data.get("sessionLine");
                    // Only a Map is inspected here. If sessionLine arrives as a
                    // PackingSessionLineDTO it contributes no filter id, and only a top-level
                    // "sessionLineId" can narrow the run.
                    if (sessionLineObj instanceof java.util.Map<?, ?> lineMap) {
                        // The id key is preferred over lineId.
                        Object maybeId = lineMap.get("id");
                        // Only a null id triggers the lineId fallback. A map whose id is the
                        // number 7 and whose lineId is a UUID string yields no target. The 7 is
                        // kept as idObj and then rejected by both the UUID check and the String
                        // check, so lineId is never looked at.
                        if (maybeId == null) {
                            // try typical alternative
                            maybeId = lineMap.get("lineId");
                        }
                        // idObj may still be null here when the map has neither key, which again
                        // means no filter and a run over every line.
                        idObj = maybeId;
                    }
                }
                // Accepted forms are a UUID or its string form. Anything else leaves the target
                // null.
                if (idObj instanceof java.util.UUID id) {
                    // A UUID instance is taken as it is, with no conversion or validation.
                    targetSessionLineId = id;
                } else if (idObj instanceof String s) {
                    // An unparseable string such as "line-7" is dropped silently. The event then
                    // widens to all lines instead of failing.
                    try { targetSessionLineId = java.util.UUID.fromString(s); } catch (Exception ignored) {}
                }
            }
        } catch (Throwable t) {
            // Logged at warn and swallowed, and the run continues over all lines.
            log.warn("\u26a0\ufe0f Unable to extract target sessionLineId from message data - proceeding with all lines. Cause: {}", t.toString());
        }
        // The debug entry is written only when a filter was actually parsed. With debug logging
        // enabled, its absence means the run covered every line of the session.
        if (targetSessionLineId != null) {
            // The id is logged in the UUID's standard text form through its toString.
            log.debug("\ud83c\udfaf Filtering processing to session line id={}", targetSessionLineId);
        }

        // Effectively final copy so the lambdas below can capture it.
        java.util.UUID finalTargetSessionLineId = targetSessionLineId;

        // Contains the new or updated pack instruction group
        PackingSessionLineDTO incoming = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).convertValue(message.getData().get("sessionLine"), PackingSessionLineDTO.class);
        // The group is taken from the DTO's own field, independently of which line the filter
        // selected.
        PackInstructionGroupDTO inGroup = incoming != null ? incoming.getPackInstructionGroupDTO() : null;

        // Set up services
        IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);

        // Resolution chain, each step waiting for the previous one: the enterprise by application
        // name, the "GraderSystem" system and its token, the farm, and then the packing session. A
        // failure at any step skips the rest and surfaces through the handler's onFailure branch.
        return
                enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                                 .chain(enterprise ->
                                        IActivityMasterService.getISystem(session,"GraderSystem" ,enterprise)
                                                              .chain(system -> IActivityMasterService.getISystemToken(session,"GraderSystem", enterprise)
                                                                                                     .chain(token -> farmService.getFarm(session,
                                                                                                                                         message.getFarmId(),
                                                                                                                                         system, token)
                                                                                                                                .chain(farm -> {
                                                                                                                                    // Source of the grader-to-server mapping, the server
                                                                                                                                    // connections and the missing-grader lookups used
                                                                                                                                    // below.
                                                                                                                                    PackingShed<?> packingShed =
                                                                                                                                            farm.getPackingShed(
                                                                                                                                                    message.getPackshedId());
                                                                                                                                    // The session lookup is nested inside the farm step
                                                                                                                                    // so that both farm and packingShed stay in scope
                                                                                                                                    // for the line loop. Its Uni is returned so the
                                                                                                                                    // outer chain, and with it the transaction, waits
                                                                                                                                    // for the lookup and for everything built inside it.
                                                                                                                                    return
                                                                                                                                            packingSessionService.getSession(session,
                                                                                                                                                                             message.getPackingSessionId())
                                                                                                                                                                 .chain(packingSession -> {
                                                                                                                                                                     // Everything from here to the returned voidItem runs
                                                                                                                                                                     // synchronously inside this chain step. No further
                                                                                                                                                                     // Uni is awaited, so the line loop, the command
                                                                                                                                                                     // building, the enqueue and the publish all finish
                                                                                                                                                                     // before the step completes and the transaction can
                                                                                                                                                                     // commit.
                                                                                                                                                                     log.trace(
                                                                                                                                                                             "\ud83d\udd04 Preparing per-COM-port message groups for all packing groups");

                                                                                                                                                                     // Per-COM grouped messages
                                                                                                                                                                     java.util.Map<Integer, List<MessageSpec>> comMessageSpecs = new TreeMap<>();
                                                                                                                                                                     // One Config per COM port. The first server seen on
                                                                                                                                                                     // a port decides it.
                                                                                                                                                                     java.util.Map<Integer, Config> perPortConfigs = new TreeMap<>();

                                                                                                                                                                     // HashSet keeps each server number once, however
                                                                                                                                                                     // many graders on that server are recalled. It is
                                                                                                                                                                     // filled only in the recall pass, from the same
                                                                                                                                                                     // server number that is used to find the command's
                                                                                                                                                                     // port.
                                                                                                                                                                     java.util.Set<Integer> affectedServers = new HashSet<>();
                                                                                                                                                                     // Grader numbers of every station in the whole
                                                                                                                                                                     // session, not just the current line. Only the
                                                                                                                                                                     // recall pass reads this set.
                                                                                                                                                                     java.util.Set<Integer> graderNumbers = new HashSet<>();
                                                                                                                                                                     // Collected once, before the line loop. The recall
                                                                                                                                                                     // filter can then test any grader against every
                                                                                                                                                                     // station in the session with a constant-time set
                                                                                                                                                                     // lookup, whatever line is being processed at that
                                                                                                                                                                     // moment.
                                                                                                                                                                     for (Station<?> station : packingSession.getStations()) {
                                                                                                                                                                         // Integer values are compared by equals in the later
                                                                                                                                                                         // contains check, so boxing does not affect the
                                                                                                                                                                         // result. A station whose getGraderNumber returns
                                                                                                                                                                         // null would add null, which HashSet accepts.
                                                                                                                                                                         graderNumbers.add(
                                                                                                                                                                                 station.getGraderNumber());
                                                                                                                                                                     }

                                                                                                                                                                     // A line whose id is null can never match the
                                                                                                                                                                     // target, so it is skipped whenever a filter is in
                                                                                                                                                                     // force.
                                                                                                                                                                     for (SessionLine<?> packingSessionLine : packingSession.getLineMap()
                                                                                                                                                                                                                            .values()) {
                                                                                                                                                                         // Optional filter: restrict to the requested session line if provided
                                                                                                                                                                         if (finalTargetSessionLineId != null) {
                                                                                                                                                                             // The filter compares UUIDs with equals, so the
                                                                                                                                                                             // request's id must match the line's id exactly.
                                                                                                                                                                             // String forms play no part here because any string
                                                                                                                                                                             // was parsed into a UUID earlier.
                                                                                                                                                                             java.util.UUID currentId = packingSessionLine.getId();
                                                                                                                                                                             // The null test comes first. Calling equals on a
                                                                                                                                                                             // null currentId would throw NullPointerException
                                                                                                                                                                             // and fail the whole transaction, instead of simply
                                                                                                                                                                             // skipping a line that has no id.
                                                                                                                                                                             if (currentId == null ||
                                                                                                                                                                                 !currentId.equals(
                                                                                                                                                                                         finalTargetSessionLineId)) {
                                                                                                                                                                                 // Skipping here bypasses the group update and both
                                                                                                                                                                                 // command passes for this line. A non-matching
                                                                                                                                                                                 // line's group is left unchanged and the line adds
                                                                                                                                                                                 // nothing to the per-port command lists or Config
                                                                                                                                                                                 // map.
                                                                                                                                                                                 continue;
                                                                                                                                                                             }
                                                                                                                                                                         }
                                                                                                                                                                         // The line's own group object. The setInstruction
                                                                                                                                                                         // calls below change it in place within this
                                                                                                                                                                         // transaction.
                                                                                                                                                                         var packInstructionGroup =
                                                                                                                                                                                 packingSessionLine.getAssignedPackInstructionGroup();
                                                                                                                                                                         // Runs only when the incoming group carries at least
                                                                                                                                                                         // one instruction. Without a target line id, the
                                                                                                                                                                         // same incoming group is written to every line of
                                                                                                                                                                         // the session; with one, only the matching line is
                                                                                                                                                                         // changed.
                                                                                                                                                                         if (inGroup != null && (inGroup.getInstruction1() != null ||
                                                                                                                                                                                                 inGroup.getInstruction2() != null ||
                                                                                                                                                                                                 inGroup.getInstruction3() != null ||
                                                                                                                                                                                                 inGroup.getInstruction4() != null ||
                                                                                                                                                                                                 inGroup.getInstruction5() != null)) {

                                                                                                                                                                             // Slot mapping runs from instruction1 at index 0 to
                                                                                                                                                                             // instruction5 at index 4. A null incoming slot
                                                                                                                                                                             // leaves the line's existing instruction in that
                                                                                                                                                                             // slot untouched; nothing is cleared here.
                                                                                                                                                                             if (inGroup.getInstruction1() != null) {
                                                                                                                                                                                 // The DTO only supplies an id. The value written
                                                                                                                                                                                 // into the slot is the farm's own instruction
                                                                                                                                                                                 // resolved from that id.
                                                                                                                                                                                 packInstructionGroup.setInstruction(
                                                                                                                                                                                         0, farm.getPackInstruction(
                                                                                                                                                                                         inGroup.getInstruction1()
                                                                                                                                                                                                .getId()));
                                                                                                                                                                             }
                                                                                                                                                                             // Each slot test is independent of the others. With
                                                                                                                                                                             // instruction2 and instruction5 present and the rest
                                                                                                                                                                             // null, only indices 1 and 4 are replaced, and
                                                                                                                                                                             // indices 0, 2 and 3 keep whatever the line already
                                                                                                                                                                             // had.
                                                                                                                                                                             if (inGroup.getInstruction2() != null) {
                                                                                                                                                                                 // Whatever farm.getPackInstruction returns for the
                                                                                                                                                                                 // id is stored as it is. This method does not check
                                                                                                                                                                                 // the result before putting it into the slot.
                                                                                                                                                                                 packInstructionGroup.setInstruction(
                                                                                                                                                                                         1, farm.getPackInstruction(
                                                                                                                                                                                         inGroup.getInstruction2()
                                                                                                                                                                                                .getId()));
                                                                                                                                                                             }
                                                                                                                                                                             // The getter's number minus one gives the slot
                                                                                                                                                                             // index, so instruction3 goes to index 2. The same
                                                                                                                                                                             // rule holds for all five slots.
                                                                                                                                                                             if (inGroup.getInstruction3() != null) {
                                                                                                                                                                                 // When no filter is set, the same id is resolved
                                                                                                                                                                                 // again for every line in the loop, once per line
                                                                                                                                                                                 // per present slot.
                                                                                                                                                                                 packInstructionGroup.setInstruction(
                                                                                                                                                                                         2, farm.getPackInstruction(
                                                                                                                                                                                         inGroup.getInstruction3()
                                                                                                                                                                                                .getId()));
                                                                                                                                                                             }
                                                                                                                                                                             // Only the DTO entry itself is null-checked. An
                                                                                                                                                                             // entry that is present but has a null id still
                                                                                                                                                                             // reaches farm.getPackInstruction with that null id.
                                                                                                                                                                             if (inGroup.getInstruction4() != null) {
                                                                                                                                                                                 // These writes change the group before either
                                                                                                                                                                                 // command pass reads it. That order is why the save
                                                                                                                                                                                 // and recall commands built below already describe
                                                                                                                                                                                 // the new slots and not the old ones.
                                                                                                                                                                                 packInstructionGroup.setInstruction(
                                                                                                                                                                                         3, farm.getPackInstruction(
                                                                                                                                                                                         inGroup.getInstruction4()
                                                                                                                                                                                                .getId()));
                                                                                                                                                                             }
                                                                                                                                                                             // The fifth and last slot. Index 4 is the highest
                                                                                                                                                                             // index written, so this method treats a group as
                                                                                                                                                                             // holding at most five instructions.
                                                                                                                                                                             if (inGroup.getInstruction5() != null) {
                                                                                                                                                                                 // Resolved through the farm loaded from the
                                                                                                                                                                                 // message's farm id. The shed plays no part in this
                                                                                                                                                                                 // lookup, so an instruction must be known to that
                                                                                                                                                                                 // farm to be placed in the group.
                                                                                                                                                                                 packInstructionGroup.setInstruction(
                                                                                                                                                                                         4, farm.getPackInstruction(
                                                                                                                                                                                         inGroup.getInstruction5()
                                                                                                                                                                                                .getId()));
                                                                                                                                                                             }

                                                                                                                                                                             // Walks the group after the slot updates above, so
                                                                                                                                                                             // newly set instructions are included. Deleted
                                                                                                                                                                             // instructions produce no save command.
                                                                                                                                                                             for (PackInstruction pi : packInstructionGroup.getMappedInstructions()) {
                                                                                                                                                                                 // The iteration source is the line's group, not the
                                                                                                                                                                                 // incoming DTO. Which instructions get saves is
                                                                                                                                                                                 // therefore decided by getMappedInstructions, not by
                                                                                                                                                                                 // which DTO slots were present. A deleted
                                                                                                                                                                                 // instruction is skipped before any grader lookup,
                                                                                                                                                                                 // so it also never sets a port's Config.
                                                                                                                                                                                 if (!pi.isDeleted()) {
                                                                                                                                                                                     // Each grader returned for this instruction and shed
                                                                                                                                                                                     // gets its own save command. One grader can
                                                                                                                                                                                     // therefore receive several saves in a single run.
                                                                                                                                                                                     for (Grader grader : pi.getMissingGraderInformation(
                                                                                                                                                                                             packingShed)) {
                                                                                                                                                                                         // Two line-level checks must both pass: the line has
                                                                                                                                                                                         // a station at the grader's station number, and one
                                                                                                                                                                                         // of the line's stations carries the grader's number
                                                                                                                                                                                         // (checked below). A disabled grader is never sent
                                                                                                                                                                                         // anything.
                                                                                                                                                                                         if (grader.isEnabled() &&
                                                                                                                                                                                             packingSessionLine.getStation(
                                                                                                                                                                                                     grader.getStationNumber()) !=
                                                                                                                                                                                             null) {
                                                                                                                                                                                             // Reset for each grader. It records whether any
                                                                                                                                                                                             // station on this line carries the grader's number.
                                                                                                                                                                                             boolean stationAssigned = false;
                                                                                                                                                                                             // This pass checks against the current line's
                                                                                                                                                                                             // stations only. The recall pass instead uses the
                                                                                                                                                                                             // session-wide graderNumbers set.
                                                                                                                                                                                             for (Station<?> station : packingSessionLine.getStations()) {
                                                                                                                                                                                                 // The comparison calls equals on the station's
                                                                                                                                                                                                 // grader number. A station whose grader number is
                                                                                                                                                                                                 // null throws NullPointerException here, and the
                                                                                                                                                                                                 // event is failed with code 500.
                                                                                                                                                                                                 if (station.getGraderNumber()
                                                                                                                                                                                                      .equals(
                                                                                                                                                                                                              grader.getGraderNumber())) {
                                                                                                                                                                                                     // One matching station is enough. The flag only
                                                                                                                                                                                                     // answers yes or no and does not count matches.
                                                                                                                                                                                                     stationAssigned = true;
                                                                                                                                                                                                     // break stops the scan at the first match, so later
                                                                                                                                                                                                     // stations on the line are not examined.
                                                                                                                                                                                                     break;
                                                                                                                                                                                                 }
                                                                                                                                                                                             }
                                                                                                                                                                                             // A grader that passes the station-number check but
                                                                                                                                                                                             // whose number is on none of this line's stations
                                                                                                                                                                                             // gets no save from this line. Another line in the
                                                                                                                                                                                             // same run may still add a save for it.
                                                                                                                                                                                             if (!stationAssigned) {
                                                                                                                                                                                                 // continue moves to the next grader for the same
                                                                                                                                                                                                 // instruction, not to the next instruction.
                                                                                                                                                                                                 continue; // Skip if not part of the current session line
                                                                                                                                                                                             }
                                                                                                                                                                                             // The grader number maps to a server number through
                                                                                                                                                                                             // the shed. The server's connection supplies the COM
                                                                                                                                                                                             // port that groups the command.
                                                                                                                                                                                             Integer serverNumber =
                                                                                                                                                                                                     packingShed.getGradersServerLocation()
                                                                                                                                                                                                                .get(grader.getGraderNumber());
                                                                                                                                                                                             // The server is looked up per grader with no
                                                                                                                                                                                             // caching. Graders on the same server therefore
                                                                                                                                                                                             // repeat the same getGradersServerLocation and
                                                                                                                                                                                             // getServer calls.
                                                                                                                                                                                             Server<?> server =
                                                                                                                                                                                                     packingShed.getServer(
                                                                                                                                                                                                             serverNumber);
                                                                                                                                                                                             // Several servers can share one COM port. Their
                                                                                                                                                                                             // commands then go into the same per-port list.
                                                                                                                                                                                             int comPort =
                                                                                                                                                                                                     server.getConnection()
                                                                                                                                                                                                           .getComPort();
                                                                                                                                                                                             // Properties come from the server, not from the
                                                                                                                                                                                             // grader. Every grader on one server is therefore
                                                                                                                                                                                             // sent commands with the same retry, delay and
                                                                                                                                                                                             // timeout.
                                                                                                                                                                                             var props =
                                                                                                                                                                                                     server.getProperties();
                                                                                                                                                                                             // These initial values matter when the try below
                                                                                                                                                                                             // fails partway. Suppose retry is read from the
                                                                                                                                                                                             // properties and reading the delay then throws. The
                                                                                                                                                                                             // command keeps that retry with delay 3000 and
                                                                                                                                                                                             // timeout 5000, while a port that has no Config yet
                                                                                                                                                                                             // gets the catch block's 2, 3000 and 5000.
                                                                                                                                                                                             int retry = 2;
                                                                                                                                                                                             // Held as long because Config takes them that way.
                                                                                                                                                                                             // They are cast back to int for the command, which
                                                                                                                                                                                             // loses nothing because they came from intValue or
                                                                                                                                                                                             // from literals that fit in an int.
                                                                                                                                                                                             long delay = 3000L, timeout = 5000L;
                                                                                                                                                                                             // Catching Throwable means any exception or error
                                                                                                                                                                                             // from the property getters is absorbed here. One
                                                                                                                                                                                             // server's unreadable properties then cost only its
                                                                                                                                                                                             // own values, not the whole event.
                                                                                                                                                                                             try {
                                                                                                                                                                                                 // Defaults apply when the server has no properties
                                                                                                                                                                                                 // or a field is null: retry 2, delay 3000, timeout
                                                                                                                                                                                                 // 5000. Delay and timeout pass through intValue
                                                                                                                                                                                                 // before being widened to long.
                                                                                                                                                                                                 retry = props == null ||
                                                                                                                                                                                                             props.getGeneralMessageRetry() ==
                                                                                                                                                                                                             null
                                                                                                                                                                                                         ? 2
                                                                                                                                                                                                         : props.getGeneralMessageRetry()
                                                                                                                                                                                                                .intValue();
                                                                                                                                                                                                 // The ternary mixes a long literal with the int from
                                                                                                                                                                                                 // intValue, so Java widens the int result to long. A
                                                                                                                                                                                                 // stored delay of 2500 becomes 2500L.
                                                                                                                                                                                                 delay = props == null ||
                                                                                                                                                                                                              props.getGeneralMessageDelay() ==
                                                                                                                                                                                                              null
                                                                                                                                                                                                         ? 3000L
                                                                                                                                                                                                         : props.getGeneralMessageDelay()
                                                                                                                                                                                                                .intValue();
                                                                                                                                                                                                 // Read after retry and delay. A throw from either
                                                                                                                                                                                                 // earlier getter leaves timeout at 5000 whatever the
                                                                                                                                                                                                 // properties hold.
                                                                                                                                                                                                 timeout = props == null ||
                                                                                                                                                                                                                props.getGeneralMessageTimeout() ==
                                                                                                                                                                                                                null
                                                                                                                                                                                                         ? 5000L
                                                                                                                                                                                                         : props.getGeneralMessageTimeout()
                                                                                                                                                                                                                .intValue();
                                                                                                                                                                                                 // putIfAbsent lets the first server met on a port
                                                                                                                                                                                                 // fix that port's Config for the whole run. With
                                                                                                                                                                                                 // server A (retry 4) and then server B (retry 1)
                                                                                                                                                                                                 // both on port 3, port 3 keeps retry 4.
                                                                                                                                                                                                 perPortConfigs.putIfAbsent(
                                                                                                                                                                                                         comPort, new Config(
                                                                                                                                                                                                                 retry,
                                                                                                                                                                                                                 delay,
                                                                                                                                                                                                                 timeout));
                                                                                                                                                                                             } catch (
                                                                                                                                                                                                     Throwable ignored) {
                                                                                                                                                                                                 // Any exception while reading the properties falls
                                                                                                                                                                                                 // back to the same 2 / 3000 / 5000 Config, again
                                                                                                                                                                                                 // only if the port has none yet.
                                                                                                                                                                                                 perPortConfigs.putIfAbsent(
                                                                                                                                                                                                         comPort, new Config(2,
                                                                                                                                                                                                                             3000L,
                                                                                                                                                                                                                             5000L));
                                                                                                                                                                                             }
                                                                                                                                                                                             // The arguments run delay, retry, timeout, retry,
                                                                                                                                                                                             // port and server number, with the fallbacks
                                                                                                                                                                                             // computed above for a server without properties
                                                                                                                                                                                             // or a null field.
                                                                                                                                                                                             SavePackInstructionSingleCommand cs = new SavePackInstructionSingleCommand(
                                                                                                                                                                                                     (int) delay,
                                                                                                                                                                                                     retry,
                                                                                                                                                                                                     (int) timeout,
                                                                                                                                                                                                     retry,
                                                                                                                                                                                                     comPort,
                                                                                                                                                                                                     server.getServerNumber());

                                                                                                                                                                                             // The grader number is set separately from the
                                                                                                                                                                                             // server number passed to the constructor, and both
                                                                                                                                                                                             // travel in the same command.
                                                                                                                                                                                             cs.setGraderNumber(
                                                                                                                                                                                                     grader.getGraderNumber());
                                                                                                                                                                                             // The instruction's file number becomes the file
                                                                                                                                                                                             // index here. The recall command uses the same
                                                                                                                                                                                             // getFileNumber value for its product slots, so both
                                                                                                                                                                                             // commands refer to one instruction by the same
                                                                                                                                                                                             // number.
                                                                                                                                                                                             cs.setFileIndex(
                                                                                                                                                                                                     pi.getFileNumber());
                                                                                                                                                                                             // Scaled down by 1000: a stored berry weight of 125
                                                                                                                                                                                             // is sent as 0.125.
                                                                                                                                                                                             cs.setBerryWeight(
                                                                                                                                                                                                     pi.getBerryWeight() /
                                                                                                                                                                                                     1000.00);
                                                                                                                                                                                             // The low and high limits are copied unscaled,
                                                                                                                                                                                             // unlike the berry weight just above.
                                                                                                                                                                                             cs.setLowLimit(
                                                                                                                                                                                                     pi.getLowLimit());
                                                                                                                                                                                             // Copied without conversion alongside the low limit,
                                                                                                                                                                                             // so the command carries the same pair of limits
                                                                                                                                                                                             // that the instruction holds.
                                                                                                                                                                                             cs.setHighLimit(
                                                                                                                                                                                                     pi.getHighLimit());
                                                                                                                                                                                             // The name is copied as it is, with no trimming or
                                                                                                                                                                                             // length handling in this method.
                                                                                                                                                                                             cs.setName(pi.getName());
                                                                                                                                                                                             // Only the low limits of the tare and lockout ranges
                                                                                                                                                                                             // are sent, as the tare and lockout range values.
                                                                                                                                                                                             cs.setTare(
                                                                                                                                                                                                     pi.getTareLowLimit());
                                                                                                                                                                                             // Like the tare, the lockout value sent is the low
                                                                                                                                                                                             // limit of its range. No high limit of either range
                                                                                                                                                                                             // is read anywhere in this command.
                                                                                                                                                                                             cs.setLockoutRange(
                                                                                                                                                                                                     pi.getLockoutLowLimit());
                                                                                                                                                                                             // Narrowed to int by the cast, so any fractional
                                                                                                                                                                                             // part or out-of-range part is lost. A double 2.9
                                                                                                                                                                                             // would become 2.
                                                                                                                                                                                             cs.setLockoutDelay(
                                                                                                                                                                                                     (int) pi.getLockoutDelay());
                                                                                                                                                                                             // Image slots 1 to 3 come from packing material keys
                                                                                                                                                                                             // 0, 1 and 2. Each key must be present with a
                                                                                                                                                                                             // material and images; a gap throws, which fails the
                                                                                                                                                                                             // transaction, and the event is answered with code
                                                                                                                                                                                             // 500.
                                                                                                                                                                                             cs.setImage1Index(pi.getPackingMaterialsMap()
                                                                                                                                                                                                                 .get(
                                                                                                                                                                                                                         0)
                                                                                                                                                                                                                 .getMaterial()
                                                                                                                                                                                                                 .getImages()
                                                                                                                                                                                                                 .getImageNumber());
                                                                                                                                                                                             // Key 1 feeds image slot 2. Each image lookup walks
                                                                                                                                                                                             // from the map entry to the material, then to its
                                                                                                                                                                                             // images, then to the image number. A null at any of
                                                                                                                                                                                             // those steps throws, not only a missing key.
                                                                                                                                                                                             cs.setImage2Index(pi.getPackingMaterialsMap()
                                                                                                                                                                                                                 .get(
                                                                                                                                                                                                                         1)
                                                                                                                                                                                                                 .getMaterial()
                                                                                                                                                                                                                 .getImages()
                                                                                                                                                                                                                 .getImageNumber());
                                                                                                                                                                                             // Key 2 feeds image slot 3. No key above 2 is read
                                                                                                                                                                                             // in this method, so at most three packing materials
                                                                                                                                                                                             // reach the command.
                                                                                                                                                                                             cs.setImage3Index(pi.getPackingMaterialsMap()
                                                                                                                                                                                                                 .get(
                                                                                                                                                                                                                         2)
                                                                                                                                                                                                                 .getMaterial()
                                                                                                                                                                                                                 .getImages()
                                                                                                                                                                                                                 .getImageNumber());

                                                                                                                                                                                             // The expected checksum is generated from the
                                                                                                                                                                                             // instruction here. The recall command instead sends
                                                                                                                                                                                             // the stored value from getChecksum.
                                                                                                                                                                                             cs.setExpectedChecksum(
                                                                                                                                                                                                     pi.generateChecksum());
                                                                                                                                                                                             // Called after every field is set, so the generated
                                                                                                                                                                                             // message is built from the finished command.
                                                                                                                                                                                             cs.generateMessage();
                                                                                                                                                                                             // Within a port, commands keep insertion order. A
                                                                                                                                                                                             // line's save commands are added before that line's
                                                                                                                                                                                             // recall commands, and lines follow the order of
                                                                                                                                                                                             // getLineMap().values().
                                                                                                                                                                                             comMessageSpecs.computeIfAbsent(
                                                                                                                                                                                                     comPort,
                                                                                                                                                                                                     k -> new ArrayList<>())
                                                                                                                                                                                                            .add(cs);
                                                                                                                                                                                             // Logged once per save command. A grader that
                                                                                                                                                                                             // receives saves for three instructions shows three
                                                                                                                                                                                             // entries.
                                                                                                                                                                                             log.debug(
                                                                                                                                                                                                     "\u2795 Added save pack instruction command for grader: {}",
                                                                                                                                                                                                     grader.getGraderNumber());
                                                                                                                                                                                         }
                                                                                                                                                                                     }
                                                                                                                                                                                 }
                                                                                                                                                                             }
                                                                                                                                                                             // Grader numbers come from a TreeSet, so graders
                                                                                                                                                                             // follow their natural ordering and any that compare
                                                                                                                                                                             // as equal collapse into one. Grader must be
                                                                                                                                                                             // Comparable, or adding to the set throws
                                                                                                                                                                             // ClassCastException.
                                                                                                                                                                             Set<Grader> selectedGraders = new TreeSet<>(
                                                                                                                                                                                     packingSessionLine.getAssignedPackInstructionGroup()
                                                                                                                                                                                                       .getMissingGraderDetails(
                                                                                                                                                                                                               packingShed));
                                                                                                                                                                             // Recall filter: the grader's number must belong to
                                                                                                                                                                             // some station anywhere in the session, the grader
                                                                                                                                                                             // must be enabled, and this line must have a station
                                                                                                                                                                             // at the grader's station number. Unlike the save
                                                                                                                                                                             // pass, it does not require one of this line's
                                                                                                                                                                             // stations to carry the grader's number.
                                                                                                                                                                             for (Grader grader : selectedGraders) {
                                                                                                                                                                                 // This pass is nested inside the same
                                                                                                                                                                                 // non-empty-group check as the slot updates, so an
                                                                                                                                                                                 // event whose incoming group has no instructions
                                                                                                                                                                                 // sends no recalls either. The session-wide test
                                                                                                                                                                                 // lets a grader pass even when its number sits only
                                                                                                                                                                                 // on another line's station.
                                                                                                                                                                                 if (graderNumbers.contains(
                                                                                                                                                                                         grader.getGraderNumber()) &&
                                                                                                                                                                                     grader.isEnabled() &&
                                                                                                                                                                                     packingSessionLine.getStation(
                                                                                                                                                                                             grader.getStationNumber()) !=
                                                                                                                                                                                     null) {
                                                                                                                                                                                     // Same grader-to-server lookup as the save pass. A
                                                                                                                                                                                     // grader handled by both passes therefore gets its
                                                                                                                                                                                     // recall on the same port as its saves.
                                                                                                                                                                                     Integer serverNumber =
                                                                                                                                                                                             packingShed.getGradersServerLocation()
                                                                                                                                                                                                        .get(grader.getGraderNumber());
                                                                                                                                                                                     // As in the save pass, each recall repeats the
                                                                                                                                                                                     // server lookup without caching.
                                                                                                                                                                                     Server<?> server = packingShed.getServer(
                                                                                                                                                                                             serverNumber);
                                                                                                                                                                                     // The port is derived the same way, which lets the
                                                                                                                                                                                     // recall share one port list with that line's saves.
                                                                                                                                                                                     int comPort = server.getConnection()
                                                                                                                                                                                                         .getComPort();
                                                                                                                                                                                     // Recorded only in this pass. Graders that received
                                                                                                                                                                                     // only saves add nothing to this set.
                                                                                                                                                                                     affectedServers.add(
                                                                                                                                                                                             serverNumber);
                                                                                                                                                                                     // The properties are read again for the recall
                                                                                                                                                                                     // rather than reused from the save pass, with the
                                                                                                                                                                                     // same defaults.
                                                                                                                                                                                     var props =
                                                                                                                                                                                             server.getProperties();
                                                                                                                                                                                     // Same partial-failure behaviour as in the save
                                                                                                                                                                                     // pass. Values assigned before a throw stay on the
                                                                                                                                                                                     // command, while a port without a Config gets 2,
                                                                                                                                                                                     // 3000 and 5000 from the catch.
                                                                                                                                                                                     int retry = 2;
                                                                                                                                                                                     // The delay and timeout defaults match the catch
                                                                                                                                                                                     // block's Config, so a server without properties
                                                                                                                                                                                     // ends up with matching values on the command and in
                                                                                                                                                                                     // the port Config.
                                                                                                                                                                                     long delay = 3000L, timeout = 5000L;
                                                                                                                                                                                     // The port may already have a Config from this
                                                                                                                                                                                     // line's save pass or from an earlier line. In that
                                                                                                                                                                                     // case nothing inside this try changes it.
                                                                                                                                                                                     try {
                                                                                                                                                                                         // Retry is used twice: as the command's retry
                                                                                                                                                                                         // argument and as the first value of a new port
                                                                                                                                                                                         // Config.
                                                                                                                                                                                         retry =
                                                                                                                                                                                                 props == null ||
                                                                                                                                                                                                 props.getGeneralMessageRetry() ==
                                                                                                                                                                                                 null
                                                                                                                                                                                                         ? 2
                                                                                                                                                                                                         : props.getGeneralMessageRetry()
                                                                                                                                                                                                                .intValue();
                                                                                                                                                                                         // The delay is widened to long for Config and cast
                                                                                                                                                                                         // back to int for the command.
                                                                                                                                                                                         delay =
                                                                                                                                                                                                 props == null ||
                                                                                                                                                                                                 props.getGeneralMessageDelay() ==
                                                                                                                                                                                                 null
                                                                                                                                                                                                         ? 3000L
                                                                                                                                                                                                         : props.getGeneralMessageDelay()
                                                                                                                                                                                                                .intValue();
                                                                                                                                                                                         // The timeout follows the same pattern. A getter
                                                                                                                                                                                         // failure before this line leaves it at 5000.
                                                                                                                                                                                         timeout =
                                                                                                                                                                                                 props == null ||
                                                                                                                                                                                                 props.getGeneralMessageTimeout() ==
                                                                                                                                                                                                 null
                                                                                                                                                                                                         ? 5000L
                                                                                                                                                                                                         : props.getGeneralMessageTimeout()
                                                                                                                                                                                                                .intValue();
                                                                                                                                                                                         // Same first-wins rule as the save pass. Whichever
                                                                                                                                                                                         // pass first reaches a port fixes its Config.
                                                                                                                                                                                         perPortConfigs.putIfAbsent(
                                                                                                                                                                                                 comPort, new Config(retry,
                                                                                                                                                                                                                     delay,
                                                                                                                                                                                                                     timeout));
                                                                                                                                                                                     } catch (
                                                                                                                                                                                             Throwable ignored) {
                                                                                                                                                                                         // Reached only on a throw. If the port already has a
                                                                                                                                                                                         // Config, this call leaves it unchanged.
                                                                                                                                                                                         perPortConfigs.putIfAbsent(
                                                                                                                                                                                                 comPort, new Config(2, 3000L,
                                                                                                                                                                                                                     5000L));
                                                                                                                                                                                     }
                                                                                                                                                                                     // Same argument order as the save command, with the
                                                                                                                                                                                     // same fallbacks for a server without properties
                                                                                                                                                                                     // or a null field.
                                                                                                                                                                                     RecallPackInstructions cs = new RecallPackInstructions(
                                                                                                                                                                                             (int) delay,
                                                                                                                                                                                             retry,
                                                                                                                                                                                             (int) timeout,
                                                                                                                                                                                             retry,
                                                                                                                                                                                             comPort, server.getServerNumber());
                                                                                                                                                                                     // Each recall targets one grader. Two graders on the
                                                                                                                                                                                     // same server and port get two separate recall
                                                                                                                                                                                     // commands in the same port list.
                                                                                                                                                                                     cs.setGraderNumber(
                                                                                                                                                                                             grader.getGraderNumber());
                                                                                                                                                                                     // The recall names the group by its id as well as by
                                                                                                                                                                                     // its individual slots.
                                                                                                                                                                                     cs.setPackInstructionGroupId(
                                                                                                                                                                                             packInstructionGroup.getId());
                                                                                                                                                                                     // Indices 0 to 4 match instruction1 to instruction5.
                                                                                                                                                                                     // A slot that resolves to null is left unset on the
                                                                                                                                                                                     // command.
                                                                                                                                                                                     if (packInstructionGroup.getInstruction1(
                                                                                                                                                                                             farm) != null) {
                                                                                                                                                                                         // getInstruction1 is called twice, once for the null
                                                                                                                                                                                         // test and once here, and the farm is passed on each
                                                                                                                                                                                         // call.
                                                                                                                                                                                         PackInstruction instruction =
                                                                                                                                                                                                 packInstructionGroup.getInstruction1(
                                                                                                                                                                                                         farm);
                                                                                                                                                                                         // Each slot carries the instruction's file number
                                                                                                                                                                                         // and stored checksum.
                                                                                                                                                                                         cs.setProduct(0,
                                                                                                                                                                                                       instruction.getFileNumber(),
                                                                                                                                                                                                       instruction.getChecksum());
                                                                                                                                                                                     }
                                                                                                                                                                                     // Slot 2 goes to index 1. A null slot is skipped
                                                                                                                                                                                     // without shifting later ones, so with slot 2 empty
                                                                                                                                                                                     // the third instruction still lands at index 2.
                                                                                                                                                                                     if (packInstructionGroup.getInstruction2(
                                                                                                                                                                                             farm) != null) {
                                                                                                                                                                                         // Fetched again after the null check, with the same
                                                                                                                                                                                         // farm passed both times.
                                                                                                                                                                                         PackInstruction instruction =
                                                                                                                                                                                                 packInstructionGroup.getInstruction2(
                                                                                                                                                                                                         farm);
                                                                                                                                                                                         // Index 1 pairs the second instruction's file number
                                                                                                                                                                                         // with its stored checksum.
                                                                                                                                                                                         cs.setProduct(1,
                                                                                                                                                                                                       instruction.getFileNumber(),
                                                                                                                                                                                                       instruction.getChecksum());
                                                                                                                                                                                     }
                                                                                                                                                                                     // Slot 3 maps to index 2 by the same pattern.
                                                                                                                                                                                     if (packInstructionGroup.getInstruction3(
                                                                                                                                                                                             farm) != null) {
                                                                                                                                                                                         // The second call for slot 3 again receives the
                                                                                                                                                                                         // farm.
                                                                                                                                                                                         PackInstruction instruction =
                                                                                                                                                                                                 packInstructionGroup.getInstruction3(
                                                                                                                                                                                                         farm);
                                                                                                                                                                                         // Index 2 carries the third instruction's file
                                                                                                                                                                                         // number and stored checksum.
                                                                                                                                                                                         cs.setProduct(2,
                                                                                                                                                                                                       instruction.getFileNumber(),
                                                                                                                                                                                                       instruction.getChecksum());
                                                                                                                                                                                     }
                                                                                                                                                                                     // Slot 4 maps to index 3.
                                                                                                                                                                                     if (packInstructionGroup.getInstruction4(
                                                                                                                                                                                             farm) != null) {
                                                                                                                                                                                         // Fetched again with the farm, as for the earlier
                                                                                                                                                                                         // slots.
                                                                                                                                                                                         PackInstruction instruction =
                                                                                                                                                                                                 packInstructionGroup.getInstruction4(
                                                                                                                                                                                                         farm);
                                                                                                                                                                                         // Index 3 carries the fourth instruction's file
                                                                                                                                                                                         // number and stored checksum.
                                                                                                                                                                                         cs.setProduct(3,
                                                                                                                                                                                                       instruction.getFileNumber(),
                                                                                                                                                                                                       instruction.getChecksum());
                                                                                                                                                                                     }
                                                                                                                                                                                     // Slot 5 maps to index 4, the last product index
                                                                                                                                                                                     // this command sets.
                                                                                                                                                                                     if (packInstructionGroup.getInstruction5(
                                                                                                                                                                                             farm) != null) {
                                                                                                                                                                                         // Fetched again with the farm, as for the earlier
                                                                                                                                                                                         // slots.
                                                                                                                                                                                         PackInstruction instruction =
                                                                                                                                                                                                 packInstructionGroup.getInstruction5(
                                                                                                                                                                                                         farm);
                                                                                                                                                                                         // Index 4 carries the fifth instruction's file
                                                                                                                                                                                         // number and stored checksum. With all five slots
                                                                                                                                                                                         // empty, the recall is still built and enqueued with
                                                                                                                                                                                         // only its grader and group id set.
                                                                                                                                                                                         cs.setProduct(4,
                                                                                                                                                                                                       instruction.getFileNumber(),
                                                                                                                                                                                                       instruction.getChecksum());
                                                                                                                                                                                     }
                                                                                                                                                                                     // Built only after all five slots have been
                                                                                                                                                                                     // considered.
                                                                                                                                                                                     cs.generateMessage();
                                                                                                                                                                                     // Appended after any save commands built for this
                                                                                                                                                                                     // line on the same port.
                                                                                                                                                                                     comMessageSpecs.computeIfAbsent(
                                                                                                                                                                                             comPort,
                                                                                                                                                                                             k -> new ArrayList<>())
                                                                                                                                                                                                    .add(cs);
                                                                                                                                                                                     // Logged at trace, while the save pass logs at
                                                                                                                                                                                     // debug. At debug level, saves appear in the log and
                                                                                                                                                                                     // recalls do not.
                                                                                                                                                                                     log.trace(
                                                                                                                                                                                             "\u2795 Added recall pack instructions command for grader: {}",
                                                                                                                                                                                             grader.getGraderNumber());
                                                                                                                                                                                 }
                                                                                                                                                                             }
                                                                                                                                                                         }
                                                                                                                                                                     }

                                                                                                                                                                     // Every port that received a Config gets a sender
                                                                                                                                                                     // created or reused before anything is enqueued. A
                                                                                                                                                                     // failure on one port is ignored so the remaining
                                                                                                                                                                     // ports still get their senders.
                                                                                                                                                                     try {
                                                                                                                                                                         // perPortConfigs is a TreeMap, so senders are
                                                                                                                                                                         // prepared in ascending port number.
                                                                                                                                                                         for (var entry : perPortConfigs.entrySet()) {
                                                                                                                                                                             // The inner try isolates each port's sender setup.
                                                                                                                                                                             // The outer try catches failures of the enqueue
                                                                                                                                                                             // call.
                                                                                                                                                                             try {
                                                                                                                                                                                 // getInstance returns one shared instance, so
                                                                                                                                                                                 // senders prepared here are the same ones other
                                                                                                                                                                                 // users of that instance see. The Config passed is
                                                                                                                                                                                 // the first-wins value collected in the two passes
                                                                                                                                                                                 // above.
                                                                                                                                                                                 MultiTimedComPortSender.getInstance()
                                                                                                                                                                                                        .getOrCreateSender(
                                                                                                                                                                                                                entry.getKey(),
                                                                                                                                                                                                                entry.getValue());
                                                                                                                                                                             } catch (Throwable ignored) {
                                                                                                                                                                             }
                                                                                                                                                                         }
                                                                                                                                                                         // Base Config passed with the enqueue call. It uses
                                                                                                                                                                         // the same values as the per-port fallbacks.
                                                                                                                                                                         Config base = new Config(2, 3000L,
                                                                                                                                                                                                  5000L);
                                                                                                                                                                         // Called even when no commands were built, in which
                                                                                                                                                                         // case the map is empty.
                                                                                                                                                                         MultiTimedComPortSender.getInstance()
                                                                                                                                                                                                .enqueueGroupsWithName(
                                                                                                                                                                                                        "Set All Packing Groups",
                                                                                                                                                                                                        comMessageSpecs, base);
                                                                                                                                                                         // Counts ports, not commands. Two ports holding five
                                                                                                                                                                         // commands each log 2.
                                                                                                                                                                         log.trace(
                                                                                                                                                                                 "\u2705 Enqueued groups for {} COM ports",
                                                                                                                                                                                 comMessageSpecs.size());
                                                                                                                                                                     } catch (Throwable t) {
                                                                                                                                                                         // An enqueue failure is only logged. The transaction
                                                                                                                                                                         // still commits, the sender still gets "success",
                                                                                                                                                                         // and the SessionUpdate below is still published.
                                                                                                                                                                         log.error(
                                                                                                                                                                                 "\u274c Failed to enqueue set all packing groups",
                                                                                                                                                                                 t);
                                                                                                                                                                     }
                                                                                                                                                                     // Logged whether or not the enqueue succeeded,
                                                                                                                                                                     // because the catch above neither rethrows nor
                                                                                                                                                                     // returns.
                                                                                                                                                                     log.trace(
                                                                                                                                                                             "\u2705 Successfully processed set all packing groups");

                                                                                                                                                                     // SessionUpdate with action SetLinePackingGroupAction
                                                                                                                                                                     var updateMsg = new UWEServerMessage();
                                                                                                                                                                     // Copies fields of the incoming message that are not
                                                                                                                                                                     // already set on the new one. The three ids are then
                                                                                                                                                                     // set explicitly, so they always match the request.
                                                                                                                                                                     UweServerMessagePropagation.populate(
                                                                                                                                                                             message, updateMsg,
                                                                                                                                                                             PropagationPolicy.SET_IF_ABSENT);
                                                                                                                                                                     // Set after populate, so this value holds even if
                                                                                                                                                                     // populate copied a farm id.
                                                                                                                                                                     updateMsg.setFarmId(
                                                                                                                                                                             message.getFarmId());
                                                                                                                                                                     // Same explicit override for the shed id.
                                                                                                                                                                     updateMsg.setPackshedId(
                                                                                                                                                                             message.getPackshedId());
                                                                                                                                                                     // Same explicit override for the packing session id,
                                                                                                                                                                     // so subscribers can match the update to the session
                                                                                                                                                                     // that was changed.
                                                                                                                                                                     updateMsg.setPackingSessionId(
                                                                                                                                                                             message.getPackingSessionId());
                                                                                                                                                                     // Entries are added to the update message's own data
                                                                                                                                                                     // map as returned by getData. The put calls below
                                                                                                                                                                     // replace any sessionLine or sessionLineId entry
                                                                                                                                                                     // that populate may have copied in.
                                                                                                                                                                     var updateData =
                                                                                                                                                                             updateMsg.getData();
                                                                                                                                                                     // The DTO takes precedence. Its own string id is
                                                                                                                                                                     // forwarded only when it is not blank. The id parsed
                                                                                                                                                                     // for filtering is forwarded only when no
                                                                                                                                                                     // sessionLine DTO came in.
                                                                                                                                                                     if (incoming != null) {
                                                                                                                                                                         // The converted DTO, not the raw request value, is
                                                                                                                                                                         // what subscribers receive under sessionLine.
                                                                                                                                                                         updateData.put(
                                                                                                                                                                                 "sessionLine", incoming);
                                                                                                                                                                         // The DTO's id is a String here. Empty or
                                                                                                                                                                         // whitespace-only values are not forwarded and leave
                                                                                                                                                                         // any sessionLineId already in the map untouched.
                                                                                                                                                                         if (incoming.getId() != null &&
                                                                                                                                                                             !incoming.getId()
                                                                                                                                                                                      .isBlank()) {
                                                                                                                                                                             // Forwarded as the DTO's string, without parsing it
                                                                                                                                                                             // as a UUID.
                                                                                                                                                                             updateData.put(
                                                                                                                                                                                     "sessionLineId",
                                                                                                                                                                                     incoming.getId());
                                                                                                                                                                         }
                                                                                                                                                                     } else if (
                                                                                                                                                                             finalTargetSessionLineId !=
                                                                                                                                                                             null) {
                                                                                                                                                                         // Forwarded in the UUID's canonical string form.
                                                                                                                                                                         updateData.put(
                                                                                                                                                                                 "sessionLineId",
                                                                                                                                                                                 String.valueOf(
                                                                                                                                                                                         finalTargetSessionLineId));
                                                                                                                                                                     }
                                                                                                                                                                     // Wraps the update so subscribers receive it as
                                                                                                                                                                     // SetLinePackingGroupAction.
                                                                                                                                                                     var sia = new PackingSessionIdentifiableAction<>(
                                                                                                                                                                             updateMsg);
                                                                                                                                                                     // The action is set after construction, so the
                                                                                                                                                                     // wrapper carries the finished update message plus
                                                                                                                                                                     // this action tag.
                                                                                                                                                                     sia.setSessionAction(
                                                                                                                                                                             SessionAction.SetLinePackingGroupAction);
                                                                                                                                                                     // A missing publisher only skips the update with a
                                                                                                                                                                     // warning. The event still completes and replies
                                                                                                                                                                     // "success".
                                                                                                                                                                     if (sessionUpdatePublisher !=
                                                                                                                                                                         null) {
                                                                                                                                                                         // Published inside the transaction step, before the
                                                                                                                                                                         // commit. Subscribers can therefore receive the
                                                                                                                                                                         // update before the transaction ends and before the
                                                                                                                                                                         // original sender gets its reply.
                                                                                                                                                                         sessionUpdatePublisher.publish(
                                                                                                                                                                                 sia);
                                                                                                                                                                         // Logged only after publish returns without
                                                                                                                                                                         // throwing.
                                                                                                                                                                         log.trace(
                                                                                                                                                                                 "\ud83d\udce4 Published SessionUpdate with action SetLinePackingGroupAction");
                                                                                                                                                                     } else {
                                                                                                                                                                         // Logged at warn so that a run without an update is
                                                                                                                                                                         // visible without enabling trace.
                                                                                                                                                                         log.warn(
                                                                                                                                                                                 "\u26a0\ufe0f sessionUpdatePublisher is not injected; skipping SessionUpdate publish for SetLinePackingGroupAction");
                                                                                                                                                                     }
                                                                                                                                                                     // Everything above runs synchronously within this
                                                                                                                                                                     // step, so completing here lets the transaction
                                                                                                                                                                     // commit.
                                                                                                                                                                     return Uni.createFrom()
                                                                                                                                                                               .voidItem();
                                                                                                                                                                 });
                                                                                                                                }))));
    }// Safely read optional sessionLine id without hard dependency on concrete implementation
    /**
     * Reads an id reflectively from any SessionLine. It tries public getId first and returns the
     * value only if it is a Number. Otherwise, including when getId returns a UUID, it tries
     * public getLineId. It returns null when the line is null, neither method exists, invocation
     * throws, or the value is not numeric. For example, getId returning 12 gives 12L; a UUID from
     * getId with no getLineId gives null.
     */
    private Long getSessionLineIdSafe(SessionLine<?> sessionLine) {
        // A null line returns null at once, before any reflection.
        if (sessionLine == null) return null;
        // Each reflective attempt has its own try, so a failure of getId does not prevent the
        // getLineId attempt.
        try {
            // getMethod finds only public methods, including inherited ones. A non-public getId
            // raises NoSuchMethodException, which the catch below swallows.
            var m = sessionLine.getClass().getMethod("getId");
            // invoke wraps anything the getter throws in InvocationTargetException. A public
            // method on a non-public class can also raise IllegalAccessException. Both are
            // swallowed by the catch below.
            Object val = m.invoke(sessionLine);
            // longValue truncates, so a Double of 12.9 gives 12L. A non-number falls through to
            // the second attempt instead of returning.
            if (val instanceof Number number) return number.longValue();
        } catch (Throwable ignored) {}
        // Reached when getId is missing, fails, or returns a non-number such as a UUID.
        try {
            // The same public-only lookup, now for getLineId.
            var m = sessionLine.getClass().getMethod("getLineId");
            // Invoked with no arguments. A getter that returns null yields a null result from the
            // test below.
            Object val = m.invoke(sessionLine);
            // Unlike the first attempt, a non-numeric result ends the method with null instead of
            // trying anything further.
            return (val instanceof Number number) ? number.longValue() : null;
        } catch (Throwable ignored) {}
        // Reached only when the getLineId lookup or its invocation threw.
        return null;
    }
}
