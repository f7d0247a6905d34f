/*
 * Handles the "LogOutAllFromGraders" event-bus message inside one reactive Hibernate transaction,
 * then replies "success" or fails the message with code 500. The public handler opens the
 * transaction, processLogOutAll resolves the enterprise, the "GraderSystem" system and its token,
 * and processLogOutAllInternal does the work with them. That work runs as one chain: load the
 * farm, pack shed and packing session; close still-open timesheets one after another; reset the
 * staff logged in at every station; refresh the timesheet cache; then group ClearLogInDisplay and
 * ClearUIDFifoBuffers commands by COM port and hand them to MultiTimedComPortSender. Each step
 * starts only when the one before it has completed, because all of them share the same session.
 */
package za.co.seltavia.assist.session.server.queues;

import com.guicedee.activitymaster.cerialmaster.client.Config;
import com.guicedee.activitymaster.cerialmaster.client.MessageSpec;
import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import com.guicedee.vertx.VertxEventDefinition;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.assist.session.server.implementations.DefaultSessionsListener;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.UWEGraderConnectionProperties;
import za.co.pelbeto.messaging.client.graders.ClearLogInDisplay;
import za.co.pelbeto.messaging.client.graders.ClearUIDFifoBuffers;
import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.server.services.IStaffTimesheetService;
import za.co.pelbeto.web.dto.GraderDTO;

/**
 * Handles logout all requests from graders
 * 
 * This service listens for logout all messages from the message bus,
 * processes the logout by ending active timesheets and clearing logged-in staff,
 * and sends commands to the selected graders to clear their log-in display and FIFO buffers.
 */
@Log4j2
public class LogOutAllListenerListener extends DefaultSessionsListener
{

    /**
     * Handles logout all messages from the event bus
     * 
     * This method processes logout all requests by updating timesheets,
     * clearing staff login data, and sending commands to the selected graders
     * (or all graders of the session when none are selected)
     * to clear their log-in display and FIFO buffers.
     * 
     * @param message The UWE server message containing logout all data
     * @return Uni that completes when the service processing is complete
     */
    @VertxEventDefinition("LogOutAllFromGraders")
    public Uni<Void> handleLogOutAllFromGraders(Message<UWEServerMessage> message)
    {
        // The body carries the packing session, farm and pack shed ids plus a data map, and every
        // later step reads from it. The same object is passed down the chain and written to near
        // the end, so it is not a private copy.
        UWEServerMessage serverMessage = message.body();
        log.trace("🔔 Log out all from graders event received for session: {}", serverMessage.getPackingSessionId());

        // The factory comes from the Guice context on every message rather than from a field.
        // withTransaction commits only if the whole chain below succeeds, so the timesheet updates
        // and the cache refresh are kept or dropped together.
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        
        // The reply is sent only after the transaction Uni emits. Serial commands are queued
        // inside the chain, so they are already enqueued by the time the caller sees "success".
        return sessionFactory.withTransaction(session -> 
                processLogOutAll(session, serverMessage)
        ).onItem().invoke(item -> {
            log.info("✅ Successfully processed log out all from graders event");
            // message.reply and message.fail are the only ways the sender learns the outcome; a
            // path that called neither would leave the caller waiting for its own timeout.
            message.reply("success");
        }).onFailure().invoke(err -> {
            log.error("❌ Failed to process log out all from graders event", err);
            // The failure text is prefixed with the event name, so callers can tell which handler
            // failed from the message alone.
            message.fail(500, "LogOutAllFromGraders - " + err.getMessage());
        });
    }
    
    /**
     * Processes the logout all request
     * 
     * @param session The Hibernate session
     * @param message The UWE server message containing logout all data
     * @return Uni that completes when the logout all processing is complete
     */
    private Uni<Void> processLogOutAll(Mutiny.Session session, UWEServerMessage message)
    {
        // The session hash code is logged only to link trace lines that belong to the same
        // transaction.
        log.trace("📋 Processing log out all request with session: {}", session.hashCode());

        // The enterprise is looked up by BootConfigServer.applicationName, so each deployment
        // resolves its own enterprise record.
        IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);
        
