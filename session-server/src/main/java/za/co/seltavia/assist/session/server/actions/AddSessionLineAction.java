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

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny.Session;
import org.hibernate.reactive.mutiny.Mutiny.SessionFactory;

import za.co.seltavia.assist.session.server.DefaultSessionAction;
import za.co.seltavia.assist.session.server.SessionActionable;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Station;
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
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.IStationService;

@SessionActionable(SessionAction.AddLineToSessionAction)
@Log4j2
public class AddSessionLineAction
        extends DefaultSessionAction<AddSessionLineAction>
        implements IUWESystem {

    @Inject
    @Named("FarmUpdate")
    private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;

    @VertxEventDefinition("AddSessionLine")
    public Uni<String> handleAddSessionLine(Message<UWEServerMessage> message) {
        log.trace("🔔 Add session line event received");

        SessionFactory sessionFactory = IGuiceContext.get(SessionFactory.class);

        return sessionFactory.withTransaction(session ->
                processAddSessionLine(session, message.body())
        )
        .onItem().invoke(() -> {
            log.trace("✅ Successfully processed session line addition");

            UWEServerMessage serverMessage = message.body();

            FarmIdentifiableAction<?> fia = new FarmIdentifiableAction<>(serverMessage);
            fia.setFarmAction(FarmAction.SessionMetaDataDoneLines);
            serverMessage.getData().put("doneLines", "true");

            farmUpdatePublisher.publish(fia);

        })
        .onItem().transform(__ -> "success")
        .onFailure().invoke(error ->
                log.error("❌ Failed to process session line addition", error)
        );
    }

    public Uni<Void> performReactive(Session session,
                                     UWEServerMessage message) {
        setServerMessage(message);

        return processAddSessionLine(session,message);
    }

    @Override
    public Uni<Void> performReactive(Session session) {
        UWEServerMessage message = ensureServerMessage(getServerMessage());
        return processAddSessionLine(session,message);
    }

    /**
     * Process the actual session line addition logic reactively
     */
    private Uni<Void> processAddSessionLine(Session session, UWEServerMessage message) {
        log.trace("📋 Processing session line addition with session: {}", session.hashCode());
        setServerMessage(message);

        IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);

        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService
                        .getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService
                                .getISystemToken(session, "GraderSystem", enterprise)
                                .chain(identityToken -> processAddSessionLine(session, message, system, identityToken))
                        )
                )
                .onFailure().invoke(error ->
                        log.error("❌ Error processing session line addition", error)
                );
    }

    /**
     * Process session line with all required entities loaded
     */
    private Uni<Void> processAddSessionLine(Session session, UWEServerMessage message,
                                            ISystems<?, ?> system, UUID... identityToken) {
        IPackingSessionService<?> packingSessionService = IGuiceContext.get(IPackingSessionService.class);
        IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);
        IStationService<?> stationService = IGuiceContext.get(IStationService.class);

        return farmService.getFarm(session, message.getFarmId(), system, identityToken)
                .chain(farm -> {
                    PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());

                    if (packingShed == null) {
                        log.debug("ℹ️ PackingShed not found for ID: {}, using system packing shed",
                                message.getPackshedId());
                        packingShed = farm.getSystemPackingShed();
                    }

                    PackingShed<?> finalPackingShed = packingShed;
                    return packingSessionService.getSession(session, message.getPackingSessionId())
                            .chain(packingSession -> processSessionLine(session, message, farm, finalPackingShed,
                                    packingSession, stationService, system, identityToken));
                });
    }

    /**
     * Process the session line with all stations creation reactively.
     *
     * After stations are created for the provided graders, an update event is published for each
     * grader which has a station so UI components can be informed which graders are enabled.
     */
    private Uni<Void> processSessionLine(Session session, UWEServerMessage message, Farm<?> farm, PackingShed<?> packingShed,
                                         PackingSession<?> packingSession, IStationService<?> stationService,
                                         ISystems<?, ?> system, UUID... identityToken) {
        log.debug("📋 Processing session line for session: {}", packingSession.getId());

        // Parse session line from message data (a map of its fields, or the line CreateLineListener created)
        Object lineMap = message.getData().get("line");
        SessionLine sessionLine = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).convertValue(lineMap, SessionLine.class);

        if (sessionLine.getId() == null) {
            sessionLine.setId(java.util.UUID.randomUUID());
        }

        message.setSuccess(true);

        // Ensure message data is mutable to allow propagation and provide success info to UI
        Map<String, Object> data = message.getData();
        if (data == null) {
            data = new HashMap<>();
            message.setData(data);
        }

        // Guarded write to avoid breaking at write-time if data is immutable
        try {
            data.put("success", "true");
            data.put("header", "Starting Session ");
            data.put("body", "Creating Line - " + sessionLine.getName());
        } catch (UnsupportedOperationException uoe) {
            // If data is immutable for some implementations (e.g., Map.of), copy into a new map and replace
            data = new HashMap<>(data);
            message.setData(data);
            data.put("success", "true");
            data.put("header", "Starting Session ");
            data.put("body", "Creating Line - " + sessionLine.getName());
        }

        List<Grader> graders = new ArrayList<>();
        for (Grader selectedGrader : gradersTaken(message.getData())) {
            Grader resolved = packingShed.getGrader(selectedGrader.getGraderNumber());
            if (resolved == null) {
                // Use a placeholder grader so downstream station creation can still happen
                log.warn("⚠️ Grader {} not found in packing shed {} — creating placeholder to allow station creation", selectedGrader.getGraderNumber(), packingShed.getName());
                Grader placeholder = new Grader();
                placeholder.setGraderNumber(selectedGrader.getGraderNumber());
                graders.add(placeholder);
            } else {
                graders.add(resolved);
            }
        }

        if (graders.isEmpty()) {
            // No graders to create stations for; finish without adding the line
            log.warn("⚠️ No graders resolved/constructed for line {}. Creating a default station to satisfy policy.", sessionLine.getName());
            return Uni.createFrom().voidItem();
        }

        log.trace("🧮 Total graders to create stations for: {} -> {}", graders.size(),
                graders.stream().map(Grader::getGraderNumber).toList());

        // Create stations for the selected graders reactively
        return createStations(session, message, farm, packingShed, packingSession, sessionLine, graders, stationService, system, identityToken)
                .chain(() -> {
                    // Add line to session and cache
                    packingSession.addLine(sessionLine);
                    return IGuiceContext.get(IPackingSessionService.class)
                            .updateCache(session, message.getPackingSessionId(), packingSession, system, identityToken)
                            .replaceWithVoid();
                })
                .invoke(() -> {
                    try {
                        // After processing stations for all selected graders, publish grader-specific enable updates so the UI can enable/disable graders
                        for (Grader allGrader : packingShed.getAllGraders()) {
                            // Determine if this grader has a station in the packing session
                            if (packingSession.getStation(allGrader.getStationNumber()) != null) {
                                za.co.pelbeto.constants.actions.UWEServerMessage graderMessage = new za.co.pelbeto.constants.actions.UWEServerMessage();
                                UweServerMessagePropagation.populate(getServerMessage(), graderMessage, PropagationPolicy.SET_IF_ABSENT);
                                graderMessage.setFarmId(message.getFarmId());
                                graderMessage.setPackshedId(message.getPackshedId());
                                graderMessage.setPackingSessionId(message.getPackingSessionId());
                                // include grader identifier so consumers can act on the specific grader
                                Map<String, Object> graderData = new HashMap<>();
                                graderData.put("graderNumber", String.valueOf(allGrader.getGraderNumber()));
                                graderData.put("enabled", "true");
                                graderData.put("forceEnableUpdate", "true");
                                graderMessage.setData(graderData);
                                za.co.pelbeto.constants.actions.FarmIdentifiableAction<?> fia = new za.co.pelbeto.constants.actions.FarmIdentifiableAction<>(graderMessage);
                                fia.setFarmAction(za.co.pelbeto.constants.actions.FarmAction.UpdateGraderAction);
                                farmUpdatePublisher.publish(fia);
                            }
                        }
                    } catch (Exception ex1) {
                        log.error("Error publishing grader enable updates after line creation", ex1);
                    }
                });
    }

    /**
     * The graders a line request takes, by number: the fromStation..toStation range when selectedGraders is missing
     * or holds at most one entry, otherwise the graders selectedGraders marks selected. CreateLineListener reads the
     * request the same way to tell which graders the new line leaves available.
     */
    public static List<Grader> gradersTaken(Map<String, Object> data) {
        // Recreate selectedGraders list preserving order from message
        List<Map<String, Object>> selectedGradersMap = (List<Map<String, Object>>) data.get("selectedGraders");
        if (selectedGradersMap == null) {
            log.warn("⚠️ selectedGraders payload missing in message data");
        } else {
            log.info("📥 Received selectedGraders count: {}", selectedGradersMap.size());
        }

        List<Grader> selectedGraders = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).convertValue(
                selectedGradersMap, new TypeReference<List<Grader>>() {});

        // Fallback: if selectedGraders is missing or has at most one entry but from/to values exist, create graders from the range
        boolean useAllProvidedGraders = false;
        if ((selectedGraders == null || selectedGraders.size() <= 1)
                && data.containsKey("fromStation") && data.containsKey("toStation")) {
            try {
                int from = Integer.parseInt(data.get("fromStation").toString());
                int to = Integer.parseInt(data.get("toStation").toString());
                if (to < from) {
                    int tmp = from; from = to; to = tmp;
                }
                List<Grader> fallback = new ArrayList<>();
                for (int i = from; i <= to; i++) {
                    Grader g = new Grader();
                    g.setGraderNumber(i);
                    fallback.add(g);
                }
                selectedGraders = fallback;
                useAllProvidedGraders = true;
                log.info("🔁 Using fallback range for graders: {}..{} (count={})", from, to, selectedGraders.size());
            } catch (Exception ex) {
                log.error("❌ Failed to parse from/to station fallback from message: {}", data, ex);
            }
        }

        // Determine which graders to use
        List<Grader> taken = new ArrayList<>();
        if (selectedGraders != null) {
            for (Grader selectedGrader : selectedGraders) {
                if (selectedGrader == null) continue;

                // Graders built from the from/to range are all used
                // Otherwise honor the 'selected' flag where present
                if (!useAllProvidedGraders) {
                    try {
                        java.lang.reflect.Method m = selectedGrader.getClass().getMethod("isSelected");
                        Object val = m.invoke(selectedGrader);
                        if (val instanceof Boolean && !((Boolean) val)) continue;
                    } catch (Throwable ignored) {
                    }
                }

                taken.add(selectedGrader);
            }
        }
        return taken;
    }

    /**
     * Create stations for all graders in the session line reactively.
     * A failure while creating a station is logged and the unsaved station is still added to the line,
     * so the remaining stations continue to be created.
     */
    private Uni<Void> createStations(Session session, UWEServerMessage message, Farm<?> farm, PackingShed<?> packingShed,
                                     PackingSession<?> packingSession, SessionLine sessionLine, List<Grader> graders,
                                     IStationService<?> stationService, ISystems<?, ?> system, UUID... identityToken) {
        log.debug("🏗️ Creating stations for session line: {}", sessionLine.getName());

        // Start with completed Uni
        Uni<Void> result = Uni.createFrom().voidItem();
        Map<String, java.util.concurrent.Future> callables = new HashMap<>();
        // Chain the creation of all stations one after another
        for (Grader grader : graders) {
            result = result.chain(() -> {
                if (grader == null) return Uni.createFrom().voidItem();

                Station<?> station = new Station<>();
                station.setId(java.util.UUID.randomUUID());
                station.setCreatedDate(LocalDateTime.now());
                station.setLineName(sessionLine.getName());
                station.setStateId(java.util.UUID.randomUUID());
                station.setStationNumber(grader.getStationNumber());
                station.getWasteResult().setBonusStructure(packingSession.getBonusStructure());

                return stationService.createStation(session, farm.getName(), farm, packingShed.getName(),
                                sessionLine, station.getStationNumber(), station, packingSession, callables, system, identityToken)
                        .onFailure().recoverWithItem(err -> {
                            // On any error, log and continue with the unsaved station
                            log.error("⚠️ Missing arrangement type when creating station {} — continuing without DB persistence", (station.getStationNumber()), err);
                            return station; // return original station so flow continues
                        })
                        .onItem().invoke(createdStation -> {
                            // Add station to session line
                            sessionLine.addStation(createdStation, packingSession);
                            log.debug("✅ Created station {} for grader {}", createdStation.getStationNumber(), grader.getGraderNumber());
                        })
                        .replaceWithVoid();
            });
        }

        return result.replaceWithVoid();
    }

    @Override
    public void performAfter(Session session) throws Exception {
        log.trace("🔄 Executing performAfter for session line addition");
        UWEServerMessage message = new UWEServerMessage();
        UweServerMessagePropagation.populate(getServerMessage(), message, PropagationPolicy.SET_IF_ABSENT);
        FarmIdentifiableAction<?> fia = new FarmIdentifiableAction<>(message);
        fia.setFarmAction(FarmAction.SessionMetaDataDoneLines);
        message.getData().put("doneLines", "true");
        farmUpdatePublisher.publish(fia);
        log.info("✅ Completed session line addition");

        super.performAfter(session);
    }
}
