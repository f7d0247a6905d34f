/*
 * Handles the "ConfigureSession" event-bus message by loading the farm, packing shed and packing
 * session inside one reactive Hibernate transaction, then building serial command batches for the
 * session's enabled graders. Commands are grouped by COM port. Each station's grader gets an
 * online check. The pack instructions assigned to each session line produce save and recall
 * commands, and each station gets a clear-statistics command. A farm update carrying the
 * SessionMetaDataDoneConfigurePackingshed action is published, and then the batches go to the
 * shared MultiTimedComPortSender with per-port retry, delay and timeout settings. The event is
 * answered "success", or failed with code 500, after the transaction's Uni completes.
 */
package za.co.seltavia.assist.session.server.queues;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.cerialmaster.client.Config;
import com.guicedee.activitymaster.cerialmaster.client.MessageSpec;
import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.assist.session.server.implementations.DefaultSessionsListener;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packinstruction.PackInstructionGroup;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.FarmAction;
import za.co.pelbeto.constants.actions.FarmIdentifiableAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.UWEGraderConnectionProperties;
import za.co.pelbeto.messaging.client.graders.ClearStatistics;
import za.co.pelbeto.messaging.client.graders.OnlineCheck;
import za.co.pelbeto.messaging.client.graders.RecallPackInstructions;
import za.co.pelbeto.messaging.client.packinstructions.SavePackInstructionSingleCommand;

/**
 * Inherits the services used to load the farm and the session, and keeps no per-request state in
 * fields: every collection is created per call in configureSessionData and passed down to the
 * helpers.
 */
@Log4j2
public class ConfigureSessionListener extends DefaultSessionsListener 
{
    /**
     * Publisher bound by the name "FarmUpdate"; publishUpdates uses it once per handled event,
     * before the COM batches are enqueued.
     */
    @Inject
    @Named("FarmUpdate")
    private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;

    /**
     * The whole chain, including publishing and enqueueing in publishUpdates, runs inside
     * withTransaction, so those side effects happen before the transaction ends and before the
     * reply. A runtime exception thrown while building commands inside a chain lambda becomes a
     * failed Uni and reaches the failure handler below.
     */
    @VertxEventDefinition("ConfigureSession")
    public Uni<Void> handleConfigureSession(Message<UWEServerMessage> message)
    {
        log.trace("\ud83d\udd14 Configure session event received");
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        return sessionFactory
                .withTransaction(session -> {
                    var serverMessage = message.body();
                    return processConfigureSession(session, serverMessage);
                })
                .onItem().invoke(() -> {
                    log.trace("\u2705 Successfully configured session");
                    // Reached only when the transactional Uni emits, so the caller sees "success"
                    // after every command has been queued.
                    message.reply("success");
                })
                .onFailure()
                .invoke(err -> {
                    log.error("\u274c Failed to configure session", err);
                    // The failure text includes the cause's message, so a null-pointer failure
                    // from deep in the command building shows up here with its message, which may
                    // be null.
                    message.fail(500, "ConfigureSession - " + err.getMessage());
                });
    }