        // The three lookups are nested because each needs the one before it: the system and its
        // token both need the enterprise, and the internal step needs both. This onFailure only
        // logs and does not recover, so the error still reaches the handler, which logs it again
        // and fails the message.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterpriseDO ->
                        IActivityMasterService.getISystem(session, "GraderSystem", enterpriseDO)
                                .chain(systemDO -> 
                                        IActivityMasterService.getISystemToken(session, "GraderSystem", enterpriseDO)
                                                .chain(systemToken -> 
                                                        processLogOutAllInternal(session, message, systemDO, systemToken)
                                                )
                                )
                ).onFailure().invoke(err -> {
                    log.error("❌ Error processing log out all request: {}", err.getMessage(), err);
                });
    }
    
    /**
     * Internal logout all logic
     * 
     * @param session The Hibernate session
     * @param message The UWE server message containing logout all data
     * @param systemDO The system domain object
     * @param systemToken The system token
     * @return Uni that completes when the logout processing is complete
     */
    private Uni<Void> processLogOutAllInternal(Mutiny.Session session, 
                                               UWEServerMessage message, 
                                               ISystems<?, ?> systemDO, 
                                               UUID systemToken)
    {
        // farmService and packingSessionService are not declared here; they are inherited from
        // DefaultSessionsListener.
        log.trace("🔄 Processing log out all request for session ID: {}", message.getPackingSessionId());

        return
                farmService.getFarm(session, message.getFarmId(), systemDO, systemToken)
                        .chain(farm -> {
                            // The pack shed is resolved once from the farm. Both command-building
                            // passes later use it to map each station to its grader, each grader
                            // to a server, and each server to a COM port.
                            PackingShed<?> packShed = farm.getPackingShed(message.getPackshedId());
                    return                                            packingSessionService.getSession(session,
                                                     message.getPackingSessionId())
                             .chain(packingSession -> {
                                                 IStaffTimesheetService timesheetService = IGuiceContext.get(IStaffTimesheetService.class);
                                                 IStaffService staffService = IGuiceContext.get(IStaffService.class);
                                                 // endTime is the cutoff for deciding which
                                                 // timesheets are still active. One taken at 16:00
                                                 // with an end of 17:00 counts as open, while one
                                                 // that ended at 15:00 is left alone.
                                                 OffsetDateTime endTime = OffsetDateTime.now();
                                                 return timesheetService.getSessionTimeSheetsMap(session,packingSession.getId())
                                                         .chain(collection ->{
                                            // The updates start from an already-completed void Uni
                                            // and are chained one after another rather than
                                            // combined. A Hibernate Reactive session does not
                                            // allow concurrent operations, so running them in
                                            // parallel on this session would fail.
                                            Uni<Void> timesheetUpdates = Uni.createFrom().voidItem();
                                                             for (PackingStaffTimesheet timeSheet : collection)
                                                {
                                                    // A timesheet is skipped if it has no staff number
                                                    // or carries the value -10111. Otherwise it is
                                                    // closed when its end is null or later than endTime;
                                                    // for example, a null end or an end of 17:00 at
                                                    // 16:00 is replaced, and an end of 15:00 is kept.
                                                    if (timeSheet.getStaffMemberNumber() != null && timeSheet.getStaffMemberNumber() != -10111 && (timeSheet.getEndDateTime() == null || timeSheet.getEndDateTime()
                                                            .isAfter(endTime))) {
                                                                 // The new end is set on the entity right away,
                                                                 // before its update step runs, and is built from the
                                                                 // system default zone. It is read slightly later
                                                                 // than endTime, so it is never earlier than the
                                                                 // cutoff.
                                                                 timeSheet.setEndDateTime(LocalDateTime.now()
                                                                         .atZone(ZoneId.systemDefault())
                                                                         .toOffsetDateTime());
                                                     // The lambda form of chain delays the staff lookup
                                                     // until the previous update has finished. The loop
                                                     // variable is captured per iteration, so each step
                                                     // acts on its own timesheet.
                                                     timesheetUpdates = timesheetUpdates.chain(()-> staffService.getStaff(session, timeSheet.getStaffMemberNumber())
                                                                             .chain(staff -> {
                                                                                 // If the staff member or the station cannot be
                                                                                 // found, the database update for that timesheet is
                                                                                 // skipped and the chain goes on to the next one
                                                                                 // instead of failing the whole logout.
                                                                                 if (staff == null) {
                                                                                     return Uni.createFrom().voidItem();
                                                                                 }
                                                                                 var packingStation = packingSession.getStation(timeSheet.getStationNumber());
                                                                                 if (packingStation == null) {
                                                                                     return Uni.createFrom().voidItem();
                                                                                 }
                                                                                 // The station is looked up on the packing session by
                                                                                 // the station number stored on the timesheet. The
                                                                                 // argument passed as null is fixed for every logout
                                                                                 // update, and the returned value is thrown away.
                                                                                 return timesheetService.updateTimesheet(session, farm, staff, packingStation, packingSession, timeSheet, null, systemDO, systemToken).replaceWithVoid();
                                                                             }));
                                                 }
                                }
                                                             // Returning the chained Uni makes the next stage
                                                             // wait until every queued update has run. If any
                                                             // update fails, the onFailure that follows only logs
                                                             // it, so the failure still skips every later stage
                                                             // and rolls back the transaction.
                                                             return timesheetUpdates;
                                        }).onFailure()
                                             .invoke(error -> log.error("❌ Error ending active timesheets during logout all", error))
                                        .chain(() -> {
                                            // Clear logged-in staff from all stations
                                            for (Station<?> station : packingSession.getStations()) {
                                                // Every station of the session gets a fresh
                                                // five-slot array filled with -1 for this session
                                                // id, whether or not anyone was logged in there.
                                                station.setStaffLoggedIn(packingSession.getId(), new Integer[]{-1, -1, -1, -1, -1});
                                            }
                                            // The timesheets are read again after the updates so
                                            // that the cache is rebuilt from the rows just
                                            // written, not from the list read before the end times
                                            // changed.
                                            return timesheetService.getSessionTimeSheetsMap(session, packingSession.getId())
                                                    .chain(list ->
                                                            timesheetService.updateCache(session, true, packingSession.getId(), list).replaceWithVoid());
                                                     }).chain(() -> {
                                                    // Send commands to graders
                                                    Map<Integer, List<MessageSpec>> comMessageSpecs = new TreeMap<>();
                                                    // Both maps are TreeMaps keyed by COM port, so ports
                                                    // are walked in ascending order. Each port keeps
                                                    // exactly one Config.
                                                    Map<Integer, Config> perPortConfigs = new TreeMap<>();
                                                    // The set removes duplicate grader numbers, so a
                                                    // grader that appears at several stations is still
                                                    // matched by a single entry.
                                                    Set<Integer> selectedGraderNumbers = new HashSet<>();
                                                    List<GraderDTO> selectedGraders = getSelectedGraders(message);
                                                    // An empty selection, which getSelectedGraders also
                                                    // returns when the key is missing, means every
                                                    // grader that has a station in this session.
                                                    if (selectedGraders.isEmpty()) {
                                                       for (Station<?> station : packingSession.getStations()) {
                                                           selectedGraderNumbers.add(station.getGraderNumber());
                                                           }
                                                    } else {
                                                        for (GraderDTO sg : selectedGraders) {
                                                            selectedGraderNumbers.add(sg.getGraderNumber());
                                                        }
                                                    }
                                                    // This first pass adds only ClearLogInDisplay
                                                    // commands, and the second pass adds only
                                                    // ClearUIDFifoBuffers. As a result, each port's list
                                                    // holds all the display-clear messages ahead of
                                                    // every buffer-clear message.
                                                    for (SessionLine line : packingSession
                                                            .getLineMap()
                                                            .values()) {
                                                        for (Station<?> station : line.getStations()) {
                                                            // A station is skipped if it has no grader in this
                                                            // pack shed, if its grader is disabled, or if its
                                                            // grader was not selected.
                                                            Grader grader = station.getGrader(packShed);
                                                            if (grader == null) {
                                                                continue;
                                                }
                                                            if (!grader.isEnabled()) {
                                                                continue;
                                                        }
                                                            if (!selectedGraderNumbers.contains(grader.getGraderNumber())) {
                                                                continue;
                                                }
                                                            // The grader's server number comes from the pack
                                                            // shed's grader-to-server map, and the COM port is
                                                            // taken from that server's connection.
                                                            Integer serverNumber = packShed.getGradersServerLocation()
                                                                                           .get(grader.getGraderNumber());
                                                            Server server = packShed.getServer(serverNumber);
                                                            int comPortNumber = server.getConnection()
                                                                                      .getComPort();
                                                            UWEGraderConnectionProperties<?> graderProperties = server.getProperties();
                                                            // These defaults stay in place when the server has
                                                            // no properties or a setting is null.
                                                            int retries = 2;
                                                            long interval = 3000L, duration = 5000L;
                                                            try {
                                                                // Each setting falls back on its own. A server with
                                                                // retry 4, a null delay and timeout 8000 gives
                                                                // retries 4, interval 3000 and duration 8000.
                                                                retries = (graderProperties != null && graderProperties.getGeneralMessageRetry() != null)
                                                                              ? graderProperties.getGeneralMessageRetry()
                                                                              : 2;
                                                                interval = (graderProperties != null && graderProperties.getGeneralMessageDelay() != null)
                                                                                ? graderProperties.getGeneralMessageDelay()
                                                                                : 3000L;
                                                                duration = (graderProperties != null && graderProperties.getGeneralMessageTimeout() != null)
                                                                                ? graderProperties.getGeneralMessageTimeout()
                                                                                : 5000L;
                                                                // With putIfAbsent, the first grader seen on a port
                                                                // decides that port's Config. Later graders on the
                                                                // same port keep their own values in their messages,
                                                                // but they do not change the Config.
                                                                perPortConfigs.putIfAbsent(comPortNumber,
                                                                                           new Config(retries,
                                                                                                      interval,
                                                                                                      duration));
                                                            } catch (Throwable ignore) {
                                                                // After a throw, the port records the defaults if
                                                                // nothing was recorded yet. The local values keep
                                                                // whatever was assigned before the throw, and those
                                                                // are what the message uses.
                                                                perPortConfigs.putIfAbsent(comPortNumber,
                                                                                           new Config(2,
                                                                                                      3000L,
                                                                                                      5000L));
                                                            }

                                                            // The longs are cast to int for the message. retries
                                                            // is passed twice, and the port and server number
                                                            // tell the sender where the message goes.
                                                            ClearLogInDisplay clearLogInDisplay = new ClearLogInDisplay((int) interval,
                                                                                                                        retries,
                                                                                                                        (int) duration,
                                                                                                                        retries,
                                                                                                                        comPortNumber,
                                                                                                                        server.getServerNumber());
                                                            clearLogInDisplay.setGraderNumber(grader.getGraderNumber());
                                                            // The grader number is set first, and the payload is
                                                            // then generated before the message is queued.
                                                            clearLogInDisplay.generateMessage();

                                                             // computeIfAbsent creates each port's list the first
                                                             // time that port is seen, which is how commands for
                                                             // graders on different servers sharing a port end up
                                                             // in one group.
                                                             comMessageSpecs.computeIfAbsent(comPortNumber, k -> new ArrayList<>())
                                                                            .add(clearLogInDisplay);
                                                 }
                                    }

                                                    // This pass applies the same filters as the first
                                                    // one, with the null and disabled checks merged, so
                                                    // both commands go to exactly the same graders.
                                                    for (SessionLine line : packingSession
                                                            .getLineMap()
                                                            .values()) {
                                                        for (Station<?> station : line.getStations()) {
                                                            Grader grader = station.getGrader(packShed);
                                                            if (grader == null || !grader.isEnabled()) {
                                                                continue;
                                                         }
                                                            if (!selectedGraderNumbers.contains(grader.getGraderNumber())) {
                                                                continue;
                                                     }
                                                 
                                                             Integer serverNumber = packShed.getGradersServerLocation().get(grader.getGraderNumber());
                                                             Server server = packShed.getServer(serverNumber);
                                                             int comPortNumber = server.getConnection().getComPort();
                                                             UWEGraderConnectionProperties<?> graderProperties = server.getProperties();
                                                             int retries = 2;
                                                             long interval = 3000L, duration = 5000L;
                                                             try {
                                                                 // Each setting is resolved again here rather than
                                                                 // reused from the first pass. Because of
                                                                 // putIfAbsent, the port's Config is still the one
                                                                 // fixed during the first pass.
                                                                 retries = (graderProperties != null && graderProperties.getGeneralMessageRetry() != null) ? graderProperties.getGeneralMessageRetry() : 2;
                                                                 interval = (graderProperties != null && graderProperties.getGeneralMessageDelay() != null) ? graderProperties.getGeneralMessageDelay() : 3000L;
                                                                 duration = (graderProperties != null && graderProperties.getGeneralMessageTimeout() != null) ? graderProperties.getGeneralMessageTimeout() : 5000L;
                                                                 perPortConfigs.putIfAbsent(comPortNumber, new Config(retries, interval, duration));
                                                             } catch (Throwable ignore) {
                                                                 perPortConfigs.putIfAbsent(comPortNumber, new Config(2, 3000L, 5000L));
                                                }

                                                            // The constructor arguments are in the same order as
                                                            // for ClearLogInDisplay, so the two commands for one
                                                            // grader share retry and timing values.
                                                            ClearUIDFifoBuffers clearBuffers = new ClearUIDFifoBuffers((int) interval,
                                                                                                                       retries,
                                                                                                                       (int) duration,
                                                                                                                       retries,
                                                                                                                       comPortNumber,
                                                                                                                       server.getServerNumber());
                                                            clearBuffers.setGraderNumber(grader.getGraderNumber());
                                                            clearBuffers.generateMessage();
                                                             // Adding to the list after the first pass places
                                                             // each buffer-clear command behind every
                                                             // display-clear command already queued for that
                                                             // port.
                                                             comMessageSpecs.computeIfAbsent(comPortNumber, k -> new ArrayList<>())
                                                                            .add(clearBuffers);
                                                        }
                                                    }

                        // The id of the session that was loaded is written back onto the received
                        // message object.
                        message.setPackingSessionId(packingSession.getId());
                                                    // Prewarm per-port senders with their configs, then send
                                                    for (Map.Entry<Integer, Config> entry : perPortConfigs.entrySet()) {
                                                        try {
                                                            MultiTimedComPortSender.getInstance()
                                                                                   .getOrCreateSender(entry.getKey(), entry.getValue());
                                                        } catch (Throwable ignored) {
                                                        }
                                                    }
                                                    // The group is enqueued with a fixed Config of 2,
                                                    // 3000 and 5000, whatever was recorded per port.
                                                    Config oneShot = new Config(2, 3000L, 5000L);
                                                    // Every port's list is handed over in one call under
                                                    // the name "Log Out All". Nothing returned by this
                                                    // call is read, so the chain does not wait on the
                                                    // serial sends themselves.
                                                    MultiTimedComPortSender.getInstance()
                                                                           .enqueueGroupsWithName("Log Out All",
                                                                                                  comMessageSpecs,
                                                                                                  oneShot);
                        
                                                    log.trace("✅ Successfully processed log out all request for session: {}", packingSession.getId());
                                                    // An empty void item completes the chain. That lets
                                                    // the transaction commit and the handler send its
                                                    // "success" reply.
                                                    return Uni.createFrom().voidItem();
                                                 });
                                     });
                        });
    }
    
    /**
     * Gets the list of selected graders from the message
     * 
     * @param message The UWE server message containing grader selection data
     * @return List of selected graders
     */
    public List<GraderDTO> getSelectedGraders(UWEServerMessage message)
    {
        // Returns an empty list when the key is missing or its value is null, and the caller
        // treats that as "all graders". The value is converted with the default ObjectMapper, so a
        // GraderDTO array and the list of maps read from JSON both work. The list from toList()
        // cannot be modified.
        return (message.getData().containsKey("selectedGraders") && message.getData().get("selectedGraders") != null)?Arrays.stream(IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).convertValue(message.getData().get("selectedGraders"), GraderDTO[].class)).toList(): new ArrayList<>();
    }
}
