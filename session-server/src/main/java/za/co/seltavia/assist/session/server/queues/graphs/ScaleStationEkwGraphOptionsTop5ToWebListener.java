/*
 * Answers a scale-station EKW top-five graph event by loading the farm, packing shed and packing
 * session in one reactive transaction. It ranks the session's stations by weighed EKW equivalent
 * and publishes a chart configuration to the web client. The handler opens the transaction, and
 * processGraphData resolves the enterprise, the GraderSystem system and its token.
 * processGraphDataInternal then loads the farm and session, and processTop5Data builds and
 * publishes the chart synchronously. Labels and datasets come from helpers of the parent listener,
 * and the sender gets a reply or a 500 failure once the chain ends.
 */
package za.co.seltavia.assist.session.server.queues.graphs;

import com.google.common.collect.Lists;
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

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.assist.session.server.TypeMappings;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.PropagationPolicy;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.actions.UweServerMessagePropagation;
import za.co.pelbeto.server.services.TimeMappings;
import za.co.pelbeto.web.dto.session.PackingSessionBonusStructureDTO;
import za.co.pelbeto.web.dto.session.ResultsDTO;

@Log4j2
public class ScaleStationEkwGraphOptionsTop5ToWebListener extends ScaleStationEkwGraphOptionsToWebListener implements TimeMappings
{

    /**
     * Largest number of stations charted: the cut loop below adds exactly this many when enough
     * stations qualify, and a value of zero charts none.
     */
    int topRestriction = 5;

    /**
     * Publisher bound to the name DataToWebClient; processTop5Data sends the finished chart
     * message through it.
     */
    @Inject
    @Named("DataToWebClient")
    private VertxEventPublisher<UWEServerMessage> dataToWebClientPublisher;

    @VertxEventDefinition("SendScaleEkwGraphOptionsTop5ToWebListener")
    public Uni<Void> handleSendScaleEkwGraphOptionsTop5ToWeb(Message<UWEServerMessage> message) {
        log.trace("\ud83d\udd14 Send scale EKW graph top 5 options to web event received");
        var sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        
        // The Uni from withTransaction completes only after the inner chain ends, so the reply and
        // failure handlers below see the outcome of the whole load-and-publish work.
        return sessionFactory.withTransaction(session -> {
            var serverMessage = message.body();
            return processGraphData(session, serverMessage);
        })
        .onItem().invoke(() -> {
            log.info("\u2705 Successfully processed scale EKW graph top 5 options");
            message.reply("success");
        })
        .onFailure().invoke(err -> {
            log.error("\u274c Failed to process scale EKW graph top 5 options", err);
            // Any failure in the chain reaches here, including exceptions thrown while building
            // the chart inside a chain mapper, and it is returned as code 500 with the listener
            // name prefixed to the error text.
            message.fail(500, "SendScaleEkwGraphOptionsTop5ToWebListener - " + err.getMessage());
        });
    }

    private Uni<Void> processGraphData(Mutiny.Session session, UWEServerMessage message) {
        log.trace("\ud83d\udd04 Processing graph data for session: {}", session.hashCode());
        IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);
        
