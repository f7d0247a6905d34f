/*
 * Builds the chart configuration for a per-station EKW bar chart of one packing session and
 * publishes it to web clients. An event-bus message starts a transaction that resolves the
 * enterprise, the grader system and its identity token, then loads the farm, packing shed and
 * packing session named in the message. The chart options carried in the message are extended with
 * station labels and datasets: packed, bonus, waste and target, plus optional average lines. Each
 * dataset is built from the same filtered, sorted station list, so their positions line up. A
 * dashboard config chosen from the request path supplies colours, station range, legend and title,
 * and the result is published before the incoming message is answered.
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
 * Listener for processing barcode EKW graph options data
 * Handles barcode-specific chart and graph configuration
 */
@Log4j2
public class BarcodeStationEkwGraphOptionsToWebListener extends DefaultSessionsListener implements TimeMappings {

    /**
     * Named publisher that receives the finished chart message at the end of processGraphOptions.
     */
    @Inject
    @Named("DataToWebClient")
    private VertxEventPublisher<UWEServerMessage> dataToWebClientPublisher;

    /**
     * Entry point for the event: runs the whole lookup and chart build inside one reactive
     * transaction, then answers the sender with "success" or a 500 failure carrying the error
     * text.
     */
    @VertxEventDefinition("SendBarcodeEkwGraphOptionsToWebListener")
    public Uni<Void> handleSendBarcodeEkwGraphOptionsToWeb(Message<UWEServerMessage> message) {
        log.trace("\ud83d\udd14 Send barcode EKW graph options to web event received");

        // The session factory is looked up from the Guice context on every event rather than
        // injected.
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        
        return sessionFactory.withTransaction(session -> {
                    UWEServerMessage serverMessage = message.body();
                    return processGraphData(session, serverMessage);
                })
                .onItem().invoke(x -> {
                    log.trace("\u2705 Successfully processed barcode EKW graph options");
                    // The reply is sent only after the chain completes, which includes the publish
                    // to web clients.
                    message.reply("success");
                })
                .onFailure().invoke(err -> {
                    log.error("\u274c Failed to process barcode EKW graph options", err);
                    // The failure handler only observes the error, so the returned Uni still fails
                    // after the sender is told.
                    message.fail(500, "SendBarcodeEkwGraphOptionsToWebListener - " + err.getMessage());
                });
    }

    /**
     * Resolves, in order, the enterprise for this application, the "GraderSystem" system and that
     * system's token. Each step needs the result of the one before, and all three feed
     * processGraphDataInternal.
     */
    private Uni<Void> processGraphData(Mutiny.Session session, UWEServerMessage message) {
        log.trace("\ud83d\udd04 Processing graph data for session: {}", session.hashCode());

        IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);

