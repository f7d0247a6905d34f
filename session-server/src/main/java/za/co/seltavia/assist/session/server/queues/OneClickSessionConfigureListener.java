/*
 * Handles the "ConfigureEntireSession" event-bus message. In one Hibernate Reactive transaction it
 * loads the enterprise, the "GraderSystem" system and token, the farm and the packing session,
 * then builds serial commands for the session's enabled graders. Commands are grouped by COM port
 * in sorted maps, together with one retry/delay/timeout config per port taken from the first
 * server seen on that port. When the session has a bonus structure, it builds display, FIFO and
 * statistics clears plus pack-instruction saves and recalls, and it can restart dashboards in the
 * background. Finally the groups go to the multi-port sender, and a farm update marks the packing
 * shed as configured.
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
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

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
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.FarmAction;
import za.co.pelbeto.constants.actions.FarmIdentifiableAction;
import za.co.pelbeto.constants.actions.PropagationPolicy;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.actions.UweServerMessagePropagation;
import za.co.pelbeto.constants.enumerations.UWEGraderConnectionProperties;
import za.co.pelbeto.messaging.client.graders.ClearLogInDisplay;
import za.co.pelbeto.messaging.client.graders.ClearStatistics;
import za.co.pelbeto.messaging.client.graders.ClearUIDFifoBuffers;
import za.co.pelbeto.messaging.client.graders.RecallPackInstructions;
import za.co.pelbeto.messaging.client.packinstructions.SavePackInstructionSingleCommand;
import za.co.pelbeto.web.dto.session.PackingSessionBonusStructureDTO;

/**
 * Event-bus listener whose handler consumes the "ConfigureEntireSession" event; the farm and
 * packing session services it calls are not declared here and come from its supertypes.
 */
