/*
 * Handles an event-bus request for a per-station EKW chart and publishes the finished chart
 * configuration to the web client. Inside one reactive transaction it resolves the enterprise, the
 * "GraderSystem" system and its token, then the farm, packing shed and packing session, one step
 * after another. It then chooses a dashboard config: a monitor slideshow slide when the request
 * URL starts with "/monitor", otherwise the shed default. It keeps the enabled stations in that
 * config's range, sorts them, and builds labels, bar and line datasets and display options into a
 * nested map under data.labels, data.datasets and options. The helper builders each return one
 * value per station in the same order, so index i of every data array refers to the same station.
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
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
 * The listener has one event handler, and every dataset builder below is protected. Each builder
 * takes the already filtered and sorted station list and returns a TreeMap describing one dataset.
 */
public class ScaleStationPerHourEkwGraphToWebListener extends DefaultSessionsListener
        implements TimeMappings {

    private static final Logger log = LogManager.getLogger(ScaleStationPerHourEkwGraphToWebListener.class);

    /**
     * Injected by the name "DataToWebClient"; processChartData publishes exactly one chart message
     * through it for each request that gets that far.
     */
    @Inject
    @Named("DataToWebClient")
    private VertxEventPublisher<UWEServerMessage> dataToWebClientPublisher;

    /**
     * The returned Uni completes when the transaction does. Both invoke callbacks only observe, so
     * a failure still reaches the returned Uni after message.fail has been sent.
     */
    @VertxEventDefinition("SendScaleStationPerHourEkwGraphOptionsToWebListener")
    public Uni<Void> handleSendScaleStationPerHourEkwGraphOptionsToWebListener(Message<UWEServerMessage> message) {
        UWEServerMessage serverMessage = message.body();
        log.trace("🔔 Scale station per-hour EKW graph options event received for session: {}", serverMessage.getPackingSessionId());

        // The session factory is looked up from the Guice context on every event; withTransaction
        // commits when the inner Uni completes and rolls back if it fails.
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        return sessionFactory.withTransaction(session -> processGraphData(session, serverMessage))
                .onItem()
                .invoke(() -> {
                    log.trace("✅ Successfully processed scale station per-hour EKW graph options event");
                    // The reply is sent only after the whole chain has finished, and by then the
                    // chart has already been published.
                    message.reply("success");
                })
                .onFailure()
                .invoke(err -> {
                    log.error("❌ Failed to process scale station per-hour EKW graph options event", err);
                    // The failure text starts with the listener's event name, so the sender can
                    // tell which listener failed.
                    message.fail(500, "SendScaleStationPerHourEkwGraphOptionsToWebListener - " + err.getMessage());
                });
    }

    /**
     * Runs three lookups strictly in sequence: enterprise by application name, then the system,
     * then its token. Each one needs the enterprise from the step before, and a failure at any
     * step skips the rest and goes to the handler's onFailure.
     */
    private Uni<Void> processGraphData(Mutiny.Session session, UWEServerMessage message) {
        // This logs the identity hash of the reactive session, not the packing session id.
        log.debug("🔄 Processing graph data for session: {}", session.hashCode());

        IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);

        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                        .onItem()
                        .invoke(system -> log.debug("🔑 Retrieved system reference for GraderSystemName"))
                        .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .onItem()
                                .invoke(token -> log.debug("🔑 Retrieved system token for GraderSystemName"))
                                .chain(token -> processGraphDataInternal(session, message, system, token))));
    }

    /**
     * Reads any chart structure the caller sent under "chartOptions" and creates whatever levels
     * are missing. Maps and lists found in the message are changed in place here, not copied. The
     * unchecked casts throw ClassCastException later if the message holds other types at these
     * keys.
     */
    private Uni<Void> processGraphDataInternal(Mutiny.Session session, UWEServerMessage message, ISystems<?, ?> system, UUID identityToken) {
        log.trace("🔄 Processing scale station per-hour EKW graph data for session ID: {}", message.getPackingSessionId());

        // Get or create chart options
        Map<String, Object> tempChartOptions = (Map<String, Object>) message.getData().get("chartOptions");
        Map<String, Object> chartOptions;
        // A freshly created map is not written back into the message data; it reaches the output
        // only because it is passed on and finally put into the outgoing message.
        if (tempChartOptions == null) {
            log.trace("📊 No chart options found, creating new chart options");
            chartOptions = new HashMap<>();
        } else {
            chartOptions = tempChartOptions;
        }

        // Get or create chart data options
        Map<String, Object> tempChartDataOptions = (Map<String, Object>) chartOptions.get("data");
        Map<String, Object> chartDataOptions;
        if (tempChartDataOptions == null) {
            log.trace("📊 No chart data options found, creating new chart data options");
            chartDataOptions = new HashMap<>();
            // Attaching the new map here means chartOptions.data exists from this point on, so
            // later puts of labels and datasets land in the published structure.
            chartOptions.put("data", chartDataOptions);
        } else {
            chartDataOptions = tempChartDataOptions;
        }

        // Get or create datasets
        List<Map<String, Object>> dataSets;
        // An existing datasets list is reused, so datasets built here are appended after any the
        // caller sent. A new list is stored into the map only at the end of processChartData.
        if (chartDataOptions.containsKey("datasets")) {
            dataSets = (List<Map<String, Object>>) chartDataOptions.get("datasets");
            log.trace("📊 Found existing datasets: {}", dataSets.size());
        } else {
            log.trace("📊 No datasets found, creating new datasets list");
            dataSets = new ArrayList<>();
        }

        // Get or create labels
        List<String> labels;
        // Labels follow the same rule: station labels are appended after existing ones, and a new
        // list is put into the map by processChartData.
        if (chartDataOptions.containsKey("labels")) {
            labels = (List<String>) chartDataOptions.get("labels");
            log.trace("📊 Found existing labels: {}", labels.size());
        } else {
            log.trace("📊 No labels found, creating new labels list");
            labels = new ArrayList<>();
        }

        // Get farm and packing shed
        return farmService.getFarm(session, message.getFarmId(), system, identityToken)
                .chain(farm -> {
                    // The shed is looked up by the message's packshed id; it later supplies the
                    // monitor slideshow and the default dashboard config.
                    PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                    log.trace("🏢 Retrieved packing shed: {}", packingShed.getName());

                    // Get packing session
                    return packingSessionService.getSession(session, message.getPackingSessionId())
                            .chain(packingSession -> processChartData(message, chartOptions, chartDataOptions, dataSets, labels, farm, packingShed, packingSession));
                });
    }

    /**
     * Entirely synchronous: it builds and publishes the chart, then returns an already completed
     * Uni.
     */
    private Uni<Void> processChartData(UWEServerMessage message, Map<String, Object> chartOptions,
                                      Map<String, Object> chartDataOptions, List<Map<String, Object>> dataSets,
                                      List<String> labels, Farm<?> farm, PackingShed<?> packingShed,
                                      PackingSession<?> packingSession) {

        log.trace("📊 Processing scale station per-hour EKW chart data for session: {}", packingSession.getName());

        // Get enabled stations
        List<Station<?>> allStations = packingSession.getStationsEnabled();
        log.trace("🔢 Found {} enabled stations for processing", allStations.size());

        // Get dashboard configuration
        DashboardConfig config = null;
        // isMonitor drives the monitor styling later and stays true even when no slideshow config
        // is found for the monitor.
        boolean isMonitor = false;
        String forMonitor = "";

        // Check if this is a monitor call via the URL data structure
        if (message.getData().containsKey("url")) {
            Map<String, Object> url = (Map<String, Object>) message.getData().get("url");
            Object pathname = url.get("pathname");
            if (pathname != null) {
                String path = pathname.toString();
                // Monitor routing: /monitor/{monitorNumber}/{slideNumber}
                if (path.startsWith("/monitor")) {
                    isMonitor = true;
                    log.debug("🖥️ Request is for monitor display with new routing");
                    
                    // Parse monitor number and slide number from path
                    try {
                        // Example: "/monitor/2/1" splits into ["", "monitor", "2", "1"], so
                        // parts[2] is the monitor and parts[3] the slide. Plain "/monitor" gives
                        // two parts and leaves monitor 0 and slide 0.
                        String[] parts = path.split("/");
                        int monitorNumber = 0;
                        int slideNumber = 0;
                        
                        if (parts.length >= 3) {
                            // A non-numeric monitor segment throws NumberFormatException, which
                            // the outer catch logs. config then stays null and the shed default is
                            // used, but the monitor styling still applies.
                            monitorNumber = Integer.parseInt(parts[2]);
                        }
                        if (parts.length >= 4 && parts[3] != null && !parts[3].isEmpty()) {
                            try {
                                // A bad slide segment falls back to 0 here without abandoning the
                                // monitor lookup, unlike a bad monitor segment.
                                slideNumber = Integer.parseInt(parts[3]);
                            } catch (NumberFormatException nfe) {
                                slideNumber = 0; // fallback
                            }
                        }
                        
                        // A missing monitor, or one with an empty slideshow, leaves config null so
                        // the shed default is used below.
                        Monitor monitor = packingShed.getMonitor(monitorNumber);
                        if (monitor != null) {
                            // Copying into an ArrayList allows positional get whatever Collection
                            // type getSlideshow returns.
                            List<DashboardConfig> slideshow = new ArrayList<>(monitor.getSlideshow());
                            if (!slideshow.isEmpty()) {
                                // Clamp slide index within bounds
                                if (slideNumber < 0) slideNumber = 0;
                                if (slideNumber >= slideshow.size()) slideNumber = slideshow.size() - 1;
                                config = slideshow.get(slideNumber);
                                forMonitor = String.valueOf(monitorNumber);
                                log.debug("🖥️ Using monitor {} slideshow config at position {}", monitorNumber, slideNumber);
                            }
                        }
                    } catch (Exception ex) {
                        // Any exception in the monitor lookup is only logged; handling goes on
                        // with the default config.
                        log.warn("Failed to parse monitor/slide from path: {}", path, ex);
                    }
                }
            }
        }

        // Every path where no slide was chosen ends here, so config is set before the filtering
        // below.
        if (config == null) {
            config = packingShed.getDefaultConfig();
            log.trace("📋 Using packing shed default dashboard config");
        }

        // Filter stations by config range
        final DashboardConfig finalConfig = config;
        int beforeFilterCount = allStations.size();
        // Both ends of the range are kept: with start 5 and end 10, stations 5 through 10 remain.
        // A config range matching no station gives empty labels and empty data arrays.
        allStations.removeIf(station ->
                station.getStationNumber() < finalConfig.getStartStation() ||
                        station.getStationNumber() > finalConfig.getEndStation());

        log.debug("🔢 Filtered stations from {} to {} based on config range {}-{}",
                beforeFilterCount, allStations.size(), finalConfig.getStartStation(), finalConfig.getEndStation());

        // Sort stations for a stable chart
        allStations.sort(Comparator.comparing(Station::getStationNumber));

        // Add all labels
        List<String> stationLabels = getLabels(allStations);
        // The list was sorted by station number just before, and every dataset iterates the same
        // list, so labels and data stay aligned by index.
        labels.addAll(stationLabels);
        // Putting labels here matters when the list was newly created, since it was not attached
        // to the map earlier.
        chartDataOptions.put("labels", labels);
        log.trace("🏷️ Added {} station labels to chart", stationLabels.size());

        // Add datasets
        log.trace("📊 Building chart datasets");
        // Datasets are added in this order: Bonus, +Rate, -Rate, then Waste if shown, Target, Per
        // Hour Rate, and last the optional average lines.
        dataSets.add(getBonusDataset(config, allStations));
        dataSets.add(getPositiveRateDataset(config, packingSession, allStations));
        dataSets.add(getNegativeRateDataset(config, packingSession, allStations));

        // Only add waste dataset if waste display is enabled
        if (finalConfig.getShowWaste() == null || finalConfig.getShowWaste()) {
            // A null showWaste counts as enabled, so only an explicit false hides the waste bars.
            log.trace("📊 Adding waste dataset (waste display enabled)");
            dataSets.add(getWasteDataset(packingSession, config, allStations));
        }

        dataSets.add(getTargetDataset(config, allStations));
        // The Per Hour Rate line uses the same capped moving target that the +Rate and -Rate split
        // is measured against.
        dataSets.add(getMovingTargetLineDataSet(config, packingSession, allStations));

        // Optionally add average datasets based on bonus structure flags
        PackingSessionBonusStructureDTO bonusStructure = packingSession.getBonusStructure();

        // Add average waste dataset only if both waste display AND average waste line are enabled
        if ((finalConfig.getShowWaste() == null || finalConfig.getShowWaste()) && bonusStructure.isShowWasteAverageLine()) {
            // The average waste line needs both the waste bars to be shown and the bonus structure
            // flag, so it never appears without its bars.
            log.trace("📊 Adding average waste dataset (waste average line enabled)");
            dataSets.add(getAverageWasteDataset(config, allStations, bonusStructure));
        }
        // The average EKW line depends only on the bonus structure flag, not on any dashboard
        // config setting.
        if (bonusStructure.isShowAverageEkw()) {
            log.trace("📊 Adding average EKW dataset (EKW average line enabled)");
            dataSets.add(getAverageEkwDataset(config, allStations, bonusStructure));
        }

        // This stores a newly created list and does nothing new for a reused one, which is already
        // in the map.
        chartDataOptions.put("datasets", dataSets);
        log.trace("📊 Added {} total datasets to chart", dataSets.size());

        // Configure chart options
        log.trace("⚙️ Configuring chart display options");
        // A fresh options map replaces any "options" the caller sent in chartOptions.
        Map<String, Object> options = new HashMap<>();
        Map<String, Object> scalesOptions = new HashMap<>();
        Map<String, Object> scalesXOptions = new HashMap<>();
        Map<String, Object> scalesYOptions = new HashMap<>();

        // X-axis → category
        scalesXOptions.put("stacked", true); // stacked bars
        // X is a category axis, so each label string is one station slot.
        scalesXOptions.put("type", "category");

        // Monitor styling puts the station labels on top in bold 28-size font. It applies whenever
        // the path starts with "/monitor", even if the default config was used.
        if (isMonitor) {
            log.debug("⚙️ Applying monitor-specific display settings");
            // Monitor-specific tweaks
            scalesXOptions.put("position", "top"); // station names on top
            // Larger, bold x tick labels for readability on monitors
            scalesXOptions.put("ticks", Map.of("font", Map.of("size", 28, "weight", "bold")));
        }

        // Nested maps are attached before and after being filled; this works because the maps hold
        // references to them, not snapshots.
        chartOptions.put("options", options);
        options.put("scales", scalesOptions);
        scalesOptions.put("x", scalesXOptions);
        scalesOptions.put("y", scalesYOptions);

        Map<String, Object> plugins = new HashMap<>();
        Map<String, Object> legendPlugins = new HashMap<>();
        // The legend entry is always sent, so with the legend not enabled this false value hides it.
        legendPlugins.put("display", false);
        options.put("plugins", plugins);
        plugins.put("legend", legendPlugins);

        // The legend is shown only when the chosen config enables it, which overwrites the false
        // set above.
        if (config.isShowLegend()) {
            log.trace("⚙️ Enabling chart legend display");
            legendPlugins.put("display", true);
        }

        Map<String, Object> titlePlugins = new HashMap<>();
        // The title plugin entry is added only when enabled; otherwise there is no "title" key
        // under plugins at all.
        if (config.isShowTitle()) {
            log.trace("⚙️ Enabling chart title: {}", config.getDashboardName());
            titlePlugins.put("display", true);
            titlePlugins.put("text", config.getDashboardName());
            titlePlugins.put("font", Map.of("size", "28"));
            plugins.put("title", titlePlugins);
        }

        // Add grouped (index) tooltip mode so all datasets for a station show together
        Map<String, Object> tooltips = new HashMap<>();
        plugins.put("tooltip", tooltips);
        tooltips.put("mode", "index"); // show all datasets for the hovered station
        tooltips.put("intersect", true); // require pointer intersection

        // With the aspect ratio not kept, the chart takes the size of its container.
        options.put("maintainAspectRatio", false);
        options.put("responsive", true);

        // Create message for web client
        log.trace("📤 Preparing message for web client");
        // The outgoing message is a new object, filled from the incoming one through
        // UweServerMessagePropagation under the SET_IF_ABSENT policy before the chart payload is
        // added.
        UWEServerMessage scaleMessage = new UWEServerMessage();
        UweServerMessagePropagation.populate(message, scaleMessage, PropagationPolicy.SET_IF_ABSENT);
        scaleMessage.setSuccess(true);
        // "listener-name" tags the payload, and "data" carries the whole chartOptions map
        // including both data and options.
        scaleMessage.getData().put("listener-name", "scaleStationPerHourEkwGraph");
        scaleMessage.getData().put("data", chartOptions);

        // Publish to web client
        log.trace("📤 Publishing scale station per-hour EKW chart data to web client");
        // Publishing happens inside the transaction callback, before the handler sends its
        // "success" reply.
        dataToWebClientPublisher.publish(scaleMessage);

        log.trace("✅ Successfully processed scale station per-hour EKW chart data");
        return Uni.createFrom().voidItem();
    }

    // --- Helper methods ---
    protected Map<String, Object> getAverageWasteDataset(DashboardConfig dashboardConfig,
                                                         List<Station<?>> filteredStations,
                                                         PackingSessionBonusStructureDTO bonusStructure) {
        // A TreeMap keeps each dataset's keys in sorted order; every builder below uses one.
        Map<String, Object> out = new TreeMap<>();
        out.put("type", "line");
        out.put("label", "Avg Waste");
        // Only stations with waste above zero are counted, but all stations add to the total, so
        // zero-waste stations do not dilute the average.
        double stationWithWasteCount = 0.0;
        double wasteTotal = 0.0;
        for (Station<?> filteredStation : filteredStations) {
            // Use the appropriate waste calculation based on bonus structure
            if (bonusStructure.isWasteAsEKW()) {
                // In EKW mode, waste is divided by 4.5, as the waste bars are.
                wasteTotal += filteredStation.getTotalWasteWeight() / 4.5;
            } else {
                // Worked example, weight mode: wastes 9, 0 and 4.5 give a total of 13.5 over 2
                // stations, so 6.75. Truncated that is 6.7, and the line value is -6.7. In EKW
                // mode the same stations give (2 + 0 + 1) / 2 = 1.5, so -1.5.
                wasteTotal += filteredStation.getTotalWasteWeight(); // weight-based
            }
            if (filteredStation.getTotalWasteWeight() > 0.0) stationWithWasteCount++;
        }
        // Replacing a zero count with 1 avoids dividing by zero; the average is then just the
        // total, normally 0.0.
        if (stationWithWasteCount == 0) stationWithWasteCount = 1;
        Double average = wasteTotal / stationWithWasteCount;
        // Round down to 1 decimal place
        BigDecimal bigDecimal = BigDecimal.valueOf(average);
        // RoundingMode.DOWN truncates toward zero, so 6.79 becomes 6.7, not 6.8.
        bigDecimal = bigDecimal.setScale(1, RoundingMode.DOWN);
        average = bigDecimal.doubleValue();
        if (average > 0) {
            // Negating puts the line on the same side as the waste bars, which getWasteDataset
            // also makes negative.
            average *= -1.0;
        }
        List<Double> data = new ArrayList<>();
        // The same value is repeated once per station, which draws a flat horizontal line across
        // the chart.
        for (Station<?> station : filteredStations) data.add(average);
        out.put("data", data);
        out.put("backgroundColor", dashboardConfig.getWasteBorderColour());
        out.put("borderColor", dashboardConfig.getWasteBorderColour());
        out.put("borderWidth", 1);
        out.put("pointStyle", false);
        out.put("color", dashboardConfig.getWasteBorderColour());
        return out;
    }

    protected Map<String, Object> getAverageEkwDataset(DashboardConfig dashboardConfig,
                                                       List<Station<?>> filteredStations,
                                                       PackingSessionBonusStructureDTO bonusStructure) {
        Map<String, Object> out = new TreeMap<>();
        out.put("type", "line");
        out.put("label", "Avg EKW");
        double stationWithWeightCount = 0.0;
        double ekwTotal = 0.0;
        // Only stations with weighed weight above zero add to both the total and the count.
        // Example: EKW 10 and 12.35 plus one station with no weight give 22.35 / 2 = 11.175,
        // truncated to 11.1.
        for (Station<?> filteredStation : filteredStations) {
            // For EKW average line, we use the weighted EKW count for stations that have packed something
            if (filteredStation.getTotalWeighedWeight() > 0.0) {
                ekwTotal += filteredStation.getWeighedEkwCount();
                stationWithWeightCount++;
            }
        }
        // With no weighed station the divisor becomes 1 and the line sits at the total, which is
        // 0.0.
        if (stationWithWeightCount == 0) stationWithWeightCount = 1;
        Double average = ekwTotal / stationWithWeightCount;
        // Round down to 1 decimal place
        BigDecimal bigDecimal = BigDecimal.valueOf(average);
        bigDecimal = bigDecimal.setScale(1, RoundingMode.DOWN);
        average = bigDecimal.doubleValue();
        // Unlike the waste average this value is not negated, so the line sits among the positive
        // bars.
        List<Double> data = new ArrayList<>();
        for (Station<?> station : filteredStations) data.add(average);
        out.put("data", data);
        out.put("backgroundColor", dashboardConfig.getMovingTargetUnderColourBorder());
        out.put("borderColor", dashboardConfig.getMovingTargetUnderColourBorder());
        out.put("borderWidth", 1);
        out.put("pointStyle", false);
        out.put("color", dashboardConfig.getMovingTargetUnderColourBorder());
        return out;
    }

    /**
     * Bonus, +Rate and -Rate split each station's weighed EKW count between them. A station with a
     * scale bonus above zero shows it here and gets 0 in both rate datasets.
     */
    protected Map<String, Object> getBonusDataset(DashboardConfig dashboardConfig, List<Station<?>> filteredStations) {
        Map<String, Object> out = new TreeMap<>();
        out.put("type", "bar");
        out.put("label", "Bonus");
        List<Double> data = new ArrayList<>();
        for (Station<?> station : filteredStations) {
            // The null argument is passed the same way in all three bar builders, so they agree on
            // which stations count as bonus stations.
            if (station.getScaleBonusEKW(null) > 0.0) {
                data.add(station.getWeighedEkwCount());
            } else {
                data.add(0.0);
            }
        }
        out.put("backgroundColor", dashboardConfig.getBonusColour());
        out.put("borderColor", dashboardConfig.getBonusBorderColour());
        out.put("borderWidth", 1);
        out.put("color", dashboardConfig.getBonusTextColour());
        out.put("data", data);
        return out;
    }

    protected Map<String, Object> getPositiveRateDataset(DashboardConfig dashboardConfig, PackingSession<?> packingSession,
                                                         List<Station<?>> filteredStations) {
        Map<String, Object> out = new TreeMap<>();
        out.put("type", "bar");
        out.put("label", "+Rate");
        List<Double> data = new ArrayList<>();
        for (Station<?> station : filteredStations) {
            if (station.getScaleBonusEKW(null) > 0.0) {
                data.add(0.0);
                continue;
            }
            // Moving target = target EKW × ratio, capped at the target EKW. Example: target 40 and
            // ratio 0.5 give 20, so weighed EKW 25 goes to +Rate. Ratio 1.3 gives 52, capped to
            // 40, so the same 25 goes to -Rate.
            double targetRatio = station.getStationMovingTargetRatio(packingSession);
            // BigDecimal.valueOf multiplies the decimal forms of the two doubles, then converts
            // the product back to double.
            double newTargetEKW = BigDecimal.valueOf(station.getStationTargetWeightEkw(packingSession))
                    .multiply(BigDecimal.valueOf(targetRatio))
                    .doubleValue();
            if (newTargetEKW > station.getStationTargetWeightEkw(packingSession))
                newTargetEKW = station.getStationTargetWeightEkw(packingSession);
            // A weighed EKW equal to the moving target counts as positive, so every non-bonus
            // station has its value in exactly one of +Rate and -Rate.
            if (newTargetEKW > station.getWeighedEkwCount()) {
                data.add(0.0);
            } else {
                data.add(station.getWeighedEkwCount());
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
     * Mirrors getPositiveRateDataset with the same capped moving target: the weighed EKW goes here
     * only when it is strictly below that target.
     */
    protected Map<String, Object> getNegativeRateDataset(DashboardConfig dashboardConfig, PackingSession<?> packingSession,
                                                         List<Station<?>> filteredStations) {
        Map<String, Object> out = new TreeMap<>();
        out.put("type", "bar");
        out.put("label", "-Rate");
        List<Double> data = new ArrayList<>();
        for (Station<?> station : filteredStations) {
            if (station.getScaleBonusEKW(null) > 0.0) {
                data.add(0.0);
                continue;
            }
            double targetRatio = station.getStationMovingTargetRatio(packingSession);
            double newTargetEKW = BigDecimal.valueOf(station.getStationTargetWeightEkw(packingSession))
                    .multiply(BigDecimal.valueOf(targetRatio))
                    .doubleValue();
            if (newTargetEKW > station.getStationTargetWeightEkw(packingSession))
                newTargetEKW = station.getStationTargetWeightEkw(packingSession);
            if (newTargetEKW > station.getWeighedEkwCount()) {
                data.add(station.getWeighedEkwCount());
            } else {
                data.add(0.0);
            }
        }
        // Key insertion order makes no difference here because the TreeMap sorts the keys anyway.
        out.put("borderWidth", 1);
        out.put("color", dashboardConfig.getPackedTextColour());
        out.put("backgroundColor", dashboardConfig.getMovingTargetUnderColour());
        out.put("borderColor", dashboardConfig.getMovingTargetUnderColourBorder());
        out.put("data", data);
        return out;
    }

    protected Map<String, Object> getWasteDataset(PackingSession<?> packingSession, DashboardConfig dashboardConfig,
                                                  List<Station<?>> filteredStations) {
        Map<String, Object> out = new TreeMap<>();
        // Get the bonus structure settings
        PackingSessionBonusStructureDTO bonusStructure = packingSession.getBonusStructure();
        out.put("type", "bar");
        if (bonusStructure.isWasteAsEKW()) {
            out.put("label", "Waste EKW");
        } else {
            out.put("label", "Waste");
        }
        List<Double> data = new ArrayList<>();
        for (Station<?> station : filteredStations) {
            double totalWasteWeight = station.getTotalWasteWeight();
            // Positive waste is negated so the bars hang below the axis; zero stays 0.0.
            if (totalWasteWeight > 0.0) {
                totalWasteWeight = totalWasteWeight * -1;
            }
            if (bonusStructure.isWasteAsEKW()) {
                // Apply waste-as-EKW logic based on bonus structure settings
                double avgWeight = 4.5;
                // Example: 9 kg of waste becomes -9, then -2.0 in EKW mode. getAverageWasteDataset
                // divides by the same 4.5, so its line matches these bars.
                data.add(totalWasteWeight / avgWeight);
            } else {
                // Keep as weight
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
     * The target line uses each station's getTargetEkw, not the session-based target weight EKW
     * used by the moving target, and it is drawn with a thicker border of 3.
     */
    protected Map<String, Object> getTargetDataset(DashboardConfig dashboardConfig, List<Station<?>> filteredStations) {
        Map<String, Object> out = new TreeMap<>();
        out.put("type", "line");
        out.put("label", "Target");
        List<Double> data = new ArrayList<>();
        for (Station<?> station : filteredStations) {
            data.add(station.getTargetEkw());
        }
        out.put("data", data);
        out.put("backgroundColor", dashboardConfig.getTargetLineColour());
        out.put("borderColor", dashboardConfig.getTargetLineBorderColour());
        out.put("borderWidth", 3);
        out.put("color", dashboardConfig.getTargetLineColour());
        return out;
    }

    /**
     * Applies the same capped product as the rate datasets to every station, bonus stations
     * included. Example: target 40 and ratio 0.75 plot 30, while ratio 1.2 plots 40.
     */
    protected Map<String, Object> getMovingTargetLineDataSet(DashboardConfig dashboardConfig, PackingSession<?> packingSession,
                                                             List<Station<?>> filteredStations) {
        Map<String, Object> out = new TreeMap<>();
        out.put("type", "line");
        out.put("label", "Per Hour Rate");
        List<Double> data = new ArrayList<>();
        for (Station<?> station : filteredStations) {
            // This must stay identical to the calculation in getPositiveRateDataset and
            // getNegativeRateDataset, or the rate bars will disagree with this line.
            double targetRatio = station.getStationMovingTargetRatio(packingSession);
            double newTargetEKW = BigDecimal.valueOf(station.getStationTargetWeightEkw(packingSession))
                    .multiply(BigDecimal.valueOf(targetRatio))
                    .doubleValue();
            if (newTargetEKW > station.getStationTargetWeightEkw(packingSession))
                newTargetEKW = station.getStationTargetWeightEkw(packingSession);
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
     * Each station number is formatted with MessageFormats.stationNumberFormat in list order, one
     * label per data entry; an empty station list gives an empty label list.
     */
    protected List<String> getLabels(List<Station<?>> filteredStations) {
        List<String> labels = new ArrayList<>();
        for (Station<?> station : filteredStations) {
            labels.add(MessageFormats.stationNumberFormat.format(station.getStationNumber()));
        }
        return labels;
    }
}
