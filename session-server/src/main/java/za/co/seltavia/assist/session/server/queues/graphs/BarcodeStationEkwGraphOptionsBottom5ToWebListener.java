/*
 * Answers the SendBarcodeEkwGraphOptionsBottom5ToWebListener event by building a stacked chart
 * configuration for the five barcode stations with the lowest scanned EKW equivalent in a packing
 * session. Inside one transaction it resolves the enterprise, the GraderSystem system and token,
 * the farm, its packing shed and the packing session. It then fills the chart map from the
 * message's chartOptions entry with labels, datasets and fixed display options, and publishes it
 * on DataToWebClient. The sender is replied "success" after the chain completes, or failed with
 * code 500.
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

import lombok.extern.log4j.Log4j2;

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

/**
 * Generates bottom 5 barcode station EKW graphs / options to the Web client
 */
@Log4j2
public class BarcodeStationEkwGraphOptionsBottom5ToWebListener extends BarcodeStationEkwGraphOptionsToWebListener implements TimeMappings
{
    @Inject
    @Named("DataToWebClient")
    private VertxEventPublisher<UWEServerMessage> dataToWebClientPublisher;

    @VertxEventDefinition("SendBarcodeEkwGraphOptionsBottom5ToWebListener")
    public Uni<Void> handleSendBarcodeEkwGraphOptionsBottom5ToWeb(Message<UWEServerMessage> message) {
        log.trace("🔔 Send barcode EKW graph bottom 5 options to web event received");

        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        // All lookups share this transaction's session; the reply is sent only once
        // processGraphData's Uni completes, which is after the chart has been published.
        return sessionFactory.withTransaction( session ->
        {
            UWEServerMessage serverMessage = message.body();
            return processGraphData(session, serverMessage);
        })
        .onItem()
        .invoke(() -> {
            log.info("✅ Successfully processed barcode EKW graph bottom 5 options");
            message.reply("success");
        })
        .onFailure()
        .invoke(err -> {
            log.error("❌ Failed to process barcode EKW graph bottom 5 options", err);
            message.fail(500, "SendBarcodeEkwGraphOptionsBottom5ToWebListener - " + err.getMessage());
        });
    }