@Log4j2
public class OneClickSessionConfigureListener
        extends DefaultSessionsListener implements IUWESystem
{
    /**
     * Publishes the incoming message to stop all dashboards; it is used only by the background
     * restart when the bonus structure asks for dashboards at session start.
     */
    @Inject
    @Named("StopAllDashboardsListener")
    private VertxEventPublisher<UWEServerMessage> stopAllDashboardsPublisher;

    /**
     * Publishes the same incoming message to start all monitors, five seconds after the stop
     * publish.
     */
    @Inject
    @Named("StartAllMonitorsEventListener")
    private VertxEventPublisher<UWEServerMessage> startAllMonitorsPublisher;

    /**
     * Receives one farm update per handled request, sent from publishUpdates after the COM-port
     * groups are enqueued.
     */
    @Inject
    @Named("FarmUpdate")
    private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;


    /**
     * Runs the whole configuration inside one Hibernate Reactive transaction and then answers the
     * request: "success" once the transaction has completed, or failure code 500 with the error
     * text. Both callbacks only observe, so the returned Uni still fails after a failure reply.
     */
    @VertxEventDefinition("ConfigureEntireSession")
    public Uni<Void> handleConfigureEntireSession(Message<UWEServerMessage> message)
    {
        log.trace("🔔 Configure entire session event received");

        // Looked up from the Guice context on every message rather than injected.
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        return sessionFactory.withTransaction(session ->
        {
            UWEServerMessage serverMessage = message.body();
            return processConfigureEntireSession(session, serverMessage);
        }).onItem().invoke(() ->
        {
            log.trace("✅ Successfully configured entire session");
            // Sent only after withTransaction finishes, which is after the commands are enqueued
            // and the farm update is published, because the build step runs synchronously inside
            // the transaction.
            message.reply("success");
        }).onFailure().invoke(err ->
        {
            log.error("❌ Failed to configure entire session", err);
            message.fail(500, "ConfigureEntireSession - " + err.getMessage());
        });
    }

    /**
     * Resolves the enterprise by the configured application name, then the "GraderSystem" system
     * and then its identity token, one after another on the same session, and hands all three to
     * the data step. Any failure in the chain is logged and passed on unchanged.
     */
    private Uni<Void> processConfigureEntireSession(Mutiny.Session session, UWEServerMessage message)
    {
        log.trace("🔄 Processing configure entire session for session: {}", session.hashCode());

        IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);

        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName).chain(enterprise ->
                IActivityMasterService.getISystem(session, "GraderSystem", enterprise).chain(system ->
                        IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise).chain(token ->
                                processConfigureEntireSessionInternal(session, message, system, token)

                        )

                )


        ).onFailure().invoke(err -> log.error("❌ Error processing configure entire session: {}", err.getMessage(), err));
    }

    /**
     * Loads the farm with the system and token, takes the packing shed named in the message from
     * it, then loads the packing session by id and runs the synchronous build. An exception thrown
     * by the build fails this Uni, so the transaction and the event-bus reply fail too.
     */
    private Uni<Void> processConfigureEntireSessionInternal(Mutiny.Session session, UWEServerMessage message,
                                                            ISystems<?, ?> system, UUID identityToken)
    {
        log.trace("📊 Processing configure entire session data for session: {}", message.getPackingSessionId());

        return farmService.getFarm(session, message.getFarmId(), system, identityToken)
                .chain(farm ->
                {
                    PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());

                    return packingSessionService.getSession(session, message.getPackingSessionId())
                            .chain(packingSession ->
                            {
                                // Command building, enqueueing and the farm update publish all
                                // happen here, inside this callback, before the void item is
                                // emitted.
                                configureEntireSessionData(message, farm, packingShed, packingSession);
                                return Uni.createFrom().voidItem();
                            });
                }).onFailure().invoke(err -> log.error("❌ Failed to process configure entire session data", err));
    }

    /**
     * Builds the per-port command lists and configs, then always calls publishUpdates. Without a
     * bonus structure both maps are empty, but the enqueue and the farm update still happen.
     */
    private void configureEntireSessionData(UWEServerMessage message,
                                            Farm<?> farm, PackingShed<?> packingShed, PackingSession<?> packingSession)
    {
        log.trace("🔧 Configuring entire session data for session: {}", packingSession.getId());

        // Holds the enabled graders from the session's own station list in first-seen order. A
        // grader reached through several stations is kept once (by its equals), which is why
        // clear-statistics sends one command per grader.
        Set<Grader> graders = new LinkedHashSet<>();

        for (Station<?> station : packingSession.getStations())
        {
            Grader grader = station.getGrader(packingShed);
            if (grader != null && grader.isEnabled())
            {
                graders.add(grader);
                log.trace("✅ Added enabled grader: {}", grader.getGraderNumber());
            }
        }

        // The sender comes from getInstance and is fetched again in publishUpdates. cancelAll and
        // the group name are applied before any command is built, so the groups enqueued at the
        // end follow the cancel.
        MultiTimedComPortSender sender = MultiTimedComPortSender.getInstance();
        sender.cancelAll("New Group Received");
        sender.setGroupName("Configuring Session");
        // TreeMaps keyed by COM port, so ports are handled in ascending order, each with one
        // command list and one Config. Within a port, commands keep the order they are added
        // below: display clears, FIFO clears, statistics clears, then for each line its
        // instruction saves followed by its recalls.
        Map<Integer, List<MessageSpec>> comMessageSpecs = new TreeMap<>();
        Map<Integer, Config> perPortConfigs = new TreeMap<>();

        PackingSessionBonusStructureDTO bonusStructure = packingSession.getBonusStructure();
        // All command building and the dashboard restart depend on the bonus structure being
        // present; without it no grader command is built.
        if (bonusStructure != null)
        {
            // Adds one display-clear command per enabled grader on each station of each session
            // line. Unlike the statistics step this walks the lines, so a grader reached through
            // two stations gets two commands.
            for (SessionLine sessionLine : packingSession.getLineMap().values())
            {
                for (Station<?> station : sessionLine.getStations())
                {
                    Grader grader = station.getGrader(packingShed);
                    if (grader != null && grader.isEnabled())
                    {
                        // The grader number maps to a server number in the shed, and that server's
                        // connection gives the COM port that keys both maps.
                        Integer serverNumber = packingShed.getGradersServerLocation().get(grader.getGraderNumber());
                        Server server = packingShed.getServer(serverNumber);
                        int comPort = server.getConnection()
                                .getComPort();
                        UWEGraderConnectionProperties<?> properties = server.getProperties();

                        // populate per-port config
                        int retry = 2;
                        // These defaults apply when properties or a single setting is null.
                        // Example: retry 5, delay null and timeout 8000 give retry 5, delay 3000
                        // ms and timeout 8000 ms.
                        long delayMs = 3000L, timeoutMs = 5000L;
                        try
                        {
                            retry = (properties != null && properties.getGeneralMessageRetry() != null) ? properties.getGeneralMessageRetry() : 2;
                            delayMs = (properties != null && properties.getGeneralMessageDelay() != null) ? properties.getGeneralMessageDelay().intValue() : 3000L;
                            timeoutMs = (properties != null && properties.getGeneralMessageTimeout() != null) ? properties.getGeneralMessageTimeout().intValue() : 5000L;
                            // putIfAbsent lets the first server seen on a port decide its Config.
                            // If server 1 (retry 4) and then server 2 (retry 1) both use port 3,
                            // the port keeps retry 4, while each command still carries its own
                            // server's values.
                            perPortConfigs.putIfAbsent(comPort, new Config(retry, delayMs, timeoutMs));
                        }
                        catch (Throwable t)
                        {
                            // An error while reading the properties leaves the port with the 2 /
                            // 3000 / 5000 defaults, unless a config was already stored for it.
                            perPortConfigs.putIfAbsent(comPort, new Config(2, 3000L, 5000L));
                        }

                        // Retry is passed in two argument positions, and the timing values are
                        // narrowed to int for the constructor.
                        ClearLogInDisplay cs = new ClearLogInDisplay((int) delayMs, retry,
                                (int) timeoutMs, retry, comPort,
                                server.getServerNumber());
                        cs.setGraderNumber(grader.getGraderNumber());
                        cs.generateMessage();
comMessageSpecs.computeIfAbsent(comPort, k -> new ArrayList<>()).add(cs);
                    }
                }
            }
            // Second pass over the same lines, so every port's FIFO-clear commands come after all
            // of its display clears.
            for (SessionLine sessionLine : packingSession.getLineMap().values())
            {
                for (Station<?> station : sessionLine.getStations())
                {
                    Grader grader = station.getGrader(packingShed);
                    if (grader != null && grader.isEnabled())
                    {
                        Integer serverNumber = packingShed.getGradersServerLocation().get(grader.getGraderNumber());
                        Server server = packingShed.getServer(serverNumber);
                        int comPort = server.getConnection().getComPort();
                        UWEGraderConnectionProperties<?> properties = server.getProperties();

                        // populate per-port config
                        int retry = 2;
                        long delayMs = 3000L, timeoutMs = 5000L;
                        try
                        {
                            retry = (properties != null && properties.getGeneralMessageRetry() != null) ? properties.getGeneralMessageRetry() : 2;
                            delayMs = (properties != null && properties.getGeneralMessageDelay() != null) ? properties.getGeneralMessageDelay().intValue() : 3000L;
                            timeoutMs = (properties != null && properties.getGeneralMessageTimeout() != null) ? properties.getGeneralMessageTimeout().intValue() : 5000L;
                            perPortConfigs.putIfAbsent(comPort, new Config(retry, delayMs, timeoutMs));
                        }
                        catch (Throwable t)
                        {
                            perPortConfigs.putIfAbsent(comPort, new Config(2, 3000L, 5000L));
                        }

                        ClearUIDFifoBuffers cs = new ClearUIDFifoBuffers((int) delayMs, retry,
                                (int) timeoutMs, retry, comPort, server.getServerNumber());
                        cs.setGraderNumber(grader.getGraderNumber());
                        cs.generateMessage();

                        comMessageSpecs.computeIfAbsent(comPort, k -> new ArrayList<>()).add(cs);

                    }
                }
            }

            // Statistics clears use the deduplicated grader set, giving one command per grader;
            // the enabled check repeats the one made at collection time.
            for (Grader grader : graders)
            {
                if (!grader.isEnabled())
                {
                    continue;
                }
                Integer serverNumber = packingShed.getGradersServerLocation().get(grader.getGraderNumber());
                Server server = packingShed.getServer(serverNumber);
                int comPort = server.getConnection().getComPort();
                UWEGraderConnectionProperties<?> properties = server.getProperties();

                int retry = 2;
                long delayMs = 3000L, timeoutMs = 5000L;
                try
                {
                    retry = (properties != null && properties.getGeneralMessageRetry() != null) ? properties.getGeneralMessageRetry() : 2;
                    delayMs = (properties != null && properties.getGeneralMessageDelay() != null) ? properties.getGeneralMessageDelay().intValue() : 3000L;
                    timeoutMs = (properties != null && properties.getGeneralMessageTimeout() != null) ? properties.getGeneralMessageTimeout().intValue() : 5000L;
                    perPortConfigs.putIfAbsent(comPort, new Config(retry, delayMs, timeoutMs));
                }
                catch (Throwable t)
                {
                    perPortConfigs.putIfAbsent(comPort, new Config(2, 3000L, 5000L));
                }

                ClearStatistics<?> cs = new ClearStatistics((int) delayMs, retry,
                        (int) timeoutMs, retry, comPort, server.getServerNumber());
                cs.setGraderNumber(grader.getGraderNumber());
                cs.generateMessage();
comMessageSpecs.computeIfAbsent(comPort, k -> new ArrayList<>())
                        .add(cs);
            }

            // Gathers the server number of each grader that receives a recall.
            Set<Integer> affectedServers = new HashSet<>();

            // Grader numbers of all session stations; a recall goes only to a grader whose number
            // is in this set.
            Set<Integer> graderNumbers = new HashSet<>();
            for (Station<?> station : packingSession.getStations())
            {
                graderNumbers.add(station.getGraderNumber());
            }
            for (SessionLine packingSessionLine : packingSession.getLineMap()
                    .values())
            {
                PackInstructionGroup packInstructionGroup = packingSessionLine.getAssignedPackInstructionGroup();
                // A line is processed only if it has an assigned group and at least one of that
                // group's five instruction slots resolves for this farm.
                if (packInstructionGroup != null &&
                        (packInstructionGroup.getInstruction1(farm) != null || packInstructionGroup.getInstruction2(farm) != null ||
                         packInstructionGroup.getInstruction3(farm) != null || packInstructionGroup.getInstruction4(farm) != null ||
                         packInstructionGroup.getInstruction5(farm) != null))
                {

                    // Save commands: for each non-deleted instruction in the group, each grader
                    // returned by getMissingGraderInformation for this shed gets one command. The
                    // grader must be enabled, the line must have a station with the grader's
                    // station number, and one of the line's stations must carry the grader's
                    // number.
                    for (PackInstruction pi : packInstructionGroup.getMappedInstructions())
                    {
                        if (pi.isDeleted())
                        {
                            continue;
                        }
                        for (Grader grader : pi.getMissingGraderInformation(packingShed))
                        {
                            if (grader == null || !grader.isEnabled())
                            {
                                continue;
                            }
                            if (packingSessionLine.getStation(grader.getStationNumber()) == null)
                            {
                                continue;
                            }
                            boolean matched = false;
                            // Compares grader numbers with equals, so boxed values match by value,
                            // not by reference.
                            for (Station<?> station : packingSessionLine.getStations())
                            {
                                if (station.getGraderNumber()
                                        .equals(grader.getGraderNumber()))
                                {
                                    matched = true;
                                    break;
                                }
                            }
                            if (!matched)
                            {
                                continue;
                            }
                            Integer serverNumber = packingShed.getGradersServerLocation().get(grader.getGraderNumber());
                            Server server = packingShed.getServer(serverNumber);
                            int comPort = server.getConnection()
                                    .getComPort();
                            UWEGraderConnectionProperties<?> properties = server.getProperties();
                            int retry = 2;
                            long delayMs = 3000L, timeoutMs = 5000L;
                            try
                            {
                                retry = (properties != null && properties.getGeneralMessageRetry() != null) ? properties.getGeneralMessageRetry() : 2;
                                delayMs = (properties != null && properties.getGeneralMessageDelay() != null) ? properties.getGeneralMessageDelay().intValue() : 3000L;
                                timeoutMs = (properties != null && properties.getGeneralMessageTimeout() != null) ? properties.getGeneralMessageTimeout().intValue() : 5000L;
                                perPortConfigs.putIfAbsent(comPort, new Config(retry, delayMs, timeoutMs));
                            }
                            catch (Throwable t)
                            {
                                perPortConfigs.putIfAbsent(comPort, new Config(2, 3000L, 5000L));
                            }

                            SavePackInstructionSingleCommand cs = new SavePackInstructionSingleCommand((int) delayMs,
                                    retry, (int) timeoutMs, retry,
                                    comPort, server.getServerNumber());
                            cs.setGraderNumber(grader.getGraderNumber());
                            cs.setFileIndex(pi.getFileNumber());
                            // The stored berry weight is divided by 1000 before sending, so 250
                            // goes out as 0.25.
                            cs.setBerryWeight(pi.getBerryWeight() / 1000.0);
                            cs.setLowLimit(pi.getLowLimit());
                            cs.setHighLimit(pi.getHighLimit());
                            cs.setName(pi.getName());
                            cs.setTare(pi.getTareLowLimit());
                            cs.setLockoutRange(pi.getLockoutLowLimit());
                            cs.setLockoutDelay((int) pi.getLockoutDelay());

                            // Packing material slots 0, 1 and 2 must exist. An empty material in
                            // any of them is replaced by the farm's material number 0. This writes
                            // into the instruction object itself, before the image indexes and the
                            // checksum are taken.
                            if (pi.getPackingMaterialsMap()
                                    .get(0)
                                    .getMaterial() == null)
                            {
                                pi.getPackingMaterialsMap()
                                        .get(0)
                                        .setMaterial(farm.getMaterialByNumber(0));
                            }

                            if (pi.getPackingMaterialsMap()
                                    .get(1)
                                    .getMaterial() == null)
                            {
                                pi.getPackingMaterialsMap()
                                        .get(1)
                                        .setMaterial(farm.getMaterialByNumber(0));
                            }

                            if (pi.getPackingMaterialsMap()
                                    .get(2)
                                    .getMaterial() == null)
                            {
                                pi.getPackingMaterialsMap()
                                        .get(2)
                                        .setMaterial(farm.getMaterialByNumber(0));
                            }

                            // Image indexes 1 to 3 are read from material slots 0 to 2, in that
                            // order.
                            cs.setImage1Index(pi.getPackingMaterialsMap()
                                    .get(0)
                                    .getMaterial()
                                    .getImages()
                                    .getImageNumber());

                            cs.setImage2Index(pi.getPackingMaterialsMap()
                                    .get(1)
                                    .getMaterial()
                                    .getImages()
                                    .getImageNumber());

                            cs.setImage3Index(
                                    pi.getPackingMaterialsMap()
                                            .get(2)
                                            .getMaterial()
                                            .getImages()
                                            .getImageNumber());

                            // The expected checksum is computed fresh with generateChecksum,
                            // whereas the recall commands below send the stored getChecksum value.
                            cs.setExpectedChecksum(pi.generateChecksum());
                            cs.generateMessage();

comMessageSpecs.computeIfAbsent(comPort, k -> new ArrayList<>())
                                    .add(cs);

                        }
                    }
                    // Recall commands use the group's missing grader details placed in a TreeSet.
                    // The TreeSet needs Grader to be Comparable, drops graders that compare equal,
                    // and is visited in sorted order.
                    Set<Grader> selectedGraders = new TreeSet<>(packingSessionLine.getAssignedPackInstructionGroup()
                            .getMissingGraderDetails(packingShed));
                    for (Grader grader : selectedGraders)
                    {
                        // Skips graders outside the session's stations, disabled ones, and those
                        // whose station number has no station on this line.
                        if (!graderNumbers.contains(grader.getGraderNumber()) || !grader.isEnabled())
                        {
                            continue;
                        }
                        if (packingSessionLine.getStation(grader.getStationNumber()) == null)
                        {
                            continue;
                        }
                        Integer serverNumber = packingShed.getGradersServerLocation().get(grader.getGraderNumber());
                        Server server = packingShed.getServer(serverNumber);
                        int comPort = server.getConnection().getComPort();
                        affectedServers.add(serverNumber);
                        UWEGraderConnectionProperties<?> properties = server.getProperties();
                        int retry = 2;
                        long delayMs = 3000L, timeoutMs = 5000L;
                        try
                        {
                            retry = (properties != null && properties.getGeneralMessageRetry() != null) ? properties.getGeneralMessageRetry() : 2;
                            delayMs = (properties != null && properties.getGeneralMessageDelay() != null) ? properties.getGeneralMessageDelay().intValue() : 3000L;
                            timeoutMs = (properties != null && properties.getGeneralMessageTimeout() != null) ? properties.getGeneralMessageTimeout().intValue() : 5000L;
                            perPortConfigs.putIfAbsent(comPort, new Config(retry, delayMs, timeoutMs));
                        }
                        catch (Throwable t)
                        {
                            perPortConfigs.putIfAbsent(comPort, new Config(2, 3000L, 5000L));
                        }

                        RecallPackInstructions cs = new RecallPackInstructions((int) delayMs,
                                retry, (int) timeoutMs, retry,
                                comPort, server.getServerNumber());

                        cs.setGraderNumber(grader.getGraderNumber());
                        // Product slots 0 to 4 mirror instructions 1 to 5; a slot whose
                        // instruction does not resolve for the farm is left unset. Each
                        // instruction is looked up twice, once to test it and once to read it.
                        cs.setPackInstructionGroupId(packInstructionGroup.getId());
                        if (packInstructionGroup.getInstruction1(farm) != null)
                        {
                            PackInstruction instruction = packInstructionGroup.getInstruction1(farm);
                            cs.setProduct(0, instruction.getFileNumber(), instruction.getChecksum());
                        }
                        if (packInstructionGroup.getInstruction2(farm) != null)
                        {
                            PackInstruction instruction = packInstructionGroup.getInstruction2(farm);
                            cs.setProduct(1, instruction.getFileNumber(), instruction.getChecksum());
                        }
                        if (packInstructionGroup.getInstruction3(farm) != null)
                        {
                            PackInstruction instruction = packInstructionGroup.getInstruction3(farm);
                            cs.setProduct(2, instruction.getFileNumber(), instruction.getChecksum());
                        }
                        if (packInstructionGroup.getInstruction4(farm) != null)
                        {
                            PackInstruction instruction = packInstructionGroup.getInstruction4(farm);
                            cs.setProduct(3, instruction.getFileNumber(), instruction.getChecksum());
                        }
                        if (packInstructionGroup.getInstruction5(farm) != null)
                        {
                            PackInstruction instruction = packInstructionGroup.getInstruction5(farm);
                            cs.setProduct(4, instruction.getFileNumber(), instruction.getChecksum());
                        }
                        cs.generateMessage();
comMessageSpecs.computeIfAbsent(comPort, k -> new ArrayList<>())
                                .add(cs);

                    }

                }
            }

            // When set, dashboards are restarted on a CompletableFuture in the common ForkJoin
            // pool: stop is published, the thread sleeps 5 seconds, then start is published, both
            // with the incoming message. The future is not kept, so this method neither waits for
            // it nor sees its failure, and the restart runs alongside the enqueue below.
            if (bonusStructure.isStartDashboardsOnStart())
            {
                log.trace("🖥️ Starting dashboards for session: {}", packingSession.getId());
                CompletableFuture.supplyAsync(() ->
                {
                    log.trace("🛑 Stopping all monitors before restart");
                    stopAllDashboardsPublisher.publish(message);

                    try
                    {
                        TimeUnit.SECONDS.sleep(5);
                        log.trace("⏱️ Waited 5 seconds before starting monitors");
                    }
                    catch (InterruptedException e)
                    {
                        log.error("❌ Error while waiting to start monitors", e);
                        // An interrupt ends the task before the start publish and completes the
                        // future exceptionally.
                        throw new RuntimeException(e);
                    }

                    log.trace("🚀 Starting all monitors");
                    startAllMonitorsPublisher.publish(message);

                    return true;
                });
            }
        }
        // Runs on the caller's thread while the transaction is still open.
        publishUpdates(message,comMessageSpecs, perPortConfigs);

    }

    /**
     * Hands all per-port command lists to the sender in one call, then announces completion with a
     * farm update.
     */
    private void publishUpdates(UWEServerMessage message, Map<Integer, List<MessageSpec>> comMessageSpecs, Map<Integer, Config> perPortConfigs)
    {
        log.trace("📤 Starting multi-port enqueue of message groups");

        // Ensure per-port senders exist with provided configs
        try
        {
            // Each port with a stored Config gets its sender created or fetched with that Config
            // before the enqueue. Any error here is swallowed, and the enqueue still runs.
            for (Map.Entry<Integer, Config> e : perPortConfigs.entrySet())
            {
                MultiTimedComPortSender.getInstance().getOrCreateSender(e.getKey(), e.getValue());
            }

        } catch (Throwable ignored)
        {
            // Failures while pre-creating senders are ignored
        }



        // The base config (2 retries, 3000, 5000) is passed with the groups and uses the same
        // values as the per-port defaults above.
        Config baseConfig = new Config(2, 3_000L, 5_000L);
        // The group name here is "Configure Shed for Session", which differs from the "Configuring
        // Session" name set before building.
        MultiTimedComPortSender.getInstance().enqueueGroupsWithName("Configure Shed for Session", comMessageSpecs, baseConfig);

        log.trace("✅ Enqueued groups for {} COM ports", comMessageSpecs.size());
        // A fresh message receives the incoming message's fields under the SET_IF_ABSENT policy
        // and is then wrapped as a farm action.
        UWEServerMessage uweServerMessage = new UWEServerMessage();
        UweServerMessagePropagation.populate(message,uweServerMessage, PropagationPolicy.SET_IF_ABSENT);

        FarmIdentifiableAction<?> fia = new FarmIdentifiableAction<>(uweServerMessage);
        fia.setFarmAction(FarmAction.SessionMetaDataDoneConfigurePackingshed);
        // The donePackshed flag is written into the new message's data map after wrapping and
        // before publishing.
        uweServerMessage.getData().put("donePackshed", "true");
        // Published once per request, after the enqueue call returns; nothing here waits for the
        // grader commands to be sent.
        farmUpdatePublisher.publish(fia);
        log.trace("✅ Published farm update");
    }



}