        return enterpriseService
                .getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise ->
                        IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                                .chain(system ->
                                        IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                                .chain(identityToken ->
                                                        processGraphDataInternal(session, message, system, identityToken)
                                                )
                                )
                )
                .onFailure().invoke(err ->
                        log.error("\u274c Error processing graph data: {}", err.getMessage(), err)
                );
    }

    private Uni<Void> processGraphDataInternal(Mutiny.Session session, UWEServerMessage message,
                                               ISystems<?, ?> system, UUID identityToken) {
        log.trace("\ud83d\udcca Processing barcode EKW graph options data for session: {}", message.getPackingSessionId());

        // farmService and packingSessionService are used as they stand here; the farm lookup needs
        // the system and token resolved in processGraphData.
        return farmService
                .getFarm(session, message.getFarmId(), system, identityToken)
                .chain(farm -> {
                    PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                    return packingSessionService.getSession(session, message.getPackingSessionId())
                            .chain(packingSession -> {
                                // Chart building and publishing run synchronously inside this
                                // step, so they share the open transaction and session.
                                processGraphOptions(session, message, farm, packingShed, packingSession);
                                return Uni.createFrom().voidItem();
                            });
                })
                .onFailure().invoke(err ->
                        log.error("\u274c Failed to process barcode EKW graph options data", err)
                );
    }

    private void processGraphOptions(Mutiny.Session session, UWEServerMessage message, Farm<?> farm,
                                     PackingShed<?> packingShed, PackingSession<?> packingSession) {
        log.trace("\ud83d\udcca Processing graph options for session: {}", packingSession.getId());

        // If the request carries no chart options, a fresh map is used, and it reaches the client
        // only through the publish at the end.
        Map<String, Object> chartOptions = (Map<String, Object>) message.getData().get("chartOptions");
        if (chartOptions == null) {
            chartOptions = new HashMap<>();
        }

        Map<String, Object> chartDataOptions = (Map<String, Object>) chartOptions.get("data");
        if (chartDataOptions == null) {
            chartDataOptions = new HashMap<>();
            // The data map is attached at once so that the labels and datasets put into it below
            // end up inside chartOptions.
            chartOptions.put("data", chartDataOptions);
        }

        List<Map<String, Object>> dataSets = null;
        List<String> labels = null;

        // Existing datasets are reused and appended to, so datasets already in the request stay
        // ahead of the ones added here.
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

        // The removeIf and sort below act directly on the list returned here.
        List<Station<?>> filteredStations = packingSession.getStationsEnabled();

        // Resolve dashboard config from the request url pathname
        DashboardConfig config = null;
        if (message.getData().containsKey("url")) {
            Map<String, Object> url = (Map<String, Object>) message.getData().get("url");
            Object pathname = url.get("pathname");
            if (pathname != null) {
                String path = pathname.toString();
                if (path.startsWith("/monitor")) {
                    // Parse monitor and optional slide number
                    try {
                        // For the path "/monitor/2/1", split gives ["", "monitor", "2", "1"], so
                        // monitor 2 and slide 1 are selected; "/monitor" alone leaves both at 0.
                        String[] parts = path.split("/");
                        int monitorNumber = 0;
                        int slideNumber = 0;
                        if (parts.length >= 3) {
                            // A non-numeric monitor part throws to the outer catch, which logs a
                            // warning and leaves config null so the default config is used.
                            monitorNumber = Integer.parseInt(parts[2]);
                        }
                        if (parts.length >= 4 && parts[3] != null && !parts[3].isEmpty()) {
                            try {
                                // A bad slide part only resets the slide to 0; it does not abandon
                                // the monitor.
                                slideNumber = Integer.parseInt(parts[3]);
                            } catch (NumberFormatException ignored) {
                                slideNumber = 0;
                            }
                        }
                        Monitor monitor = packingShed.getMonitor(monitorNumber);
                        if (monitor != null) {
                            List<DashboardConfig> slideshow = new ArrayList<>(monitor.getSlideshow());
                            if (!slideshow.isEmpty()) {
                                // The slide index is clamped into range: slide 5 on a three-slide
                                // monitor becomes index 2, and a negative value becomes 0.
                                if (slideNumber < 0) slideNumber = 0;
                                if (slideNumber >= slideshow.size()) slideNumber = slideshow.size() - 1;
                                config = slideshow.get(slideNumber);
                            }
                        }
                    } catch (Exception ex) {
                        log.warn("Failed to parse monitor/slide from path: {}", path, ex);
                    }
                }
            }
        }
        // Fallback to default config if monitor not resolved
        if (config == null) {
            // Also reached when the monitor is missing, its slideshow is empty, or the path failed
            // to parse.
            config = packingShed.getDefaultConfig();
        }

        // Apply start/end station filtering
        final DashboardConfig finalConfig = config;
        // Keeps only stations whose number lies within the config's start and end, both inclusive;
        // start 3 and end 10 keep stations 3 through 10.
        filteredStations.removeIf(station ->
                station.getStationNumber().intValue() < finalConfig.getStartStation().intValue()
                        || station.getStationNumber().intValue() > finalConfig.getEndStation().intValue());
        // Sorting ascending by station number makes label i and entry i of every dataset refer to
        // the same station, since each dataset walks this same list.
        filteredStations.sort(Comparator.comparing(Station::getStationNumber));

        labels.addAll(getLabels(filteredStations));
        chartDataOptions.put("labels", labels);

        // Datasets are added in a fixed order: packed, bonus, waste, target, then the optional
        // average waste and average EKW lines.
        dataSets.add(getPackedDataset(config, filteredStations));
        dataSets.add(getPackedBonusDataset(config, filteredStations));
        // A null showWaste counts as showing waste; only an explicit false hides it.
        if (finalConfig.getShowWaste() == null || finalConfig.getShowWaste())
            dataSets.add(getWasteDataset(packingSession, config, filteredStations));
        dataSets.add(getTargetDataset(config, filteredStations));

        PackingSessionBonusStructureDTO bonusStructure = packingSession.getBonusStructure();
        // The average waste line needs both the config allowing waste and the bonus structure
        // asking for the line.
        if ((finalConfig.getShowWaste() == null || finalConfig.getShowWaste()) && bonusStructure.isShowWasteAverageLine())
            dataSets.add(getAverageWasteDataset(config, filteredStations, bonusStructure));
        if (bonusStructure.isShowAverageEkw())
            dataSets.add(getAverageEkwDataset(config, filteredStations, bonusStructure));

        chartDataOptions.put("datasets", dataSets);

        Map<String, Object> options = new HashMap<>();
        Map<String, Object> scalesOptions = new HashMap<>();
        Map<String, Object> scalesXOptions = new HashMap<>();
        Map<String, Object> scalesYOptions = new HashMap<>();
        // Stacking on x lets the packed and bonus bars share one column per station, with the
        // negative waste bar drawn below the axis.
        scalesXOptions.put("stacked", true);
        // The y range runs from the session's minimum waste value up to the value returned by
        // getMaxEKWOrTarget.
        scalesYOptions.put("min", packingSession.getMinWasteKg());
        scalesYOptions.put("max", packingSession.getMaxEKWOrTarget(true, packingSession));
        chartOptions.put("options", options);
        options.put("scales", scalesOptions);
        scalesOptions.put("x", scalesXOptions);
        scalesOptions.put("y", scalesYOptions);

        // Add plugins configuration with tooltips
        Map<String, Object> plugins = new HashMap<>();
        Map<String, Object> legendPlugins = new HashMap<>();
        // The legend is hidden by default and turned on only when the dashboard config asks for
        // it.
        legendPlugins.put("display", false);
        options.put("plugins", plugins);
        plugins.put("legend", legendPlugins);
        // Legend and title follow the dashboard config, as on the scale chart.
        if (config.isShowLegend()) {
            legendPlugins.put("display", true);
        }
        Map<String, Object> titlePlugins = new HashMap<>();
        // The title entry is added to plugins only when shown, so otherwise no title key is sent.
        if (config.isShowTitle()) {
            titlePlugins.put("display", true);
            titlePlugins.put("text", config.getDashboardName());
            titlePlugins.put("font", Map.of("size", "28"));
            plugins.put("title", titlePlugins);
        }

        Map<String, Object> tooltips = new HashMap<>();
        plugins.put("tooltip", tooltips);
        // Index mode groups every dataset's value for the hovered station into one tooltip.
        tooltips.put("mode", "index");
        tooltips.put("intersect", true); // Only show tooltip when hovering over a bar

        options.put("maintainAspectRatio", false);
        options.put("responsive", true);

        log.trace("\ud83d\udce4 Publishing barcode EKW graph options to web client");
        UWEServerMessage uweServerMessage = new UWEServerMessage();
        // Copy propagation fields, only setting those not already present
        UweServerMessagePropagation.populate(message, uweServerMessage, PropagationPolicy.SET_IF_ABSENT);
        uweServerMessage.setSuccess(true);
        uweServerMessage.getData().put("listener-name", "barcodeStationEkwGraph");
        // Checked on the new message after propagation; when present, the key
        // "barcodeStationEkwGraph" maps to "<packingSessionId>_barcodeStationEkwGraph".
        if (uweServerMessage.getData().containsKey("session_group")) {
            uweServerMessage.getData().put(uweServerMessage.getData().get("listener-name").toString(),
                    uweServerMessage.getPackingSessionId().toString() + "_" + uweServerMessage.getData().get("listener-name"));
        }
        // The published data is the incoming chartOptions map, changed in place by the steps
        // above.
        uweServerMessage.getData().put("data", chartOptions);
        dataToWebClientPublisher.publish(uweServerMessage);
        log.trace("\u2705 Successfully published barcode EKW graph options");
    }

    /**
     * Builds a flat line at the average waste per station that has waste, negated to sit among the
     * waste bars below the axis.
     */
    protected Map<String, Object> getAverageWasteDataset(DashboardConfig dashboardConfig, List<Station<?>> filteredStations, PackingSessionBonusStructureDTO bonusStructure) {
        Map<String, Object> out = new TreeMap<>();
        out.put("type", "line");
        out.put("label", "Avg Waste");

        double stationWithWasteCount = 0;
        double wasteTotal = 0;
        for (Station<?> filteredStation : filteredStations) {
            // In EKW mode each station's waste is divided by 4.5, as getWasteDataset does for the
            // waste bars.
            if (bonusStructure.isWasteAsEKW()) {
                // In EKW mode each station's waste is divided by 4.5, as the waste bars are.
                wasteTotal += filteredStation.getTotalWasteWeight() / 4.5;
            } else {
                wasteTotal += filteredStation.getTotalWasteWeight();
            }
            // The total includes every station, but only stations with positive waste are counted.
            // For wastes 9, 0 and 4.5 in EKW mode, the total is 3 and the count is 2, giving an
            // average of 1.5.
            if (filteredStation.getTotalWasteWeight() > 0)
                stationWithWasteCount += 1;
        }
        // With no waste anywhere the divisor becomes 1, so the average is 0 instead of NaN.
        if (stationWithWasteCount == 0)
            stationWithWasteCount = 1;
        Double average = wasteTotal / stationWithWasteCount;

        BigDecimal bigDecimal = BigDecimal.valueOf(average);
        // RoundingMode.DOWN truncates toward zero to one decimal: 6.75 becomes 6.7.
        bigDecimal = bigDecimal.setScale(1, RoundingMode.DOWN);
        average = bigDecimal.doubleValue();

        // The average is negated so the line matches the negative waste bars; 1.5 becomes -1.5.
        if (average > 0) {
            average = average * -1.0;
        }

        List<Double> data = new ArrayList<>();
        // The same value is repeated once per station to draw a horizontal line across the chart.
        for (Station<?> station : filteredStations) {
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
     * Builds a flat line at the average barcode EKW count over stations that have scanned weight,
     * drawn in the moving-target-under border colour.
     */
    protected Map<String, Object> getAverageEkwDataset(DashboardConfig dashboardConfig, List<Station<?>> filteredStations, PackingSessionBonusStructureDTO bonusStructure) {
        Map<String, Object> out = new TreeMap<>();
        out.put("type", "line");
        out.put("label", "Avg EKW");

        double stationWithWeightCount = 0;
        double ekwTotal = 0;
        for (Station<?> filteredStation : filteredStations) {
            ekwTotal += filteredStation.getBarcodeTotalEkwCount();
            // The divisor counts stations with positive scanned weight, not stations with a
            // positive EKW count.
            if (filteredStation.getTotalScannedWeight() > 0)
                stationWithWeightCount += 1;
        }
        if (stationWithWeightCount == 0)
            stationWithWeightCount = 1;
        // For EKW counts 10, 20 and 0, where only the first two have scanned weight, the average
        // is 30 / 2 = 15.0; this value is not negated.
        Double average = ekwTotal / stationWithWeightCount;

        BigDecimal bigDecimal = BigDecimal.valueOf(average);
        bigDecimal = bigDecimal.setScale(1, RoundingMode.DOWN);
        average = bigDecimal.doubleValue();

        List<Double> data = new ArrayList<>();
        for (Station<?> station : filteredStations) {
            data.add(average);
        }
        out.put("data", data);

        out.put("backgroundColor", dashboardConfig.getMovingTargetUnderColourBorder());
        out.put("borderColor", dashboardConfig.getMovingTargetUnderColourBorder());
        out.put("borderWidth", 1);
        out.put("pointStyle", false);

        out.put("color", dashboardConfig.getMovingTargetUnderColourBorder());

        return out;
    }

    /**
     * Packed bars hold the scanned EKW count only for stations at or under their target;
     * getPackedBonusDataset covers the rest.
     */
    protected Map<String, Object> getPackedDataset(DashboardConfig dashboardConfig, List<Station<?>> filteredStations) {
        Map<String, Object> out = new TreeMap<>();
        out.put("type", "bar");
        out.put("label", "Packed");

        List<Double> data = new ArrayList<>();
        for (Station<?> station : filteredStations) {
            // With a target of 40, a count of 35 goes here and 45 becomes 0, so each station has a
            // value in exactly one of Packed and Bonus.
            if (station.getScannedEkwCount() <= station.getTargetEkw())
                data.add(station.getScannedEkwCount());
            else
                data.add(0.0D);
        }
        out.put("backgroundColor", dashboardConfig.getPackedColour());
        out.put("borderColor", dashboardConfig.getPackedBorderColour());
        out.put("borderWidth", 1);
        out.put("color", dashboardConfig.getPackedTextColour());
        out.put("data", data);
        return out;
    }

    /**
     * Bonus bars are the mirror of getPackedDataset: the full scanned count is shown only when it
     * exceeds the station target.
     */
    protected Map<String, Object> getPackedBonusDataset(DashboardConfig dashboardConfig, List<Station<?>> filteredStations) {
        Map<String, Object> out = new TreeMap<>();
        out.put("type", "bar");
        out.put("label", "Bonus");

        List<Double> data = new ArrayList<>();
        for (Station<?> station : filteredStations) {
            if (station.getScannedEkwCount() <= station.getTargetEkw())
                data.add(0.0D);
            else
                data.add(station.getScannedEkwCount());
        }
        out.put("backgroundColor", dashboardConfig.getBonusColour());
        out.put("borderColor", dashboardConfig.getBonusBorderColour());
        out.put("borderWidth", 1);
        out.put("color", dashboardConfig.getBonusTextColour());
        out.put("data", data);
        return out;
    }

    /**
     * Waste bars are drawn below the axis, labelled and scaled by the bonus structure's
     * waste-as-EKW flag.
     */
    protected Map<String, Object> getWasteDataset(PackingSession<?> packingSession, DashboardConfig dashboardConfig, List<Station<?>> filteredStations) {
        Map<String, Object> out = new TreeMap<>();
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
            // Positive waste is negated; 9 kg becomes -9, or -2 in EKW mode after dividing by 4.5.
            if (totalWasteWeight > 0) {
                totalWasteWeight = totalWasteWeight * -1.0;
            }
            if (bonusStructure.isWasteAsEKW())
                data.add(totalWasteWeight / 4.5);
            else
                data.add(totalWasteWeight);
        }
        out.put("data", data);
        out.put("backgroundColor", dashboardConfig.getWasteColour());
        out.put("borderColor", dashboardConfig.getWasteBorderColour());
        out.put("borderWidth", 1);
        out.put("color", dashboardConfig.getWasteTextColour());
        return out;
    }

    /**
     * Target line with one point per station at that station's target EKW, drawn thicker (width 3)
     * than the bars.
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
     * Labels use the shared station-number format, in the same order as the datasets built from
     * the same list.
     */
    protected List<String> getLabels(List<Station<?>> filteredStations) {
        List<String> labels = new ArrayList<>();
        for (Station<?> station : filteredStations) {
            labels.add(MessageFormats.stationNumberFormat.format(station.getStationNumber()));
        }
        return labels;
    }
}
