/*
 * Logs every station off one grader. It reads graderNumber from the request, queues a
 * clear-login-display command and then a clear-UID-FIFO-buffer command for each selected station,
 * and closes the timesheets filed under that grader's station. A single message object is reused
 * for every publish: comPort and txMessage are overwritten for each station, and timeSheetId,
 * startTime and endTime for each timesheet. Because each publish serialises the message right
 * away, every outgoing copy reflects its own pass. All display clears go out before any buffer
 * clear, and both come before the timesheet updates.
 */
package za.co.seltavia.assist.session.server.queues;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import com.guicedee.rabbit.QueueDefinition;
import com.guicedee.rabbit.QueuePublisher;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import za.co.seltavia.assist.session.server.implementations.DefaultSessionsListener;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.UWEGraderConnectionProperties;
import za.co.pelbeto.messaging.client.TaskGroupRequest;
import za.co.pelbeto.messaging.client.graders.ClearLogInDisplay;
import za.co.pelbeto.messaging.client.graders.ClearUIDFifoBuffers;
import za.co.pelbeto.server.services.IStaffTimesheetService;

@QueueDefinition("LogOutAllFromSingleGrader")
public class LogOutAllFromGraderListenerListener extends DefaultSessionsListener {
    /**
     * Queue that receives each grader command, with its COM port, in the message data.
     */
    @Inject
    @Named("AddPriorityMessage")
    private QueuePublisher addPriorityMessagePublisher;
    /**
     * Queue that receives one update request per timesheet being closed.
     */
    @Inject
    @Named("UpdateTimesheetRequestListener")
    private QueuePublisher updateTimesheetRequestPublisher;

    public LogOutAllFromGraderListenerListener() {
    }

