/*
 * Builds a per-station EKW bar-and-line chart for one packing session and publishes it to web
 * clients in answer to an event-bus request. The handler opens a reactive transaction and resolves
 * the enterprise, the grader system and its token. It then loads the farm, the packing shed and
 * the packing session, one after the other. processChartData picks a dashboard configuration from
 * the requesting monitor page or from the shed default, keeps only the configured station range,
 * and fills the labels and every dataset so that index i of each list describes the same station.
 * The finished options map is published through the injected publisher, and the request gets a
 * success or failure reply.
 */
package za.co.seltavia.assist.session.server.queues.graphs.datasets;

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

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.assist.session.server.implementations.DefaultSessionsListener;
import za.co.pelbeto.client.dashboards.DashboardConfig;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Monitor;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.MessageFormats;
import za.co.pelbeto.constants.actions.PropagationPolicy;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.actions.UweServerMessagePropagation;
import za.co.pelbeto.server.services.TimeMappings;
import za.co.pelbeto.web.dto.session.PackingSessionBonusStructureDTO;

/**
 * Event-bus listener that inherits its session-handling base and time mappings. It shares no
 * mutable state between requests apart from the injected publisher.
 */
@Log4j2
public class BarcodeStationPerHourEkwGraphToWebListener
        extends DefaultSessionsListener
        implements TimeMappings
{


    /**
     * Publisher named DataToWebClient that carries the finished chart message to the web side;
     * processChartData is its only user here.
     */
    @Inject
    @Named("DataToWebClient")
    private VertxEventPublisher<UWEServerMessage> dataToWebClientPublisher;


    /**
     * Entry point bound to the named event address. It replies "success" only after the whole
     * transactional chain completes, and replies with code 500 plus the error text on any failure
     * in that chain.
     */
    @VertxEventDefinition("SendBarcodeStationPerHourEkwGraphOptionsToWebListener")
    public Uni<Void> handleSendBarcodeStationPerHourEkwGraphOptionsToWeb(Message<UWEServerMessage> message)
    {
        log.trace("🔔 Send barcode station per hour EKW graph options to web event received");

        // The session factory is fetched from the Guice context on every call rather than held in
        // a field.
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        // Every lookup and read below runs inside this one transaction and shares its session.
        return sessionFactory.withTransaction((session) -> {
                    UWEServerMessage serverMessage = message.body();

                    return processGraphData(session, serverMessage);
                })
                .onItem()
                .invoke(() -> {
                    log.trace("✅ Successfully processed send barcode station per hour EKW graph options to web event");
                    // The reply goes out after processChartData has already called publish, so a
                    // caller waiting on the reply knows the chart was handed to the publisher.
                    message.reply("success");
                })
                .onFailure()
                .invoke(err -> {
                    log.error("❌ Failed to process send barcode station per hour EKW graph options to web event", err);
                    // invoke only observes the failure, so the returned Uni still fails after the
                    // 500 reply is sent.
                    message.fail(500, "SendBarcodeStationPerHourEkwGraphOptionsToWebListener - " + err.getMessage());
                });
    }

    /**
     * Resolves the context that the farm lookup needs, in strict order: the enterprise named by
     * the application, then the GraderSystem system, then its identity token. Each step needs the
     * enterprise, so they are chained rather than run in parallel.
     */
    private Uni<Void> processGraphData(Mutiny.Session session, UWEServerMessage message)
    {
        log.trace("🔄 Processing graph data for session: {}", session.hashCode());

        IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);

        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> {
                    return IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                            .chain(system -> {
                                return IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                        .chain(token -> {
                                            return processGraphDataInternal(session, message, system, token);
                                        });
                            });
                })
                .onFailure()
                .invoke(err -> {
                    // This only logs; the failure still propagates to the handler, which sends the
                    // 500 reply.
                    log.error("❌ Error processing graph data: {}", err.getMessage(), err);
                });
    }

    /**
     * Pulls chartOptions, data, datasets and labels out of the request and creates any that are
     * missing, so the rest of the code can always append to them. A caller can therefore send
     * pre-filled labels or datasets, and the new entries are added after them. The casts are
     * unchecked, so a value of the wrong shape fails later with a ClassCastException, which ends
     * in the 500 reply.
     */
    private Uni<Void> processGraphDataInternal(Mutiny.Session session,
                                               UWEServerMessage message,
                                               ISystems<?, ?> system,
                                               UUID identityToken)
    {
        Map<String, Object> tempChartOptions = (Map<String, Object>) message.getData()
                .get("chartOptions");
        final Map<String, Object> chartOptions;
        if (tempChartOptions == null)
        {
            chartOptions = new HashMap<>();
        }
        else
        {
            chartOptions = tempChartOptions;
        }

        Map<String, Object> tempChartDataOptions = (Map<String, Object>) chartOptions.get("data");
        final Map<String, Object> chartDataOptions;
        if (tempChartDataOptions == null)
        {
            chartDataOptions = new HashMap<>();
            // A newly made data map is attached to chartOptions at once; a new datasets or labels
            // list is attached later in processChartData.
            chartOptions.put("data", chartDataOptions);
        }
        else
        {
            chartDataOptions = tempChartDataOptions;
        }

        final List<Map<String, Object>> dataSets;
        if (chartDataOptions.containsKey("datasets"))
        {
            dataSets = (List<Map<String, Object>>) chartDataOptions.get("datasets");
        }
        else
        {
            dataSets = new ArrayList<>();
        }

        final List<String> labels;
        if (chartDataOptions.containsKey("labels"))
        {
            labels = (List<String>) chartDataOptions.get("labels");
        }
        else
        {
            labels = new ArrayList<>();
        }

        // The packing shed comes from the loaded farm by id, while the packing session is loaded
        // separately by its own id in the same transaction.
        return farmService.getFarm(session, message.getFarmId(), system, identityToken)
                .chain(farm -> {
                    PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());

                    return packingSessionService.getSession(session, message.getPackingSessionId())
                            .chain(packingSession -> {
                                return processChartData(message, chartOptions, chartDataOptions, dataSets, labels,
                                                        farm, packingShed, packingSession);
                            });
                });
    }

    /**
     * Assembles the chart in place inside chartOptions and publishes it. The stations are filtered
     * and sorted once, and then every dataset builder walks that same list, which keeps the
     * columns of all datasets aligned with the labels.
     */
    private Uni<Void> processChartData(UWEServerMessage message,
                                       Map<String, Object> chartOptions,
                                       Map<String, Object> chartDataOptions,
                                       List<Map<String, Object>> dataSets,
                                       List<String> labels,
                                       Farm<?> farm,
                                       PackingShed<?> packingShed,
                                       PackingSession<?> packingSession) {
        log.trace("🔄 Processing chart data for session: {}", packingSession.getId());

        // Every dataset below is built from this list after it has been filtered and sorted in
        // place.
        List<Station<?>> allStations = packingSession.getStationsEnabled();

        // Prefer dashboard config from the requested monitor/slide if this chart is
        // on a monitor page. Fall back to the packing shed default otherwise.
        DashboardConfig config = null;
        // A path such as "/monitor/2/1" splits into "", "monitor", "2", "1", which selects monitor
        // 2 and slide 1. The path "/monitor" alone gives monitor 0 and slide 0.
        if (message.getData().containsKey("url")) {
            Map<String, Object> url = (Map<String, Object>) message.getData().get("url");
            Object pathname = url.get("pathname");
            if (pathname != null) {
                String path = pathname.toString();
                if (path.startsWith("/monitor")) {
                    try {
                        String[] parts = path.split("/");
                        int monitorNumber = 0;
                        int slideNumber = 0;

                        if (parts.length >= 3)
                            monitorNumber = Integer.parseInt(parts[2]);
                        if (parts.length >= 4 && parts[3] != null && !parts[3].isEmpty()) {
                            try {
                                slideNumber = Integer.parseInt(parts[3]);
                            } catch (NumberFormatException ignored) {
                                // fallback to 0 (first slide) if not parseable
                                slideNumber = 0;
                            }
                        }

                        Monitor monitor = packingShed.getMonitor(monitorNumber);
                        if (monitor != null) {
                            // Out-of-range slides are clamped rather than rejected: with 3 slides,
                            // slide 7 becomes index 2 and slide -1 becomes index 0.
                            List<DashboardConfig> slideshow = new ArrayList<>(monitor.getSlideshow());
                            if (!slideshow.isEmpty()) {
                                if (slideNumber < 0)
                                    slideNumber = 0;
                                if (slideNumber >= slideshow.size())
                                    slideNumber = slideshow.size() - 1;
                                config = slideshow.get(slideNumber);
                            }
                        }
                    } catch (Exception ex) {
                        log.warn("Failed to parse monitor/slide from path: {}", path, ex);
                    }
                }
            }
        }

        // Also reached when the monitor is absent, has an empty slideshow, or the path is not a
        // monitor page.
        if (config == null)
            config = packingShed.getDefaultConfig();

        DashboardConfig finalConfig = config;
        // Keeps stations whose number lies within start..end inclusive; with start 5 and end 10,
        // stations 5 to 10 remain.
        allStations.removeIf(station ->
                station.getStationNumber()
                        < finalConfig.getStartStation() ||
                station.getStationNumber()
                        >
                        finalConfig.getEndStation()
        );

        // Ascending station order fixes the column order shared by the labels and every dataset.
        allStations.sort(Comparator.comparing(Station::getStationNumber));
        labels.addAll(getLabels(allStations));
        chartDataOptions.put("labels", labels);

        // Add datasets (bonus, rates, waste, target, moving-target, averages).
        dataSets.add(getBonusDataset(config, allStations));
        dataSets.add(getPositiveRateDataset(config, packingSession, allStations));
        dataSets.add(getNegativeRateDataset(config, packingSession, allStations));
        // A null showWaste counts as true, so waste is shown unless the config turns it off
        // explicitly.
        if(finalConfig.getShowWaste()==null || finalConfig.getShowWaste())
            dataSets.add(getWasteDataset(packingSession, config, allStations));
        dataSets.add(getTargetDataset(config, allStations));
        dataSets.add(getMovingTargetLineDataSet(config, packingSession, allStations));

        // The bonus structure decides whether the two optional average lines are added.
        PackingSessionBonusStructureDTO bonusStructure = packingSession.getBonusStructure();

        // The average-waste line needs both waste shown and the bonus-structure flag set.
        if ((finalConfig.getShowWaste()==null ||finalConfig.getShowWaste()) &&  bonusStructure.isShowWasteAverageLine()) {
            dataSets.add(getAverageWasteDataset(config, allStations, bonusStructure));
        }
        if (bonusStructure.isShowAverageEkw()) {
            dataSets.add(getAverageEkwDataset(config, allStations, bonusStructure));
        }

        // Attach finalized data set list back to chartDataOptions (important when initially created)
        chartDataOptions.put("datasets", dataSets);

        // Scale options
        Map<String, Object> options = new HashMap<>();
        // Only the x axis is stacked, so bars for the same station are stacked within one column.
        Map<String, Object> scalesOptions = new HashMap<>();
        Map<String, Object> scalesXOptions = new HashMap<>();
        Map<String, Object> scalesYOptions = new HashMap<>();
        scalesXOptions.put("stacked", true);
        scalesXOptions.put("type", "category");
        chartOptions.put("options", options);
        options.put("scales", scalesOptions);
        scalesOptions.put("x", scalesXOptions);
        scalesOptions.put("y", scalesYOptions);

        // Plugin options
        Map<String, Object> plugins = new HashMap<>();
        Map<String, Object> legendPlugins = new HashMap<>();
        // The legend entry is always sent, so when the legend is off this false hides it.
        legendPlugins.put("display", false);
        options.put("plugins", plugins);
        plugins.put("legend", legendPlugins);
        if (config.isShowLegend()) {
            legendPlugins.put("display", true);
        }
        Map<String, Object> titlePlugins = new HashMap<>();
        if (config.isShowTitle()) {
            titlePlugins.put("display", true);
            titlePlugins.put("text", config.getDashboardName());
            // The font size is sent as the string "28", not as a number.
            titlePlugins.put("font", Map.of("size", "28"));
            plugins.put("title", titlePlugins);
        }

        Map<String, Object> tooltips = new HashMap<>();
        plugins.put("tooltip", tooltips);
        // Tooltip settings: index mode and intersect true.
        tooltips.put("mode",
                     "index");
        tooltips.put("intersect", true);
        options.put("maintainAspectRatio", false);
        options.put("responsive", true);

        UWEServerMessage uweServerMessage = new UWEServerMessage();
        // The reply message copies the request's propagation fields with the SET_IF_ABSENT policy
        // before the chart data is added.
        UweServerMessagePropagation.populate(message, uweServerMessage, PropagationPolicy.SET_IF_ABSENT);

        uweServerMessage.setSuccess(true);
        uweServerMessage.getData()
                .put("chartOptions", chartOptions);
        uweServerMessage.getData()
                .put("listener-name", "barcodeStationPerHourEkwGraph");
        // "chartOptions" and "data" point to the same map object, so the chart is reachable under
        // both keys.
        uweServerMessage.getData()
                .put("data", chartOptions);

        log.trace("📤 Publishing chart data to web client");
        dataToWebClientPublisher.publish(uweServerMessage);

        log.trace("✅ Successfully processed chart data");
        // Completes right after the publish call; nothing here waits on delivery to the web
        // client.
        return Uni.createFrom()
                .voidItem();
    }

    /**
     * Draws a flat line at the negated mean waste over the stations that have waste. Example
     * without EKW mode: wastes 9, 0 and 4.5 give a total of 13.5 over 2 stations, which is 6.75,
     * truncated to 6.7 and plotted as -6.7.
     */
    protected Map<String, Object> getAverageWasteDataset(DashboardConfig dashboardConfig, List<Station<?>> filteredStations, PackingSessionBonusStructureDTO bonusStructure)
    {
        Map<String, Object> out = new TreeMap<>();
        out.put("type", "line");
        out.put("label", "Avg Waste");
        double stationWithWasteCount = 0;
        double wasteTotal = 0;
        for (Station<?> filteredStation : filteredStations)
        {

            if (bonusStructure.isWasteAsEKW())
            {
                // In EKW mode each station's waste weight is divided by 4.5 before summing, as
                // the waste bars are.
                wasteTotal +=  filteredStation.getTotalWasteWeight() / 4.5;
            }
            else
            {
                wasteTotal +=  filteredStation.getTotalWasteWeight();
            }
            // The count uses the raw waste weight, so zero-waste stations add nothing and are not
            // counted.
            if (filteredStation.getTotalWasteWeight() > 0)
            {
                stationWithWasteCount++;
            }
        }
        // With no waste anywhere the total is 0, and a divisor of 1 makes the average 0 instead of
        // 0/0.
        if (stationWithWasteCount == 0)
        {
          stationWithWasteCount = 1;
        }

        Double average = wasteTotal / stationWithWasteCount;


        // BigDecimal.valueOf(double) throws NumberFormatException on NaN or infinity. That would
        // fail the whole reply.
        BigDecimal bigDecimal = BigDecimal.valueOf(average);
        // RoundingMode.DOWN truncates toward zero to one decimal place rather than rounding.
        bigDecimal = bigDecimal.setScale(1, RoundingMode.DOWN);
        average = bigDecimal.doubleValue();
        if (average > 0)
        {
            // Negated so the line sits below zero next to the negative waste bars.
            average = average * -1;
        }

        List<Double> data = new ArrayList<>();
        for (Station<?> station : filteredStations)
        {
            // The same value is repeated for every station, which makes the line flat across the
            // chart.
            data.add(average);
        }
        out.put("data", data);
        out.put("backgroundColor", dashboardConfig.getWasteBorderColour());
        out.put("borderColor", dashboardConfig.getWasteBorderColour());
        out.put("borderWidth", 1);
        out.put("pointStyle", false);
        out.put("color", dashboardConfig.getWasteBorderColour());
        return out;
    }

    /**
     * Draws a flat line at the mean scanned EKW over the stations with scanned weight above zero.
     * Example: two weighed stations with 10.37 and 20 EKW give 30.37 / 2 = 15.185, truncated to
     * 15.1.
     */
    protected Map<String, Object> getAverageEkwDataset(DashboardConfig dashboardConfig, List<Station<?>> filteredStations, PackingSessionBonusStructureDTO bonusStructure)
    {
        Map<String, Object> out = new TreeMap<>();
        out.put("type", "line");
        out.put("label", "Avg EKW");
        double stationWithWeightCount = 0;
        double ekwTotal = 0d;
        for (Station<?> filteredStation : filteredStations)
        {
            // A station counts only if it has scanned weight; its EKW count is added only in that
            // case.
            if (filteredStation.getTotalScannedWeight() > 0)
            {
                stationWithWeightCount++;
                ekwTotal +=  filteredStation.getScannedEkwCount();
            }
        }
        if (stationWithWeightCount == 0)
        {
            stationWithWeightCount = 1;
        }
        Double average = ekwTotal / stationWithWeightCount;
        BigDecimal bigDecimal = BigDecimal.valueOf(average);
        bigDecimal = bigDecimal.setScale(1, RoundingMode.DOWN);
        average = bigDecimal.doubleValue();

        List<Double> data = new ArrayList<>();
        for (Station<?> station : filteredStations)
        {
            data.add(average);
        }
        out.put("data", data);
        // Uses the moving-target under-border colour for the fill, the border and the text.
        out.put("backgroundColor", dashboardConfig.getMovingTargetUnderColourBorder());
        out.put("borderColor", dashboardConfig.getMovingTargetUnderColourBorder());
        out.put("borderWidth", 1);
        out.put("pointStyle", false);
        out.put("color", dashboardConfig.getMovingTargetUnderColourBorder());
        return out;
    }
    /**
     * Bonus bars show the scanned EKW count only for stations whose barcode bonus EKW is positive;
     * all others get 0, so those stations' counts appear in the rate datasets instead.
     */
    protected Map<String, Object> getBonusDataset(DashboardConfig dashboardConfig, List<Station<?>> filteredStations)
    {
        Map<String, Object> out = new TreeMap<>();
        out.put("type", "bar");
        out.put("label", "Bonus");

        List<Double> data = new ArrayList<>();
        for (Station<?> station : filteredStations)
        {
            if (station.getBarcodeBonusEKW() > 0)
            {
                data.add(station.getScannedEkwCount());
            }
            else
            {
                data.add(0d);
            }
        }
        out.put("backgroundColor", dashboardConfig.getBonusColour());
        out.put("borderColor", dashboardConfig.getBonusBorderColour());
        out.put("borderWidth", 1);
        out.put("color", dashboardConfig.getBonusTextColour());
        out.put("data", data);
        return out;
    }


    /**
     * For non-bonus stations, shows the scanned EKW count when it meets the capped moving target,
     * otherwise 0. Example: target 100 and ratio 0.8 give a moving target of 80, so a scan of 90
     * goes here; a ratio of 1.2 gives 120, which is capped to 100.
     */
    protected Map<String, Object> getPositiveRateDataset(DashboardConfig dashboardConfig, PackingSession<?> packingSession, List<Station<?>> filteredStations)
    {
        Map<String, Object> out = new TreeMap<>();
        out.put("type", "bar");
        out.put("label", "+Rate");
        List<Double> data = new ArrayList<>();
        for (Station<?> station : filteredStations)
        {
            // Bonus stations are already drawn in the Bonus dataset, so they get 0 here to avoid
            // stacking the same value twice.
            if (station.getBarcodeBonusEKW() > 0)
            {
                data.add(0d);
                continue;
            }
            double targetRatio = station.getStationMovingTargetRatio(packingSession);
            // BigDecimal.valueOf multiplies the decimal forms of the two doubles, and the product
            // is turned back into a double.
            double newTargetEKW = BigDecimal.valueOf(station.getStationTargetWeightEkw(packingSession))
                    .multiply(BigDecimal.valueOf(targetRatio))
                    .doubleValue();
            if (newTargetEKW > station.getStationTargetWeightEkw(packingSession))
            {
                newTargetEKW = station.getStationTargetWeightEkw(packingSession);
            }

            // A scan equal to the moving target lands in +Rate, because only a target strictly
            // above the scan sends it to -Rate.
            if (newTargetEKW > station.getScannedEkwCount())
            {
                data.add(0d);
            }
            else
            {
                data.add(station.getScannedEkwCount());
            }
        }
        out.put("backgroundColor", dashboardConfig.getMovingTargetUnderPositiveRateColour());
        out.put("borderColor", dashboardConfig.getMovingTargetUnderPositiveRateColourBorder());
        out.put("borderWidth", 1);
        out.put("color", dashboardConfig.getPackedTextColour());
        out.put("data", data);
        return out;
    }

    /**
     * Mirror of getPositiveRateDataset: it shows the scanned EKW count only when the capped moving
     * target is above it. Together with the Bonus and +Rate datasets, each station's count appears
     * in exactly one of the three.
     */
    protected Map<String, Object> getNegativeRateDataset(DashboardConfig dashboardConfig, PackingSession<?> packingSession, List<Station<?>> filteredStations)
    {
        Map<String, Object> out = new TreeMap<>();
        out.put("type", "bar");
        out.put("label", "-Rate");
        List<Double> data = new ArrayList<>();
        for (Station<?> station : filteredStations)
        {
            if (station.getBarcodeBonusEKW() > 0)
            {
                data.add(0d);
                continue;
            }
            double targetRatio = station.getStationMovingTargetRatio(packingSession);
            double newTargetEKW = BigDecimal.valueOf(station.getStationTargetWeightEkw(packingSession))
                    .multiply(BigDecimal.valueOf(targetRatio))
                    .doubleValue();
            if (newTargetEKW > station.getStationTargetWeightEkw(packingSession))
            {
                newTargetEKW = station.getStationTargetWeightEkw(packingSession);
            }

            if (newTargetEKW > station.getScannedEkwCount())
            {
                data.add(station.getScannedEkwCount());
            }
            else
            {
                data.add(0d);
            }
        }
        out.put("borderWidth", 1);
        out.put("color", dashboardConfig.getPackedTextColour());
        out.put("backgroundColor", dashboardConfig.getMovingTargetUnderColour());
        out.put("borderColor", dashboardConfig.getMovingTargetUnderColourBorder());
        out.put("data", data);
        return out;
    }

    /**
     * Waste bars are plotted as negative values. In EKW mode each value is divided by 4.5, and the
     * label changes to "Waste EKW". Example: a waste of 9 becomes -9, or -2.0 in EKW mode.
     */
    protected Map<String, Object> getWasteDataset(PackingSession<?> packingSession, DashboardConfig dashboardConfig, List<Station<?>> filteredStations)
    {
        Map<String, Object> out = new TreeMap<>();
        PackingSessionBonusStructureDTO bonusStructure = packingSession.getBonusStructure();
        out.put("type", "bar");
        if (bonusStructure.isWasteAsEKW())
        {
            out.put("label", "Waste EKW");
        }
        else
        {
            out.put("label", "Waste");
        }
        List<Double> data = new ArrayList<>();
        for (Station<?> station : filteredStations)
        {
            double totalWasteWeight = station.getTotalWasteWeight();
            // Only positive weights are negated; zero stays 0.
            if (totalWasteWeight > 0)
            {
                totalWasteWeight = totalWasteWeight * -1;
            }
            if (bonusStructure.isWasteAsEKW())
            {
                data.add(totalWasteWeight / 4.5d);
            }
            else
            {
                data.add(totalWasteWeight);
            }
        }
        out.put("data", data);
        out.put("backgroundColor", dashboardConfig.getWasteColour());
        out.put("borderColor", dashboardConfig.getWasteBorderColour());
        out.put("borderWidth", 1);
        out.put("color", dashboardConfig.getWasteTextColour());
        return out;
    }

    /**
     * Plots each station's own target EKW as given, with no moving ratio or cap applied.
     */
    protected Map<String, Object> getTargetDataset(DashboardConfig dashboardConfig,
                                                   List<Station<?>> filteredStations)
    {
        Map<String, Object> out = new TreeMap<>();
        out.put("type", "line");
        out.put("label", "Target");

        List<Double> data = new ArrayList<>();
        for (Station<?> station : filteredStations)
        {
            data.add(station.getTargetEkw());
        }

        out.put("data", data);
        out.put("backgroundColor", dashboardConfig.getTargetLineColour());
        out.put("borderColor", dashboardConfig.getTargetLineBorderColour());
        // Line width 3, thicker than the bar and average datasets, which use 1.
        out.put("borderWidth", 3);
        out.put("color", dashboardConfig.getTargetLineColour());
        return out;
    }

    /**
     * Same capped moving-target calculation as the rate datasets, but applied to every station,
     * bonus stations included. Example: target 100 and ratio 0.8 plot 80, while ratio 1.5 plots
     * 100.
     */
    protected Map<String, Object> getMovingTargetLineDataSet(DashboardConfig dashboardConfig,
                                                             PackingSession<?> packingSession,
                                                             List<Station<?>> filteredStations)
    {
        Map<String, Object> out = new TreeMap<>();
        out.put("type", "line");
        out.put("label", "Per Hour Rate");

        List<Double> data = new ArrayList<>();
        for (Station<?> station : filteredStations)
        {
            double targetRatio = station.getStationMovingTargetRatio(packingSession);
            double newTargetEKW = BigDecimal.valueOf(station.getStationTargetWeightEkw(packingSession))
                    .multiply(BigDecimal.valueOf(targetRatio))
                    .doubleValue();

            if (newTargetEKW > station.getStationTargetWeightEkw(packingSession))
            {
                newTargetEKW = station.getStationTargetWeightEkw(packingSession);
            }
            data.add(newTargetEKW);
        }
        out.put("data", data);
        out.put("backgroundColor", dashboardConfig.getMovingTargetLineColour());
        out.put("borderColor", dashboardConfig.getMovingTargetLineColour());
        out.put("borderWidth", 3);
        out.put("color", dashboardConfig.getMovingTargetLineColour());
        return out;
    }

    /**
     * One label per station, in list order, formatted with the shared station-number format, so
     * the labels line up with the dataset values.
     */
    protected List<String> getLabels(List<Station<?>> filteredStations)
    {
        List<String> labels = new ArrayList<>();
        for (Station<?> station : filteredStations)
        {
            labels.add(MessageFormats.stationNumberFormat.format(station.getStationNumber()));
        }
        return labels;
    }

}