        // Each lookup needs the one before it: the enterprise by application name, then the system
        // and the token, both named GraderSystem for that enterprise; the token becomes the
        // identity for the farm lookup.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .chain(token -> processGraphDataInternal(session, message, system, token))));
    }

    private Uni<Void> processGraphDataInternal(Mutiny.Session session, UWEServerMessage message,
                                               ISystems<?, ?> system, UUID identityToken) {
        log.trace("\ud83d\udcca Processing scale EKW graph top 5 options data for session: {}", message.getPackingSessionId());
        
        return farmService.getFarm(session, message.getFarmId(), system, identityToken)
                .chain(farm -> {
                    // The packing shed is taken from the already loaded farm by the message's
                    // packshed id, with no separate query.
                    var packingShed = farm.getPackingShed(message.getPackshedId());
                    return packingSessionService.getSession(session, message.getPackingSessionId())
                            .chain(packingSession -> {
                                // processTop5Data runs synchronously and returns nothing, so the
                                // void item is emitted only after publish has been called.
                                processTop5Data(session, message, system, identityToken, farm, packingShed, packingSession);
                                return Uni.createFrom().voidItem();
                            });
                })
                .onFailure().invoke(err -> {
                    log.error("\u274c Failed to process scale EKW graph top 5 options data", err);
                });
    }

    private void processTop5Data(Mutiny.Session session, UWEServerMessage message, ISystems<?, ?> system, 
                                java.util.UUID identityToken, Farm<?> farm, 
                                za.co.pelbeto.client.packshed.PackingShed<?> packingShed, 
                                PackingSession<?> packingSession) {
        // Chart options already in the incoming message are reused and extended, so any labels and
        // datasets they hold stay ahead of the ones added here; missing maps start empty.
        var chartOptions = (Map<String, Object>) message.getData().get("chartOptions");
        if (chartOptions == null) {
            chartOptions = new HashMap<>();
        }
        
        var chartDataOptions = (Map<String, Object>) chartOptions.get("data");
        if (chartDataOptions == null) {
            chartDataOptions = new HashMap<>();
            // Stored back so the new data map is part of the chart options that get published.
            chartOptions.put("data", chartDataOptions);
        }
        
        List<Map<String, Object>> dataSets = null;
        List<String> labels = null;
        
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
        
        // Find top 5 stations
        log.trace("\ud83d\udd0d Finding top 5 scale stations for session: {}", message.getPackingSessionId());
        List<ResultsDTO> toSort = new ArrayList<>();
        for (Station<?> station : packingSession.getStations()) {
            // Stations with a zero weighed EKW count are left out, so fewer than five bars can be
            // drawn.
            if (station.getWeighedEkwCount() != 0) {
                ResultsDTO resultsDTO = TypeMappings.INSTANCE.toResultsDTO(station);
                // The station number is carried as text in the DTO's packing session id field, so
                // the station can be fetched again after sorting.
                resultsDTO.setPackingSessionId(station.getStationNumber() + "");
                toSort.add(resultsDTO);
            }
        }
        
        // Sorting ascending and then taking a reversed view gives descending order: values 10, 30,
        // 20 become 30, 20, 10. Because the sort is stable, equal values end up in reverse station
        // order.
        toSort.sort(Comparator.comparing(ResultsDTO::getWeighedEkwEquivalent));
        toSort = Lists.reverse(toSort);
        
        List<ResultsDTO> sorted5 = new ArrayList<>();
        long limit = topRestriction;
        for (ResultsDTO result : toSort) {
            // Post-decrement: with limit 5 the checks see 5, 4, 3, 2, 1 and add five results, and
            // the sixth check sees 0 and stops.
            if (limit-- == 0) {
                break;
            }
            sorted5.add(result);
        }
        
        List<Station<?>> allStations = new ArrayList<>();
        for (ResultsDTO stationResults : sorted5) {
            // The station number is parsed back and looked up in the session, which keeps the
            // ranked order for labels and datasets.
            allStations.add(packingSession.getStation(Integer.parseInt(stationResults.getPackingSessionId())));
        }
        
        log.trace("\u2705 Found {} top scale stations for graph", allStations.size());
        // New labels are appended after any labels that came with the message.
        labels.addAll(getLabels(allStations));
        chartDataOptions.put("labels", labels);
        
        var config = packingShed.getDefaultConfig();
        
        log.trace("\ud83d\udcca Building datasets for top scale stations graph");
        // Every dataset is built from the same ranked station list, so each lines up index by
        // index with the labels.
        dataSets.add(getPackedDataset(config, allStations));
        dataSets.add(getPackedBonusDataset(config, allStations));
        dataSets.add(getWasteDataset(packingSession, config, allStations));
        dataSets.add(getTargetDataset(config, allStations));
        PackingSessionBonusStructureDTO bonusStructure = packingSession.getBonusStructure();
        // The average waste line is added only when the session's bonus structure asks for it.
        if (bonusStructure.isShowWasteAverageLine()) {
            dataSets.add(getAverageWasteDataset(config, allStations, bonusStructure));
        }
        
        chartDataOptions.put("datasets", dataSets);
        
        // These options always replace any options on the incoming chart options. Both axes are
        // stacked so one station's datasets pile into a single bar, the legend is hidden, and the
        // chart resizes with its container.
        Map<String, Object> options = new HashMap<>();
        Map<String, Object> scalesOptions = new HashMap<>();
        Map<String, Object> scalesXOptions = new HashMap<>();
        Map<String, Object> scalesYOptions = new HashMap<>();
        scalesXOptions.put("stacked", true);
        scalesYOptions.put("stacked", true);
        
        chartOptions.put("options", options);
        options.put("scales", scalesOptions);
        scalesOptions.put("x", scalesXOptions);
        scalesOptions.put("y", scalesYOptions);
        Map<String, Object> plugins = new HashMap<>();
        Map<String, Object> legendPlugins = new HashMap<>();
        legendPlugins.put("display", false);
        options.put("plugins", plugins);
        plugins.put("legend", legendPlugins);
        options.put("maintainAspectRatio", false);
        options.put("responsive", true);
        
        log.trace("\ud83d\udce4 Publishing scale EKW graph top 5 data to web client");
        var uweServerMessage = new UWEServerMessage();
        UweServerMessagePropagation.populate(message, uweServerMessage, PropagationPolicy.SET_IF_ABSENT);
        uweServerMessage.setSuccess(true);
        uweServerMessage.getData().put("listener-name", "scaleStationEkwGraphTop5");
        
        // When the incoming message carried chart options, this is that same map, so the incoming
        // message's data is modified in place as well.
        uweServerMessage.getData().put("data", chartOptions);
        dataToWebClientPublisher.publish(uweServerMessage);
        log.trace("\u2705 Successfully published scale EKW graph top 5 data");
    }

}