    @Override
    public void consume(UWEServerMessage message) throws JsonProcessingException {

        Farm<?> farm = farmService.getFarm(message.getFarmId(), system, new UUID[]{identityToken});
        PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
        PackingSession<?> packingSession = packingSessionService.getSession(message.getPackingSessionId());

        // The cast goes through Integer, so a null value throws a NullPointerException, and a
        // value of another type, such as a Long or a String, throws a ClassCastException.
        int graderNumber = (int) message.getData().get("graderNumber");

        System.out.println("Clearing display from invalid grader: " + graderNumber);
        TaskGroupRequest taskGroup = new TaskGroupRequest();
        taskGroup.setTitle("Log Out From Grader");

        List<Grader> graders = new ArrayList<>();
        for (Station<?> station : packingSession.getStations()) {
            Grader grader = packingShed.getGrader(station.getGraderNumber());
            if (grader.isEnabled()) {
                graders.add(grader);
            }
        }
        for (SessionLine sessionLine : packingSession.getLineMap().values())
        {
            for (Station<?> station : sessionLine.getStations()) {
                Grader grader = station.getGrader(packingShed);
                // Only enabled graders other than the requested one are skipped. With graderNumber
                // 3, enabled graders 2 and 3 and disabled grader 5, commands go to 3 and 5. A
                // grader that appears on several stations gets one command per station.
                if (grader.isEnabled() && grader.getGraderNumber() != graderNumber) {
                    continue;
                }
                // The grader's server is found through the shed's grader-to-server map. That
                // server's COM port and gap-message delay, retry and timeout settings configure
                // the command.
                Integer serverNumber = packingShed.getGradersServerLocation()
                        .get(grader.getGraderNumber());
                Server server = packingShed.getServer(serverNumber);
                int comPort = server.getConnection()
                        .getComPort();
                UWEGraderConnectionProperties<?> properties = server.getProperties();

                ClearLogInDisplay cs = new ClearLogInDisplay(properties.getGapMessageDelay(), properties.getGapMessageRetry(),
                                                      properties.getGapMessageTimeout(), properties.getGapMessageRetry(),
                                                      comPort, server.getServerNumber());
                cs.setGraderNumber( grader.getGraderNumber());
                // The keys are overwritten on every pass; the previous values were already
                // serialised by the earlier publish.
                message.getData().put("comPort", comPort);
                message.getData().put("txMessage", cs);
                System.out.println("Sending Clear Log In Display [" + grader.getGraderNumber() + "] - " + cs.generateMessage());
                addPriorityMessagePublisher.publish(writeValueAsString(message));
            }
        }
        // This second pass selects stations with the same rule and runs only after every display
        // clear has been queued.
        for (SessionLine sessionLine : packingSession.getLineMap().values())
        {
            for (Station<?> station : sessionLine.getStations()) {
                Grader grader = station.getGrader(packingShed);
                if (grader.isEnabled() && grader.getGraderNumber() != graderNumber) {
                    continue;
                }
                Integer serverNumber = packingShed.getGradersServerLocation()
                        .get(grader.getGraderNumber());
                Server server = packingShed.getServer(serverNumber);
                int comPort = server.getConnection()
                        .getComPort();
                UWEGraderConnectionProperties<?> properties = server.getProperties();

                ClearUIDFifoBuffers cs = new ClearUIDFifoBuffers(properties.getGapMessageDelay(), properties.getGapMessageRetry(),
                                                      properties.getGapMessageTimeout(), properties.getGapMessageRetry(),
                                                      comPort, server.getServerNumber());
                cs.setGraderNumber( grader.getGraderNumber());
                message.getData().put("comPort", comPort);
                message.getData().put("txMessage", cs);
                System.out.println("Sending Clear Log Buffer [" + grader.getGraderNumber() + "] - " + cs.generateMessage());
                addPriorityMessagePublisher.publish(writeValueAsString(message));
            }
        }

        // Set from the loaded session so that each timesheet request carries its id.
        message.setPackingSessionId(packingSession.getId());
        // The timesheet service is fetched from the Guice context at call time, not injected as a
        // field.
        IStaffTimesheetService<?> staffTimesheetService = IGuiceContext.get(IStaffTimesheetService.class);
        // Timesheets are kept by station number, one below the grader number, so grader 3 asks for
        // timesheets under station 2.
        List<? extends PackingStaffTimesheet> staffTimesheets = staffTimesheetService.getStaffTimeSheets(packingSession.getId(), graderNumber-1, OffsetDateTime.now(), true);

        staffTimesheets.forEach(staffTimesheet -> {
            // Timesheets whose staff member number is -10111 are skipped and get no update
            // request.
            if (staffTimesheet.getStaffMemberNumber() == -10111) {
                return;
            }
            message.getData()
                    .put("timeSheetId", staffTimesheet.getId()
                            .toString()
                    );
            // The stored start time loses its offset through toLocalDateTime, is read as
            // system-default local time and is converted to UTC.
            message.getData()
                    .put("startTime", convertToUTCDateTime(staffTimesheet.getStartDateTime()
                            .toLocalDateTime()
                    ));
            message.getData()
                    .put("endTime", convertToUTCDateTime(LocalDateTime.now()));

            // This changes the end time on the loaded timesheet object; the request sent next
            // carries the end time in the endTime data key.
            staffTimesheet.setEndDateTime(OffsetDateTime.now());
            // Serialised by getWebSocketMessageString, so a serialisation failure publishes an
            // empty string instead of throwing.
            updateTimesheetRequestPublisher.publish(getWebSocketMessageString(message));
        });
    }

    /**
     * Returns null for null input. For example, 10:00 local time under a system zone of UTC+02:00
     * becomes 08:00 with offset Z.
     */
    public OffsetDateTime convertToUTCDateTime(LocalDateTime ldt) {
        if (ldt == null) {
            return null;
        }
        // Step 1: Create a ZonedDateTime using the system's default zone
        ZonedDateTime zonedDateTime = ldt.atZone(ZoneId.systemDefault());
        // Step 2: Convert the ZonedDateTime to UTC timezone
        ZonedDateTime utcZonedDateTime = zonedDateTime.withZoneSameInstant(ZoneId.of("UTC"));
        // Step 3: Convert the ZonedDateTime to OffsetDateTime
        return utcZonedDateTime.toOffsetDateTime();
    }

    /**
     * Uses the default ObjectMapper bound in the Guice context; any Throwable is printed and an
     * empty string is returned.
     */
    public static String getWebSocketMessageString(UWEServerMessage message) {
        try {
            return IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).writeValueAsString(message);
        } catch (Throwable e) {
            e.printStackTrace();
            return "";
        }
    }
}