    /**
     * Lookups run in a fixed order because each needs the previous result: the enterprise named by
     * BootConfigServer.applicationName, then the "GraderSystem" system, then its token. A failure
     * is logged here and still propagates to handleConfigureSession.
     */
    private Uni<Void> processConfigureSession(Mutiny.Session session, UWEServerMessage message)
    {
        log.trace("\ud83d\udd04 Processing configure session for session: {}", session.hashCode());
        
        IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);
        
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise ->
                        IActivityMasterService.getISystem(session,  "GraderSystem", enterprise)
                        .chain(system ->
                                IActivityMasterService.getISystemToken(session,  "GraderSystem", enterprise)
                                .chain(token -> processConfigureSessionInternal(session, message, system, token)))
                )
                .onFailure().invoke(err -> 
                    log.error("\u274c Error processing configure session: {}", err.getMessage(), err)
                );
    }

    /**
     * Loads the farm with the system and token, picks the packing shed by the packshed id in the
     * message, loads the packing session, then runs configureSessionData synchronously. The
     * returned Uni therefore completes only after all commands are built and handed to the sender.
     */
    private Uni<Void> processConfigureSessionInternal(Mutiny.Session session, UWEServerMessage message, ISystems<?, ?> system, UUID identityToken)
    {
        log.trace("\ud83d\udcca Processing configure session data for session: {}", message.getPackingSessionId());
        
        return farmService.getFarm(session, message.getFarmId(), system, identityToken)
                .chain(farm ->
                        {
                            PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                            return packingSessionService.getSession(session, message.getPackingSessionId())
                                    .chain(packingSession ->
                                            {
                                                configureSessionData(message, farm, packingShed, packingSession);
                                                return Uni.createFrom().voidItem();
                                            }
                                    );
                        }
                )
                .onFailure().invoke(err -> 
                    log.error("\u274c Failed to process configure session data", err)
                );
    }

    /**
     * Builds the per-port command lists in a fixed order: online checks here, then save and recall
     * commands, then clear-statistics commands, then publishing. The three collections created
     * below are shared state that the helper methods fill in place.
     */
    private void configureSessionData(UWEServerMessage message, Farm<?> farm, PackingShed<?> packingShed, PackingSession<?> packingSession)
    {
        log.trace("\ud83d\udd27 Configuring session data for session: {}", packingSession.getId());
        
        // Receives server numbers only in processRecallPackInstructions, one for each grader that
        // gets a recall command.
        Set<Integer> affectedServers = new HashSet<>();
        // Keyed by COM port in a TreeMap, so ports are handled in ascending order. Each port's
        // list keeps insertion order: online checks, then save commands, then recalls, then
        // clear-statistics commands, following the call order in configureSessionData.
        Map<Integer, List<MessageSpec>> comMessageSpecs = new TreeMap<>();
        // Holds one Config per COM port. Because the helpers use putIfAbsent, the first step that
        // reaches a port fixes its settings. The online-check loop below does not write here, so a
        // port used only by online checks has no entry.
        Map<Integer, Config> perPortConfigs = new TreeMap<>();

        // The set of grader numbers on the session's stations; the recall and clear-statistics
        // steps use it to drop graders that are not part of this session.
        Set<Integer> graderNumbers = new HashSet<>();
        for (Station<?> station : packingSession.getStations())
        {
            graderNumbers.add(station.getGraderNumber());
            log.trace("\ud83d\udccb Added grader number: {}", station.getGraderNumber());
        }

        // Only include graders that are enabled
        List<Grader> graders = new ArrayList<>();

        // A grader is looked up once per station, so a grader shared by two stations is added to
        // the list twice and gets two online checks.
        for (Station<?> station : packingSession.getStations())
        {
            Grader grader = packingShed.getGrader(station.getGraderNumber());
            if(grader!=null && grader.isEnabled())
            {
                graders.add(grader);
                log.trace("\u2705 Added enabled grader: {}", grader.getGraderNumber());
            }
        }

        for (Grader grader : graders) {
            // The grader's number maps to a server number in the shed, and that server's
            // connection supplies the COM port that keys the batch.
            Integer serverNumber = packingShed.getGradersServerLocation()
                    .get(grader.getGraderNumber());
            Server server = packingShed.getServer(serverNumber);
            int comPort = server.getConnection().getComPort();
            UWEGraderConnectionProperties<?> properties = server.getProperties();
            // A server without properties, or a null field, takes the fallbacks of the steps below.
            int retry = (properties != null && properties.getGeneralMessageRetry() != null) ? properties.getGeneralMessageRetry() : 2;
            long delayMs = (properties != null && properties.getGeneralMessageDelay() != null) ? properties.getGeneralMessageDelay() : 3000L;
            long timeoutMs = (properties != null && properties.getGeneralMessageTimeout() != null) ? properties.getGeneralMessageTimeout() : 5000L;
            // Delay and timeout are narrowed to int, and the same retry count fills both retry
            // arguments, as in the other command builders.
            OnlineCheck cs = new OnlineCheck((int) delayMs, retry, (int) timeoutMs, retry,
                    comPort, server.getServerNumber());
            cs.setGraderNumber(grader.getGraderNumber());
            // computeIfAbsent creates the port's list on first use, so the commands added by the
            // later steps are appended after these online checks.
            comMessageSpecs.computeIfAbsent(comPort, k -> new ArrayList<>()).add(cs);
        }

        // Gather per-port transport config overrides from server properties (if provided)
        processPackInstructionGroups(farm, packingShed, packingSession, graderNumbers, affectedServers, comMessageSpecs, perPortConfigs);
        processClearStatistics(packingSession, graderNumbers, packingShed, comMessageSpecs, perPortConfigs);
        publishUpdates(message, packingSession, comMessageSpecs, perPortConfigs);
    }

    /**
     * A session line counts only when it has an assigned group that resolves at least one of
     * instructions 1 to 5 for this farm. For such a line, every non-deleted mapped instruction
     * gets save commands, and the group then gets recall commands.
     */
    private void processPackInstructionGroups(Farm<?> farm, PackingShed<?> packingShed, PackingSession<?> packingSession,
                                            Set<Integer> graderNumbers, Set<Integer> affectedServers, 
                                            Map<Integer, List<MessageSpec>> comMessageSpecs, Map<Integer, Config> perPortConfigs)
    {
        log.trace("\ud83d\udce6 Processing pack instruction groups for session: {}", packingSession.getId());
        
        for (SessionLine packingSessionLine : packingSession.getLineMap().values())
        {
            PackInstructionGroup packInstructionGroup = packingSessionLine.getAssignedPackInstructionGroup();
            if (packInstructionGroup != null && (packInstructionGroup.getInstruction1(farm) != null ||
                    packInstructionGroup.getInstruction2(farm) != null ||
                    packInstructionGroup.getInstruction3(farm) != null ||
                    packInstructionGroup.getInstruction4(farm) != null ||
                    packInstructionGroup.getInstruction5(farm) != null))
            {

                for (PackInstruction pi : packInstructionGroup.getMappedInstructions())
                {
                    // A deleted instruction gets no save command, while the recall step still
                    // fills its product slots from getInstruction1 to getInstruction5.
                    if (pi.isDeleted()) continue;
                    processPackInstruction(pi, packingShed, packingSessionLine, graderNumbers, comMessageSpecs, perPortConfigs);
                }

                processRecallPackInstructions(farm, packingShed, packingSessionLine, graderNumbers, packInstructionGroup, affectedServers, comMessageSpecs, perPortConfigs);
            }
        }
    }

    /**
     * Builds a save command for each grader that getMissingGraderInformation returns for the shed,
     * but only if that grader is enabled and sits on one of this line's stations.
     */
    private void processPackInstruction(PackInstruction pi, PackingShed<?> packingShed, SessionLine packingSessionLine, 
                                       Set<Integer> graderNumbers, Map<Integer, List<MessageSpec>> comMessageSpecs, Map<Integer, Config> perPortConfigs)
    {
        log.trace("\ud83d\udd27 Processing pack instruction: {}", pi.getName());
        
        for (Grader grader : pi.getMissingGraderInformation(packingShed))
        {
            if (!grader.isEnabled())
            {
                continue;
            }
            
            boolean matched = false;
            
            for (Station<?> station : packingSessionLine.getStations())
            {
                // Grader numbers are compared with equals, so boxed values are matched by value
                // rather than by identity.
                if (station.getGraderNumber().equals(grader.getGraderNumber()))
                {
                    matched = true;
					break;
                }
            }

            if (matched)
            {
                Integer serverNumber = packingShed.getGradersServerLocation().get(grader.getGraderNumber());

                Server server = packingShed.getServer(serverNumber);

                int comPort = server.getConnection().getComPort();
                UWEGraderConnectionProperties<?> properties = server.getProperties();
                // merge per-port config
                int retry = 2;
                long delayMs = 3000L, timeoutMs = 5000L;
                // If reading the properties throws, the port gets the default Config of 2, 3000
                // and 5000. Otherwise the first Config stored for the port stays, even if a later
                // server on the same port has different settings.
                try {
                    retry = (properties != null && properties.getGeneralMessageRetry() != null) ? properties.getGeneralMessageRetry() : 2;
                    delayMs = (properties != null && properties.getGeneralMessageDelay() != null) ? properties.getGeneralMessageDelay() : 3000L;
                    timeoutMs = (properties != null && properties.getGeneralMessageTimeout() != null) ? properties.getGeneralMessageTimeout() : 5000L;
                    perPortConfigs.putIfAbsent(comPort, new Config(retry, delayMs, timeoutMs));
                } catch (Throwable t) {
                    perPortConfigs.putIfAbsent(comPort, new Config(2, 3000L, 5000L));
                }
                SavePackInstructionSingleCommand cs = new SavePackInstructionSingleCommand(
                        (int) delayMs,
                        retry,
                        (int) timeoutMs,
                        retry,
                        comPort, server.getServerNumber());
                cs.setGraderNumber(grader.getGraderNumber());
                cs.setFileIndex(pi.getFileNumber());
                // The berry weight is scaled down by 1000.0, so a stored 5200 is sent as 5.2.
                cs.setBerryWeight(pi.getBerryWeight() / 1000.0);
                cs.setLowLimit(pi.getLowLimit());
                cs.setHighLimit(pi.getHighLimit());
                cs.setName(pi.getName());
                cs.setTare(pi.getTareLowLimit());
                cs.setLockoutRange(pi.getLockoutLowLimit());
                cs.setLockoutDelay((int) pi.getLockoutDelay());

                // Expects packing-material entries at keys 0, 1 and 2, each with a material and
                // images. A missing link in any of these chains throws, which fails the whole
                // event.
                cs.setImage1Index(pi.getPackingMaterialsMap().get(0).getMaterial().getImages().getImageNumber());
                cs.setImage2Index(pi.getPackingMaterialsMap().get(1).getMaterial().getImages().getImageNumber());
                cs.setImage3Index(pi.getPackingMaterialsMap().get(2).getMaterial().getImages().getImageNumber());
                // The expected checksum is computed from the instruction's current fields with
                // generateChecksum.
                cs.setExpectedChecksum(pi.generateChecksum());

                // generateMessage is called only after every field is set, so the message encodes
                // the values above before the command is queued.
                cs.generateMessage();
                comMessageSpecs.computeIfAbsent(comPort, k -> new ArrayList<>()).add(cs);

                log.trace("\u2705 Added save pack instruction command for grader: {}", grader.getGraderNumber());
            }
        }
    }

    private void processRecallPackInstructions(Farm<?> farm, PackingShed<?> packingShed, SessionLine packingSessionLine,
                                             Set<Integer> graderNumbers, PackInstructionGroup packInstructionGroup,
                                             Set<Integer> affectedServers, Map<Integer, List<MessageSpec>> comMessageSpecs, Map<Integer, Config> perPortConfigs)
    {
        log.trace("\ud83d\udd04 Processing recall pack instructions for line: {}", packingSessionLine.getId());
        
        // The TreeSet orders graders by their natural ordering and drops any that compare equal,
        // so each grader gets at most one recall per line, in sorted order.
        Set<Grader> selectedGraders = new TreeSet<>(packingSessionLine.getAssignedPackInstructionGroup()
                                                                         .getMissingGraderDetails(packingShed));

        for (Grader grader : selectedGraders)
        {
            // Three filters apply in turn: the grader must belong to the session, must have a
            // station on this line (matched by station number), and must be enabled.
            if (!graderNumbers.contains(grader.getGraderNumber()))
            {
                continue;
            }
            if (packingSessionLine.getStation(grader.getStationNumber()) == null)
            {
                continue;
            }
            if (!grader.isEnabled())
            {
                continue;
            }
            
            Integer serverNumber = packingShed.getGradersServerLocation().get(grader.getGraderNumber());

            Server server = packingShed.getServer(serverNumber);

            int comPort = server.getConnection().getComPort();
            
            // The server number is recorded here, before the port's Config is chosen.
            affectedServers.add(serverNumber);

            UWEGraderConnectionProperties<?> properties = server.getProperties();
            int retry = 2;
            long delayMs = 3000L, timeoutMs = 5000L;
            try {
                retry = (properties != null && properties.getGeneralMessageRetry() != null) ? properties.getGeneralMessageRetry() : 2;
                delayMs = (properties != null && properties.getGeneralMessageDelay() != null) ? properties.getGeneralMessageDelay() : 3000L;
                timeoutMs = (properties != null && properties.getGeneralMessageTimeout() != null) ? properties.getGeneralMessageTimeout() : 5000L;
                perPortConfigs.putIfAbsent(comPort, new Config(retry, delayMs, timeoutMs));
            } catch (Throwable t) {
                perPortConfigs.putIfAbsent(comPort, new Config(2, 3000L, 5000L));
            }
            RecallPackInstructions cs = new RecallPackInstructions((int) delayMs,
                    retry,
                    (int) timeoutMs,
                    retry,
                    comPort, server.getServerNumber());
            cs.setGraderNumber(grader.getGraderNumber());
            cs.setPackInstructionGroupId(packInstructionGroup.getId());

            // Slots 0 to 4 take instructions 1 to 5, and a null instruction leaves its slot unset.
            // For example, a group with only instructions 1 and 3 fills slots 0 and 2 with each
            // instruction's file number and stored checksum.
            if(packInstructionGroup.getInstruction1(farm)!=null)
            {
                PackInstruction instruction = packInstructionGroup.getInstruction1(farm);
                cs.setProduct(0, instruction.getFileNumber(), instruction.getChecksum());
            }
            if(packInstructionGroup.getInstruction2(farm)!=null)
            {
                PackInstruction instruction = packInstructionGroup.getInstruction2(farm);
                cs.setProduct(1, instruction.getFileNumber(), instruction.getChecksum());
            }
            if(packInstructionGroup.getInstruction3(farm)!=null)
            {
                PackInstruction instruction = packInstructionGroup.getInstruction3(farm);
                cs.setProduct(2, instruction.getFileNumber(), instruction.getChecksum());
            }
            if(packInstructionGroup.getInstruction4(farm)!=null)
            {
                PackInstruction instruction = packInstructionGroup.getInstruction4(farm);
                cs.setProduct(3, instruction.getFileNumber(), instruction.getChecksum());
            }
            if(packInstructionGroup.getInstruction5(farm)!=null)
            {
                PackInstruction instruction = packInstructionGroup.getInstruction5(farm);
                cs.setProduct(4, instruction.getFileNumber(), instruction.getChecksum());
            }
            
            cs.generateMessage();
            comMessageSpecs.computeIfAbsent(comPort, k -> new ArrayList<>()).add(cs);

            log.trace("\u2705 Added recall pack instructions for grader: {}", grader.getGraderNumber());
        }
    }

    /**
     * Adds one clear-statistics command per station on each line, so a grader on two stations is
     * cleared twice. These commands come last in every port's list.
     */
    private void processClearStatistics(PackingSession<?> packingSession, Set<Integer> graderNumbers, PackingShed<?> packingShed,
                                      Map<Integer, List<MessageSpec>> comMessageSpecs, Map<Integer, Config> perPortConfigs)
    {
        log.trace("\ud83e\uddf9 Processing clear statistics for session: {}", packingSession.getId());

        for (SessionLine sessionLine : packingSession.getLineMap().values()) {
            for (Station<?> station : sessionLine.getStations()) {
                // The grader is resolved through the station itself here, and is skipped when it
                // is null, disabled or not numbered among the session's stations.
                Grader grader = station.getGrader(packingShed);
                if (grader == null || !grader.isEnabled() || !graderNumbers.contains(grader.getGraderNumber())) {
                    continue;
                }
                
                Integer serverNumber = packingShed.getGradersServerLocation().get(grader.getGraderNumber());

                Server server = packingShed.getServer(serverNumber);

                int comPort = server.getConnection().getComPort();

                UWEGraderConnectionProperties<?> properties = server.getProperties();
                int retry = 2;
                long delayMs = 3000L, timeoutMs = 5000L;
                try {
                    retry = (properties != null && properties.getGeneralMessageRetry() != null) ? properties.getGeneralMessageRetry() : 2;
                    delayMs = (properties != null && properties.getGeneralMessageDelay() != null) ? properties.getGeneralMessageDelay() : 3000L;
                    timeoutMs = (properties != null && properties.getGeneralMessageTimeout() != null) ? properties.getGeneralMessageTimeout() : 5000L;
                    perPortConfigs.putIfAbsent(comPort, new Config(retry, delayMs, timeoutMs));
                } catch (Throwable t) {
                    perPortConfigs.putIfAbsent(comPort, new Config(2, 3000L, 5000L));
                }
                ClearStatistics<?> cs = new ClearStatistics((int) delayMs,
                        retry,
                        (int) timeoutMs,
                        retry,
                        comPort, server.getServerNumber());
                cs.setGraderNumber(grader.getGraderNumber());
                cs.generateMessage();
                comMessageSpecs.computeIfAbsent(comPort, k -> new ArrayList<>()).add(cs);

                log.trace("\u2705 Added clear statistics for grader: {}", grader.getGraderNumber());
            }
        }
    }

    /**
     * First announces the finished configuration on the farm-update channel, then registers each
     * port's settings, then enqueues every port's batch under a single group name.
     */
    private void publishUpdates(UWEServerMessage message, PackingSession<?> packingSession, 
                              Map<Integer, List<MessageSpec>> comMessageSpecs, Map<Integer, Config> perPortConfigs)
    {
        log.trace("\ud83d\udce4 Publishing updates for session: {}", packingSession.getId());
        
        // Writes the session id into the message before it is wrapped, so the published action
        // carries the id.
        message.setPackingSessionId(packingSession.getId());
        FarmIdentifiableAction<?> fia = new FarmIdentifiableAction<>(message);

        fia.setFarmAction(FarmAction.SessionMetaDataDoneConfigurePackingshed);

        // The data map is created only when absent, so existing entries survive and the
        // donePackshed flag can always be added.
        if(message.getData() == null)
        {
            message.setData(new HashMap<>());
        }
        message.getData().put("donePackshed", "true");
        farmUpdatePublisher.publish(fia);

        log.trace("\u2705 Published farm update");
        // Apply per-port configs into sender map before enqueueing
        try {
            // Each port that has a Config is passed to getOrCreateSender before enqueueing. Any
            // exception here is swallowed, so the batches are still enqueued.
            for (Map.Entry<Integer, Config> e : perPortConfigs.entrySet()) {
                MultiTimedComPortSender.getInstance()
                        .getOrCreateSender(e.getKey(), e.getValue());
            }
        } catch (Throwable ignored) {}

        // This base Config uses the same defaults (2 retries, 3000 delay, 5000 timeout) that the
        // builders fall back to, and it is passed alongside the batches.
        Config baseConfig = new Config(2, 3000L, 5000L);
        // A null session name yields the group name "Configure Session " with only a trailing
        // space.
        MultiTimedComPortSender.getInstance().enqueueGroupsWithName("Configure Session " + (packingSession.getName() == null ? "" : packingSession.getName()), comMessageSpecs, baseConfig);

        // The count is the number of COM-port keys, not the number of commands.
        log.trace("\u2705 Enqueued groups for {} COM ports", comMessageSpecs.size());
    }
}
