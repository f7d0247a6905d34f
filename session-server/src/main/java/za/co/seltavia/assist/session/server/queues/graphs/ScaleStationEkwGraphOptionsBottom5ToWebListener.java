/*
 * Answers the "SendScaleEkwGraphOptionsBottom5ToWebListener" event-bus event by charting the
 * stations of one packing session with the lowest weighed EKW equivalent and publishing the chart
 * to the web client. Inside one reactive transaction it resolves the enterprise, the
 * "GraderSystem" system and its token, then the farm, packing shed and packing session from the
 * message. processBottom5Data ranks the stations, keeps as many as topRestriction allows, builds
 * labels and datasets with inherited helpers, and publishes, all synchronously. The sender gets
 * "success" when the chain completes, or a 500 failure otherwise.
 */
package za.co.seltavia.assist.session.server.queues.graphs;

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

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.assist.session.server.TypeMappings;
import za.co.pelbeto.client.dashboards.DashboardConfig;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.PropagationPolicy;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.actions.UweServerMessagePropagation;
import za.co.pelbeto.server.services.TimeMappings;
import za.co.pelbeto.web.dto.session.PackingSessionBonusStructureDTO;
import za.co.pelbeto.web.dto.session.ResultsDTO;

public class ScaleStationEkwGraphOptionsBottom5ToWebListener
        extends ScaleStationEkwGraphOptionsToWebListener
        implements TimeMappings {

    private static final Logger log = LogManager.getLogger(ScaleStationEkwGraphOptionsBottom5ToWebListener.class);

    /**
     * Sets the cutoff for how many stations are charted; it is copied into a local counter on each
     * event, so a changed value applies to later events.
     */
    int topRestriction = 5;

    /**
     * Receives the finished chart; only processBottom5Data publishes on it, once per event whose
     * lookups all succeed.
     */
    @Inject
    @Named("DataToWebClient")
    private VertxEventPublisher<UWEServerMessage> dataToWebClientPublisher;

    /**
     * Event definition for sending the scale station EKW graph bottom 5 options to web client.
     * <p>
     * Processes message and generates bottom 5 stations by weighed EKW equivalent graph data for scale station.
     * Publishes result to "DataToWebClient" event bus.
     * </p>
     *
     * @param message The UWE server message containing packing session details
     * @return Uni<Void>
     */
    @VertxEventDefinition("SendScaleEkwGraphOptionsBottom5ToWebListener")
    public Uni<Void> handleSendScaleEkwGraphOptionsBottom5ToWeb(Message<UWEServerMessage> message) {
        log.trace("🔔 Send scale EKW graph bottom 5 options to web event received");
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        // All lookups share one session inside withTransaction, so the reply follows the publish;
        // any exception in the chain, including one thrown synchronously while building the chart,
        // becomes message.fail with code 500.
        return sessionFactory
                .withTransaction((session ) -> {
                    UWEServerMessage msg = message.body();
                    return processGraphData(session, msg);
                })
                .onItem().invoke(() -> {
                    log.info("✅ Successfully processed scale EKW graph bottom 5 options");
                    message.reply("success");
                })
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process scale EKW graph bottom 5 options", err);
                    message.fail(500, "SendScaleEkwGraphOptionsBottom5ToWebListener - " + err.getMessage());
                });
    }

    /**
     * Processes the graph data from the incoming message.
     *
     * @param session The database session
     * @param message The UWE server message containing packing session details
     * @return Uni<Void>
     */
    private Uni<Void> processGraphData(Mutiny.Session session, UWEServerMessage message) {
        log.trace("🔄 Processing graph data for session: {}", session.hashCode());
        IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);
        // The chained calls run the enterprise, system and token queries one after another on the
        // same session, the last two both under "GraderSystem".
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise ->
                        IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                                .chain(system ->
                                        IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                                .chain(token -> processGraphDataInternal(session, message, system, token))
                                ));
    }

    private Uni<Void> processGraphDataInternal(Mutiny.Session session, UWEServerMessage message, ISystems<?, ?> system, UUID identityToken) {
        log.trace("📊 Processing scale EKW graph bottom 5 options data for session: {}", message.getPackingSessionId());
        // farmService and packingSessionService are inherited; the packing shed is taken from the
        // loaded farm by the message's packshed id.
        return farmService.getFarm(session, message.getFarmId(), system, identityToken)
                .chain(farm -> {
                    PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                    return packingSessionService.getSession(session, message.getPackingSessionId())
                            .chain(packingSession -> {
                                processBottom5Data(session, message, system, identityToken, farm, packingShed, packingSession);
                                return Uni.createFrom().voidItem();
                            });
                });
    }

    /**
     * Generates and publishes the bottom 5 stations by weighed EKW equivalent graph data.
     */
    private void processBottom5Data(Mutiny.Session session, UWEServerMessage message, ISystems<?, ?> system, UUID identityToken,
                                    Farm<?> farm, PackingShed<?> packingShed, PackingSession<?> packingSession) {
                                    
        // A "chartOptions" map from the message is updated in place and published with its
        // existing content; when it is absent, a new map is built and the message data does not
        // receive it.
        var chartOptions = (Map<String, Object>) message.getData().get("chartOptions");
        if (chartOptions == null) {
            chartOptions = new HashMap<>();
        }
        var chartDataOptions = (Map<String, Object>) chartOptions.get("data");
        if (chartDataOptions == null) {
            chartDataOptions = new HashMap<>();
            chartOptions.put("data", chartDataOptions);
        }
        List<Map<String, Object>> dataSets;
        List<String> labels;

        // Incoming datasets and labels are kept, and the entries added below go after them.
        if (chartDataOptions.containsKey("datasets")) {
            dataSets = (List<Map<String, Object>>) chartDataOptions.get("datasets");
        } else {
            dataSets = new ArrayList<>();
        }
        if (chartDataOptions.containsKey("labels")) {
            labels = (List<String>) chartDataOptions.get("labels");
        } else {
            labels = new ArrayList<>();
        }

        log.trace("🔍 Finding bottom 5 scale stations for session: {}", message.getPackingSessionId());
        // packingSessionId carries the station number as text so it can be parsed back below;
        // stations whose weighed EKW count is zero are not ranked.
        List<ResultsDTO> toSort = new ArrayList<>();
        for (Station<?> station : packingSession.getStations()) {
            var resultsDTO = TypeMappings.INSTANCE.toResultsDTO(station);
            resultsDTO.setPackingSessionId("" + station.getStationNumber());
            if (resultsDTO.getWeighedEkwCount().doubleValue() != 0)
                toSort.add(resultsDTO);
        }
        // Only an ascending sort is applied here, so the lowest values come first: 4, 2, 6, 9, 3,
        // 8, 1 sorts to 1, 2, 3, 4, 6, 8, 9 and, with topRestriction 5, the chart keeps 1, 2, 3,
        // 4, 6. The sort is stable, so ties keep session order.
        toSort.sort(Comparator.comparing(ResultsDTO::getWeighedEkwEquivalent));
        List<ResultsDTO> sorted5 = new ArrayList<>();
        // limit is tested before the decrement: a value of 5 adds items while it reads 5 down to
        // 1; 0 adds none, and a negative start never reaches 0, so every ranked station is kept.
        long limit = topRestriction;
        for (ResultsDTO result : toSort) {
            if (limit-- == 0)
                break;
            sorted5.add(result);
        }

        List<Station<?>> allStations = new ArrayList<>();
        for (ResultsDTO resultsDTO : sorted5) {
            // Station lookups follow the ranked order so labels and all datasets stay aligned by
            // index.
            allStations.add(packingSession.getStation(Integer.parseInt(resultsDTO.getPackingSessionId())));
        }
        log.trace("✅ Found {} bottom scale stations for graph", allStations.size());

        labels.addAll(getLabels(allStations));
        chartDataOptions.put("labels", labels);

        // Every dataset is built from the shed's default config in a fixed order: packed, packed
        // bonus, waste, target, then average waste only if the bonus structure turns that line on.
        DashboardConfig config = packingShed.getDefaultConfig();
        log.debug("📊 Building datasets for bottom scale stations graph");
        dataSets.add(getPackedDataset(config, allStations));
        dataSets.add(getPackedBonusDataset(config, allStations));
        dataSets.add(getWasteDataset(packingSession, config, allStations));
        dataSets.add(getTargetDataset(config, allStations));
        PackingSessionBonusStructureDTO bonusStructure = packingSession.getBonusStructure();
        if (bonusStructure.isShowWasteAverageLine()) {
            dataSets.add(getAverageWasteDataset(config, allStations, bonusStructure));
        }
        chartDataOptions.put("datasets", dataSets);

        // Any "options" entry that came in is replaced by this map: stacked axes, hidden legend,
        // free aspect ratio, responsive sizing.
        var options = new HashMap<String, Object>();
        var scalesOptions = new HashMap<String, Object>();
        var scalesXOptions = new HashMap<String, Object>();
        var scalesYOptions = new HashMap<String, Object>();
        scalesXOptions.put("stacked",true);
        scalesYOptions.put("stacked",true);
        chartOptions.put("options", options);
        options.put("scales", scalesOptions);
        scalesOptions.put("x", scalesXOptions);
        scalesOptions.put("y", scalesYOptions);
        var plugins = new HashMap<String, Object>();
        var legendPlugins = new HashMap<String, Object>();
        legendPlugins.put("display",false);
        options.put("plugins", plugins);
        plugins.put("legend", legendPlugins);
        options.put("maintainAspectRatio",false);
        options.put("responsive",true);

        log.trace("📤 Publishing scale EKW graph bottom 5 data to web client");
        // Fire an update on the data screen
        UWEServerMessage uweServerMessage = new UWEServerMessage();
        // The reply is seeded from the incoming message under SET_IF_ABSENT, marked successful and
        // tagged "scaleStationEkwGraphBottom5", with the chart map under "data".
        UweServerMessagePropagation.populate(message, uweServerMessage, PropagationPolicy.SET_IF_ABSENT);
        uweServerMessage.setSuccess(true);
        uweServerMessage.getData().put("listener-name","scaleStationEkwGraphBottom5");
        uweServerMessage.getData().put("data",chartOptions);
        dataToWebClientPublisher.publish(uweServerMessage);
        log.trace("✅ Successfully published scale EKW graph bottom 5 data");
    }
}
