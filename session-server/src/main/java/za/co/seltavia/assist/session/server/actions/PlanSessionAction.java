/*
 * Plans a new packing session for the message's farm and shed and carries the current session's
 * bonus structure and lines into it. perform does nothing; performAfter starts the plan, then
 * attaches two callbacks to the same future. One adds the new session's metadata to the shed and
 * publishes a farm update. The other sets the session up on a Vert.x worker thread, copies the old
 * lines through the CreateLineListener queue, and finally publishes a redirect to "/sessions" that
 * carries a success flag. The single message object is mutated at every stage and published
 * several times.
 */
package za.co.seltavia.assist.session.server.actions;

import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import com.guicedee.rabbit.QueuePublisher;
import com.guicedee.services.jsonrepresentation.IJsonRepresentation;

import io.vertx.core.Vertx;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.transaction.Transactional;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import lombok.extern.java.Log;

import za.co.seltavia.assist.session.server.DefaultSessionAction;
import za.co.seltavia.assist.session.server.SessionActionable;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.PackingSessionCompletedSteps;
import za.co.pelbeto.client.session.PackingSessionMetaData;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.constants.actions.FarmAction;
import za.co.pelbeto.constants.actions.FarmIdentifiableAction;
import za.co.pelbeto.constants.actions.SessionAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.PackingSessionStatus;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;

@SessionActionable(SessionAction.PlanNewSessionAction)
@Log
public class PlanSessionAction extends DefaultSessionAction<PlanSessionAction> {
    /**
     * SetSystemPackingSession and SessionsListToWebListener receive the setup result,
     * CreateLineListener receives one message per copied line, FarmUpdate receives the new
     * metadata and RedirectUpdate receives the final redirect.
     */
    @Inject
    @Named("SetSystemPackingSession")
    private QueuePublisher setSystemPackingSessionPublisher;
    @Inject
    @Named("CreateLineListener")
    private QueuePublisher createLineListenerPublisher;
    @Inject
    @Named("SessionsListToWebListener")
    private QueuePublisher sessionsListToWebListenerPublisher;
    @Inject
    @Named("FarmUpdate")
    private QueuePublisher farmUpdatePublisher;
    /**
     * Runs the setup and the line copy through executeBlocking, keeping them off the caller's
     * thread.
     */
    @com.google.inject.Inject
    private Vertx vertx;
    @Inject
    @Named("RedirectUpdate")
    private QueuePublisher redirectUpdatePublisher;

    /**
     * Left empty on purpose; the planning happens in performAfter.
     */
    @Override
    public void perform() throws Exception {
    }

    @Transactional
    CompletableFuture<PackingSession<?>> createSession(IPackingSessionService<?> packingSessionService, Farm<?> farm, PackingShed<?> packingShed, String sessionName) {
        // The farm and shed names are passed alongside the objects themselves. The returned future
        // completes once the service has planned the session.
        return packingSessionService.planNewSession(farm.getName(), farm, packingShed.getName(), packingShed, sessionName, system, identityToken);
    }

    @Override
    public void performAfter() throws Exception {
        UWEServerMessage message = getServerMessage();


        IPackingSessionService<?> packingSessionService = IGuiceContext.get(IPackingSessionService.class);
        IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);

        Farm<?> farm = farmService.getFarm(message.getFarmId(), system, identityToken);
        PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
        PackingSession<?> packingSession = packingSessionService.getSession(message.getPackingSessionId());
        PackingSession<?> oldSession = packingSession;

        // Pattern "yyyy/MM/dd HH:mm" gives a local timestamp to the minute, so two sessions
        // planned within the same minute get the same name.
        String sessionName = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm")
                .format(LocalDateTime.now());

