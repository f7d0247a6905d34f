/*
 * Drives the session server's web result handlers end to end through ServerHarness and checks what
 * each handler sends to the DataToWebClient queue. Setup boots the harness once, loads the farm
 * from the farm service, builds a session with ResultsFixture, caches it under its id and empties
 * the outgoing queue. Each test sends a message naming the session to a handler, either as a
 * request that waits for a reply or by publishing to the handler's queue. It then reads the output
 * for one listener with ResultsFixture.web. The farm and session are static and shared, and most
 * changes to thresholds, bonus flags and monitors are undone in finally blocks.
 */
package za.co.seltavia.assist.session.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.guicedee.client.IGuiceContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.dashboards.DashboardConfig;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Monitor;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.config.IUWESystemIdentity;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.web.dto.session.PackingSessionBonusStructureDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;
import static za.co.seltavia.assist.session.server.ResultsFixture.message;
import static za.co.seltavia.assist.session.server.ResultsFixture.web;

/** Toasts, session and pack-instruction results and the EKW charts, as they reach DataToWebClient. */
class WebResultsJobsTest {
    static Farm<?> farm;
    static PackingSession<?> ps;

    @BeforeAll
    static void storeSession() {
        ServerHarness.boot();
        // The farm comes from the running farm service rather than the seed file, and the tests
        // below change objects of this farm and expect the handlers' output to follow.
        farm = IGuiceContext.get(IFarmService.class).getFarm(ServerHarness.FARM, IUWESystemIdentity.system, IUWESystemIdentity.identityToken);
        ps = ResultsFixture.session(farm);
        // The handlers look the session up by id in this cache; an id that was never cached makes
        // the results request fail with code 500 further down.
        IGuiceContext.get(IPackingSessionService.class).updateCache(ps.getId(), ps, IUWESystemIdentity.system);
        // Clears output left by earlier messages, so that web reads only what these tests send.
        ServerHarness.purge("DataToWebClient");
    }

    @Test
    void toastsGoToTheToastsGroupUnlessTheyNameTheirOwn() {
        UWEServerMessage toast = message(ps.getId());
        toast.getData().putAll(Map.of("success", "true", "header", "Saved", "body", "Line saved"));
        assertEquals("success", ServerHarness.request("ToastsUpdate", toast));
        JsonNode out = web("toasts-update", ps.getId());
        // A toast with no group of its own goes to the group named after its listener,
        // toasts-update.
        assertTrue(out.path("sendToGroup").asBoolean());
        assertEquals("toasts-update", out.path("groupName").asText());
        assertEquals("Line saved", out.path("data").path("body").asText());

        // A group set on the message and a listener-name in its data override both defaults, so
        // the toast is read under alerts and sent to supervisors.
        UWEServerMessage own = message(ps.getId()).setGroupName("supervisors");
        own.getData().put("listener-name", "alerts");
        ServerHarness.request("ToastsUpdate", own);
        assertEquals("supervisors", web("alerts", ps.getId()).path("groupName").asText());
    }

    @Test
    void sessionResultsCarryTotalsAndPerHourBuckets() {
        assertEquals("success", ServerHarness.request("SendSessionResultsToWebListener", message(ps.getId())));
        // The results DTO sits two data levels deep in the web message.
        JsonNode dto = web("uwe-session-result-service", ps.getId()).path("data").path("data");
        assertEquals(ps.getId().toString(), dto.path("packingSessionId").asText());
        assertEquals(10.0, dto.path("target").asDouble());
        assertEquals(42, dto.path("weighedUnits").asInt());
        assertEquals(31, dto.path("weighedBoxes").asInt());
        // Weighed EKW is the sum of the per-station values in the chart test: 24.75 at station 00
        // plus 6.0 at station 01 gives 30.75, compared with a tolerance because these are doubles.
        assertEquals(30.75, dto.path("weighedEkwCount").asDouble(), 1e-9);
        assertEquals(15, dto.path("scannedUnits").asInt());
        assertEquals(15.0, dto.path("scannedEkwCount").asDouble(), 1e-9);
        // These 3 kg are station 01's waste, which the scale chart draws as -3.0.
        assertEquals(3.0, dto.path("totalWasteWeight").asDouble(), 1e-9);
        // both pack instructions weighed in the 08:00 hour: one merged bucket
        assertEquals(42, dto.path("perHourWeighedTotals").path("2025-03-07T08:00").path("weighedUnits").asInt());
        assertEquals(15, dto.path("perHourScannedTotals").path("2025-03-07T09:00").path("scannedUnits").asInt());

        // For a session id that was never cached, the handler fails with code 500 and sends no
        // results.
        assertEquals(500, ServerHarness.failureCode("SendSessionResultsToWebListener", message(UUID.randomUUID())));
    }