    /**
     * Resolves the enterprise by the configured application name, then the "GraderSystem" system
     * and its identity token, each step chained on the previous one.
     */
    private Uni<Void> processGraphData(Mutiny.Session session, UWEServerMessage message) {
        log.trace("🔄 Processing graph data for session: {}", session.hashCode());

        IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise ->
                        IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                                .chain(system ->
                                        IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                                .chain(token ->
                                                        processGraphDataInternal(session, message, system, token)
                                                )
                                )
                );
    }

    private Uni<Void> processGraphDataInternal(Mutiny.Session session, UWEServerMessage message,
                                               ISystems<?,?> system, UUID identityToken) {
        log.trace("📊 Processing barcode EKW graph bottom 5 options data for session: {}", message.getPackingSessionId());
        
        return farmService.getFarm(session, message.getFarmId(), system, identityToken)
                .chain(farm ->
                {
                    // The packing shed is taken from the loaded farm by the message's packshed id;
                    // its default dashboard config is later passed to every dataset builder.
                    PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                    return packingSessionService.getSession(session, message.getPackingSessionId())
                            .chain(packingSession ->
                            {
                                // Chart building is synchronous, so it has finished before the
                                // void item is emitted, and an exception thrown in it fails this
                                // Uni.
                                processBottom5Data(session, message, system, identityToken, farm, packingShed, packingSession);
                                return Uni.createFrom().voidItem();
                            });
                })
                .onFailure()
                .invoke(err -> log.error("❌ Failed to process barcode EKW graph bottom 5 options data", err));
    }

    /**
     * Reuses whatever chart map, data map, labels and datasets the message already carries,
     * creating any that are missing, and appends to them; only the options entry is overwritten.
     */
    private void processBottom5Data(Mutiny.Session session, UWEServerMessage message, ISystems<?, ?> system, UUID identityToken, Farm<?> farm, PackingShed<?> packingShed, PackingSession<?> packingSession)
    {
        Map<String, Object> chartOptions = (Map<String, Object>) message.getData().get("chartOptions");
        if (chartOptions == null) {
            chartOptions = new HashMap<>();
        }
        // A newly created data map is stored back into the chart map so that later puts of labels
        // and datasets land in the published structure.
        Map<String, Object> chartDataOptions = (Map<String, Object>) chartOptions.get("data");
        if (chartDataOptions == null)
        {
            chartDataOptions = new HashMap<>();
            chartOptions.put("data", chartDataOptions);
        }
        List<Map<String, Object>> dataSets = null;
        List<String> labels = null;
        if (chartDataOptions.containsKey("datasets"))
        {
            dataSets = (List<Map<String, Object>>) chartDataOptions.get("datasets");
        } else
        {
            dataSets = new ArrayList<>();
        }
        if (chartDataOptions.containsKey("labels"))
        {
            labels = (List<String>) chartDataOptions.get("labels");
        } else
        {
            labels = new ArrayList<>();
        }
        //now gather and add the stations to the data
        log.trace("🔍 Finding bottom 5 barcode stations for session: {}", message.getPackingSessionId());
        
        // Every station is mapped to a results record, and stations with a zero scanned EKW count
        // are dropped, so idle stations never appear among the bottom five.
        List<ResultsDTO> toSort = new ArrayList<>();
        for (var station : packingSession.getStations())
        {
            var resultsDTO = TypeMappings.INSTANCE.toResultsDTO(station);
            // The station number is kept in the packingSessionId field as text, e.g. station 12
            // becomes "12", so it survives sorting and can be parsed back to look the station up.
            resultsDTO.setPackingSessionId(station.getStationNumber() + "");
            if (resultsDTO.getScannedEkwCount() != 0)
            {
                toSort.add(resultsDTO);
            }
        }
        // Ascending order by scanned EKW equivalent puts the weakest stations first, which is what
        // makes this a bottom list.
        toSort.sort(Comparator.comparing(ResultsDTO::getScannedEkwEquivalent));
        List<ResultsDTO> sorted5 = new ArrayList<>();
        long limit = 5;
        for (var result : toSort)
        {
            // Post-decrement compares before decrementing: with limit 5 the first five results are
            // added and the sixth pass sees 0 and stops; with only 3 results all 3 are kept.
            if (limit-- == 0)
            {
                break;
            }
            sorted5.add(result);
        }

        List<Station<?>> allStations = new ArrayList<>();
        for (var stationResults : sorted5)
        {
            // Parses the stored station number back and fetches that station from the packing
            // session, keeping the ascending EKW order for labels and datasets.
            allStations.add(packingSession.getStation(Integer.parseInt(stationResults.getPackingSessionId())));

        }
        
        log.trace("✅ Found {} bottom barcode stations for graph", allStations.size());
        
        // Labels are appended after any labels already present in the incoming chart data, then
        // the list is put back in case it was newly created.
        labels.addAll(getLabels(allStations));
        chartDataOptions.put("labels", labels);

        DashboardConfig config = packingShed.getDefaultConfig();

        log.trace("📊 Building datasets for bottom barcode stations graph");

        // Datasets are appended in a fixed order of packed, packed bonus, waste and target, all
        // built from the same ordered station list as the labels.
        dataSets.add(getPackedDataset(config, allStations));
        dataSets.add(getPackedBonusDataset(config, allStations));
        dataSets.add(getWasteDataset(packingSession, config, allStations));
        dataSets.add(getTargetDataset(config, allStations));

        PackingSessionBonusStructureDTO bonusStructure = packingSession.getBonusStructure();
        // The average waste dataset is added only when the session's bonus structure enables the
        // waste average line.
        if (bonusStructure.isShowWasteAverageLine()) {
            dataSets.add(getAverageWasteDataset(config, allStations, bonusStructure));
        }
        chartDataOptions.put("datasets", dataSets);

        // A fresh options map replaces any options the message carried: both x and y scales are
        // stacked, the legend is hidden, and the chart is responsive without a fixed aspect ratio.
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

        UWEServerMessage uweServerMessage = new UWEServerMessage();
        // The outgoing message is a new one, filled from the incoming message under SET_IF_ABSENT
        // and then marked successful.
        UweServerMessagePropagation.populate(message, uweServerMessage, PropagationPolicy.SET_IF_ABSENT);
        
        log.trace("📤 Publishing barcode EKW graph bottom 5 data to web client");
        
        uweServerMessage.setSuccess(true);
        // The listener-name tag barcodeStationEkwGraphBottom5 travels alongside the chart map
        // under data and identifies which graph the payload belongs to.
        uweServerMessage.getData().put("listener-name", "barcodeStationEkwGraphBottom5");
        uweServerMessage.getData().put("data", chartOptions);

        dataToWebClientPublisher.publish(uweServerMessage);
        
        log.trace("✅ Successfully published barcode EKW graph bottom 5 data");
    }
}