        CompletableFuture<PackingSession<?>> sessionPlanned = createSession(packingSessionService, farm, packingShed, sessionName);
        // Both callbacks depend on the same future, so the farm update and the session setup below
        // run in no fixed order relative to each other. A failed plan runs neither and is logged.
        sessionPlanned.exceptionally(error -> {
            log.log(Level.SEVERE, "Failed to plan a new session named " + sessionName, error);
            return null;
        });
        sessionPlanned.thenAccept(response -> {
            UWEServerMessage serverMessage = new UWEServerMessage();
            serverMessage.setFarmId(farm.getId());
            serverMessage.setPackshedId(packingShed.getId());
            serverMessage.setPackingSessionId(response.getId());
            FarmIdentifiableAction<?> fia = new FarmIdentifiableAction(serverMessage).setFarmAction(FarmAction.AddPackingSessionToPackingShedAction);
            PackingSessionMetaData metaData = createPackingSessionMetaData(sessionName, response);
            // The metadata is also added to the in-memory shed, not only sent in the farm update.
            packingShed.getPackingSessionMetaData()
                    .add(metaData);
            // The metadata travels as a JSON string property rather than as a nested object.
            fia.addProperty("packingSessionMetaData", writeValueAsString(metaData));
            farmUpdatePublisher.publish(writeValueAsString(fia));
        });
        sessionPlanned.thenAccept(response -> {
            vertx.executeBlocking(() -> {
                // Sends the new session id to the "LocalStorage" event bus address.
                vertx.eventBus().publish("LocalStorage", Map.of("viewPackingSessionId", response.getId().toString()));
                PackingSession<?> plannedSession = packingSessionService.getSession(response.getId());
                // From here the shared message names the new session, for every publish that
                // follows.
                message.setPackingSessionId(plannedSession.getId());
                setSystemPackingSessionId(plannedSession.getId());

                packingSessionService.updateFarmPackingSessionMetaData(farm, packingShed, plannedSession.getReportName(), plannedSession);
                packingSessionService.updateNewSessionAssignedTimesheets(plannedSession, system, identityToken);

                if (oldSession != null) {
                    message.getData().put("planningNewSession", "true");
                    message.getData().put("oldSession", IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).convertValue(oldSession, Map.class));
                    // The new session takes the old bonus structure, renamed to its own name,
                    // before it is cached below.
                    plannedSession.setBonusStructure(oldSession.getBonusStructure());
                    plannedSession.getBonusStructure().setSessionName(plannedSession.getName());
                }
                packingSessionService.updateCache(plannedSession.getId(), plannedSession, system, identityToken);
                message.setSendToGroup(true);
                setSystemPackingSessionPublisher.publish(writeValueAsString(message));
                // getServerMessage() is flagged and published separately from message, to the
                // sessions list queue.
                getServerMessage().setSendToGroup(true);
                sessionsListToWebListenerPublisher.publish(writeValueAsString(getServerMessage()));

                return plannedSession;
            }).onComplete(asyncResult -> {
                // Copy the lines of the previous session into the newly planned one
                vertx.executeBlocking(() -> {
                    // A setup that failed copies no lines and fails this step too.
                    if (asyncResult.failed()) {
                        throw new IllegalStateException("Failed to set up the planned session " + response.getId(), asyncResult.cause());
                    }
                    if (oldSession != null) {
                        // The lines are attached to the session returned by the plan, not to the
                        // copy reloaded during setup.
                        PackingSession<?> plannedSession = response;
                        for (SessionLine oldLine : oldSession.getLineMap()
                                .values()) {
                            List<Grader> graders = new ArrayList<>();
                            SessionLine line = new SessionLine();
                            line.setId(UUID.randomUUID());
                            line.setName(oldLine.getName());
                            for (Station<?> station : oldLine.getStations()) {
                                Grader grader = station.getGrader(packingShed);
                                // Stations with no grader in this shed are skipped, so a line can
                                // be published with an empty grader list.
                                if (grader != null) {
                                    grader.setSelected(true);
                                    graders.add(grader);
                                }
                            }
                            message.setPackingSessionId(plannedSession.getId());
                            message.getData()
                                    .put("line", IJsonRepresentation.getObjectMapper().convertValue(line, Map.class));
                            message.getData()
                                    .put("lineId", line.getId());
                            message.getData()
                                    .put("selectedGraders", graders);
                            message.getData()
                                    .putAll(IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                                            .convertValue(line, Map.class));
                            // "sessionLineId" names the old line, while "lineId" names the new
                            // one.
                            message.getData()
                                    .put("sessionLineId", oldLine.getId());
                            createLineListenerPublisher.publish(writeValueAsString(message));
                        }
                    }
                    return null;
                }).onComplete(copyResult -> {
                    if (copyResult.failed()) {
                        log.log(Level.SEVERE, "Failed to carry the old session's lines into the planned session", copyResult.cause());
                    }
                    // The redirect tells the clients whether the planned session was set up and its
                    // lines copied.
                    message.setSuccess(copyResult.succeeded());
                    // This replaces the whole data map with a one-entry map, dropping the line
                    // keys. It is safe only because every line message has already been published.
                    message.setData(Map.of("pathRoute", "/sessions"));
                    redirectUpdatePublisher.publish(writeValueAsString(message));
                });
            });
        });


        // Runs as soon as the callbacks are registered, so it normally finishes before the
        // planning and copying are done.
        super.performAfter();
    }

    /**
     * Builds metadata from the session's dates and ids, then fills in a status and a steps object
     * when they are missing.
     */
    private PackingSessionMetaData createPackingSessionMetaData(String sessionName, PackingSession<?> session) {
        PackingSessionMetaData metaData = new PackingSessionMetaData()
                .setPackingSessionName(sessionName)
                .setPackingSessionEndDate(session.getEndDate())
                .setReportName(session.getReportName())
                .setPackingSessionPlanningDate(session.getPlanningDate())
                .setPackingSessionStartDate(session.getStartDate())
                .setPackingSessionId(session.getId())
                .setPackingSessionSeason(LocalDateTime.now().getYear());
        // An end date gives Finalized, otherwise a start date gives Started, otherwise Planned. A
        // freshly planned session with neither date therefore gets Planned.
        if (metaData.getStatus() == null) {
            if (metaData.getPackingSessionEndDate() != null) {
                metaData.setStatus(PackingSessionStatus.PackingSessionFinalized);
            } else if (metaData.getPackingSessionStartDate() != null) {
                metaData.setStatus(PackingSessionStatus.PackingSessionStarted);
            } else {
                metaData.setStatus(PackingSessionStatus.PackingSessionPlanned);
            }
        }
        if (metaData.getSteps() == null) {
            metaData.setSteps(new PackingSessionCompletedSteps());
        }
        return metaData;
    }
}