    @Test
    void packInstructionResultsPerInstructionAndAFailureToast() {
        // box alerts on: 30 boxes of 2kg pass the warning (20), not the limit (40); 125g has no warning set
        PackInstruction p2kg = farm.getPackInstruction(3);
        p2kg.setBoxCountWarning(20);
        p2kg.setBoxCountReached(40);
        ps.getBonusStructure().setShowPackInstructionBoxAlerts(true);
        JsonNode rows;
        // The thresholds are set on the shared farm's instruction, so they are reset in finally
        // even if reading the output fails.
        try {
            UWEServerMessage scale = message(ps.getId());
            scale.getData().put("sessionstorage", Map.of("scaleOrBarcode", "Scale"));
            // The message is published rather than requested, so no reply is awaited and the rows
            // are read from the web queue; a scaleOrBarcode of Scale selects the weighed counts.
            ServerHarness.publishToQueue("SendPackInstructionsSessionResultsToWebListener", scale);
            rows = web("uwe-pack-instruction-session-result-service", ps.getId()).path("data").path("data");
        } finally {
            p2kg.setBoxCountWarning(0);
            p2kg.setBoxCountReached(0);
        }
        // Scale mode gives one row per instruction, 30 units for 2kg and 12 for 125g, which add up
        // to the session's 42 weighed units.
        assertEquals(2, rows.size());
        assertEquals("Blueberries 2kg", rows.get(0).path("packInstructionName").asText());
        assertEquals(30, rows.get(0).path("weighedUnits").asInt());
        assertEquals(2.0, rows.get(0).path("packInstructionUnitKg").asDouble());
        // 30 boxes reach the warning of 20 but stay below the limit of 40.
        assertEquals("warning", rows.get(0).path("alertTypeBoxes").asText());
        assertEquals(12, rows.get(1).path("weighedUnits").asInt());
        assertEquals("info", rows.get(1).path("alertTypeBoxes").asText());

        UWEServerMessage barcode = message(ps.getId());
        barcode.getData().put("sessionstorage", Map.of("scaleOrBarcode", "Barcode"));
        ServerHarness.publishToQueue("SendPackInstructionsSessionResultsToWebListener", barcode);
        rows = web("uwe-pack-instruction-session-result-service", ps.getId()).path("data").path("data");
        // Barcode mode lists only the instruction that was scanned, and its 15 units are all of
        // the session's scanned units.
        assertEquals(1, rows.size());
        assertEquals(15, rows.get(0).path("scannedUnits").asInt());

        // sessionstorage that is no map: the toast goes out through ToastsUpdate
        UWEServerMessage wrong = message(ps.getId());
        // A plain string stands where a map is expected; the failure toast carries success "false"
        // and the header " Failed", leading space included.
        wrong.getData().put("sessionstorage", "Scale");
        ServerHarness.publishToQueue("SendPackInstructionsSessionResultsToWebListener", wrong);
        JsonNode toast = web("toasts-update", ps.getId()).path("data");
        assertEquals("false", toast.path("success").asText());
        assertEquals(" Failed", toast.path("header").asText());
    }

    @Test
    void ekwChartsFollowTheStationsAndTheDashboardConfig() {
        assertEquals("success", ServerHarness.request("SendScaleEkwGraphOptionsToWebListener", message(ps.getId())));
        JsonNode chart = web("scaleStationEkwGraph", ps.getId()).path("data").path("data");
        // Each label is a two-digit station number, one per station in the session.
        assertEquals("[\"00\",\"01\"]", chart.path("data").path("labels").toString());
        // Station 00 (24.75, above the target of 10) appears only in Bonus, and station 01 (6.0,
        // below it) only in Packed; each dataset holds one value per station.
        assertEquals("[0.0,6.0]", dataset(chart, "Packed"));
        assertEquals("[24.75,0.0]", dataset(chart, "Bonus"));
        // Waste is drawn below zero, so station 01's 3 kg appear as -3.0.
        assertEquals("[0.0,-3.0]", dataset(chart, "Waste"));
        assertEquals("[10.0,10.0]", dataset(chart, "Target"));
        // The y axis runs from the lowest waste bar, -3.0, up to the highest bonus, 24.75.
        assertEquals(-3.0, chart.path("options").path("scales").path("y").path("min").asDouble());
        assertEquals(24.75, chart.path("options").path("scales").path("y").path("max").asDouble());
        assertTrue(chart.path("options").path("plugins").path("legend").path("display").asBoolean());

        ServerHarness.request("SendBarcodeEkwGraphOptionsToWebListener", message(ps.getId()));
        chart = web("barcodeStationEkwGraph", ps.getId()).path("data").path("data");
        // Station 00's 15 scanned EKW appear as Bonus, and Packed stays zero for both stations.
        assertEquals("[15.0,0.0]", dataset(chart, "Bonus"));
        assertEquals("[0.0,0.0]", dataset(chart, "Packed"));
        // the barcode chart's ceiling is the highest scanned EKW (15), not the weighed 24.75
        assertEquals(15.0, chart.path("options").path("scales").path("y").path("max").asDouble());

        // a station on a disabled grader is left out
        ResultsFixture.withGraderDisabled(farm, 2, () -> {
            ServerHarness.request("SendScaleEkwGraphOptionsToWebListener", message(ps.getId()));
            // Station 01 is the one on grader 2, so only 00 remains.
            assertEquals("[\"00\"]", web("scaleStationEkwGraph", ps.getId()).path("data").path("data").path("data").path("labels").toString());
        });

        // a monitor slide: station 1 only, no waste, legend off, titled
        PackingShed<?> shed = farm.getPackingShed(ServerHarness.SHED);
        DashboardConfig slide = new DashboardConfig();
        slide.setStartStation(1);
        slide.setShowWaste(false);
        slide.setShowLegend(false);
        slide.setShowTitle(true);
        slide.setDashboardName("Line A board");
        Monitor monitor = new Monitor();
        monitor.setMonitorNumber(7);
        monitor.getSlideshow().add(slide);
        shed.getMonitors().add(monitor);
        try {
            for (String kind : List.of("scale", "barcode")) {
                UWEServerMessage onMonitor = message(ps.getId());
                // The pathname names monitor 7, the one added above, so its slide settings apply
                // to both chart kinds.
                onMonitor.getData().put("url", Map.of("pathname", "/monitor/7/3"));
                // This builds the handler name, for example SendScaleEkwGraphOptionsToWebListener
                // when the kind is scale.
                ServerHarness.request("Send" + (kind.equals("scale") ? "Scale" : "Barcode") + "EkwGraphOptionsToWebListener", onMonitor);
                chart = web(kind + "StationEkwGraph", ps.getId()).path("data").path("data");
                // With startStation set to 1, only station 01 remains.
                assertEquals("[\"01\"]", chart.path("data").path("labels").toString(), kind);
                // With showWaste off the Waste dataset is dropped, and the other datasets keep
                // their order.
                assertEquals(List.of("Packed", "Bonus", "Target"), labels(chart), kind);
                // the legend turned off is sent hidden, not left to the chart's default
                assertFalse(chart.path("options").path("plugins").path("legend").path("display").asBoolean(true), kind);
                // Because showTitle is on, the title text is the slide's dashboard name.
                assertEquals("Line A board", chart.path("options").path("plugins").path("title").path("text").asText(), kind);
            }
        } finally {
            shed.getMonitors().remove(monitor);
        }
    }

    @Test
    void averageWasteLineSharesTheWasteBarsScale() {
        // waste as EKW: station 1's 3 kg are drawn as 3 / 4.5 EKW, so their average line sits at -0.6, not at 3 / 2
        // (the bonus structure's kg per EKW)
        PackingSessionBonusStructureDTO bonus = ps.getBonusStructure();
        // Both flags are set on the shared bonus structure and cleared in finally.
        bonus.setWasteAsEKW(true);
        bonus.setShowWasteAverageLine(true);
        try {
            // Two chart families times two kinds make four requests; each listener name is the
            // lowercased kind plus the chart name, for example scaleStationPerHourEkwGraph.
            for (Map.Entry<String, String> chart : Map.of("EkwGraphOptionsToWebListener", "StationEkwGraph",
                    "StationPerHourEkwGraphOptionsToWebListener", "StationPerHourEkwGraph").entrySet()) {
                for (String kind : List.of("Scale", "Barcode")) {
                    ServerHarness.request("Send" + kind + chart.getKey(), message(ps.getId()));
                    JsonNode out = web(kind.toLowerCase() + chart.getValue(), ps.getId()).path("data").path("data");
                    assertEquals("[0.0,-0.6666666666666666]", dataset(out, "Waste EKW"), kind + chart.getValue());
                    // The average is one equal value per station, and all four charts must agree
                    // on it with the Waste EKW bars.
                    assertEquals("[-0.6,-0.6]", dataset(out, "Avg Waste"), kind + chart.getValue());
                }
            }
        } finally {
            bonus.setWasteAsEKW(false);
            bonus.setShowWasteAverageLine(false);
        }
    }

    @Test
    void top5AndBottom5RankTheStationsThatPacked() {
        ServerHarness.request("SendScaleEkwGraphOptionsTop5ToWebListener", message(ps.getId()));
        // Top 5 orders stations by weighed EKW, highest first: 00 with 24.75 comes before 01 with
        // 6.0.
        assertEquals("[\"00\",\"01\"]", web("scaleStationEkwGraphTop5", ps.getId()).path("data").path("data").path("data").path("labels").toString());
        ServerHarness.request("SendScaleEkwGraphOptionsBottom5ToWebListener", message(ps.getId()));
        // Bottom 5 orders the same stations lowest first.
        assertEquals("[\"01\",\"00\"]", web("scaleStationEkwGraphBottom5", ps.getId()).path("data").path("data").path("data").path("labels").toString());
        // station 1 scanned nothing: it is left off the barcode ranking
        ServerHarness.request("SendBarcodeEkwGraphOptionsTop5ToWebListener", message(ps.getId()));
        JsonNode chart = web("barcodeStationEkwGraphTop5", ps.getId()).path("data").path("data");
        assertEquals("[\"00\"]", chart.path("data").path("labels").toString());
        // The only ranked barcode station, 00, shows its 15 scanned EKW as Bonus.
        assertEquals("[15.0]", dataset(chart, "Bonus"));
    }

    @Test
    void perHourChartsSplitBonusAndRateAgainstTheMovingTarget() {
        ServerHarness.request("SendScaleStationPerHourEkwGraphOptionsToWebListener", message(ps.getId()));
        JsonNode chart = web("scaleStationPerHourEkwGraph", ps.getId()).path("data").path("data");
        // Bonus splits the stations as in the station chart, with station 00's 24.75 and zero for
        // 01.
        assertEquals("[24.75,0.0]", dataset(chart, "Bonus"));
        assertEquals("[0.0,0.0]", dataset(chart, "+Rate"));
        // Station 01's 6.0 appears under -Rate, while +Rate stays zero for both stations.
        assertEquals("[0.0,6.0]", dataset(chart, "-Rate"));
        // started nine hours ago: the moving target has reached the whole target
        assertEquals("[10.0,10.0]", dataset(chart, "Per Hour Rate"));
        // With grader 2 disabled station 01 drops out, so Bonus holds only station 00's value.
        ResultsFixture.withGraderDisabled(farm, 2, () -> {
            ServerHarness.request("SendScaleStationPerHourEkwGraphOptionsToWebListener", message(ps.getId()));
            assertEquals("[24.75]", dataset(web("scaleStationPerHourEkwGraph", ps.getId()).path("data").path("data"), "Bonus"));
        });

        ServerHarness.request("SendBarcodeStationPerHourEkwGraphOptionsToWebListener", message(ps.getId()));
        // The barcode per-hour reply is read one level higher because it carries datasets under
        // both data and chartOptions.
        JsonNode out = web("barcodeStationPerHourEkwGraph", ps.getId()).path("data");
        assertEquals("[15.0,0.0]", dataset(out.path("data"), "Bonus"));
        // -Rate is checked in chartOptions, where both stations show zero.
        assertEquals("[0.0,0.0]", dataset(out.path("chartOptions"), "-Rate"));
    }

    /**
     * Returns the data array of the first dataset with this label as JSON text, so values are
     * compared as text, where 0.0 and 0 differ.
     */
    private static String dataset(JsonNode chart, String label) {
        for (JsonNode set : chart.path("data").path("datasets")) {
            if (label.equals(set.path("label").asText())) {
                return set.path("data").toString();
            }
        }
        // fail always throws, and its generic return type only lets this line compile; a missing
        // label fails the test and names the label.
        return fail("no dataset " + label);
    }

    /**
     * Collects the dataset labels in the order they were sent, which is how the slide test checks
     * which datasets are kept.
     */
    private static List<String> labels(JsonNode chart) {
        List<String> out = new ArrayList<>();
        chart.path("data").path("datasets").forEach(set -> out.add(set.path("label").asText()));
        return out;
    }
}
