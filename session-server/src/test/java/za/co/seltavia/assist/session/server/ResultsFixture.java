/*
 * Builds the shared results session and the request and reply helpers the listener tests use.
 * session records each measurement unit at three levels (session, line, station), choosing the
 * waste, barcode or scale result from the unit's flags, so the totals agree at every level.
 * message stamps each request with the harness farm, shed and socket-1. web then polls
 * DataToWebClient until a reply for the given listener, and session when one is given, arrives.
 */
package za.co.seltavia.assist.session.server;

import com.fasterxml.jackson.databind.JsonNode;
import za.co.pelbeto.client.PackingMeasurementUnit;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packinstruction.PackInstructionGroup;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.PackingSessionStatus;
import za.co.pelbeto.web.dto.session.PackingSessionBonusStructureDTO;

import java.time.OffsetDateTime;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * A started session on the sample shed with real results, added as the measurement job adds them (session, line and
 * station totals): "Line A" holds station 0 (grader 1) and station 1 (grader 2); 2 kg make one EKW, the target is
 * 10 EKW. Station 0 weighs 24 x 2kg (08:10) and 12 x 125g (08:50) = 24.75 EKW and scans 15 x 2kg (09:20); station 1
 * weighs 6 x 2kg (08:30) = 6 EKW and has 3 kg waste (08:40).
 */
final class ResultsFixture {
    /**
     * Fixed day for the units' created dates: only the hour and minute vary per unit, and all keep
     * the +02:00 offset.
     */
    static final OffsetDateTime DAY = OffsetDateTime.parse("2025-03-07T00:00:00+02:00");

    private ResultsFixture() {
    }

    static PackingSession<?> session(Farm<?> farm) {
        PackInstruction p125 = farm.getPackInstruction(1);
        PackInstruction p2kg = farm.getPackInstruction(3);
        PackingSessionBonusStructureDTO bonus = new PackingSessionBonusStructureDTO();
        bonus.setTargetReachEKW(2.0);
        bonus.setNumberOfUnitsOfTargetReachEKW(10);
        PackingSession<?> ps = new PackingSession<>();
        ps.setId(UUID.randomUUID());
        ps.setName("Results");
        ps.setPackshedId(ServerHarness.SHED);
        ps.setStatus(PackingSessionStatus.PackingSessionStarted);
        ps.setStartDate(OffsetDateTime.now().minusHours(9));
        ps.setBonusStructure(bonus);
        SessionLine<?> line = new SessionLine<>();
        line.setId(UUID.randomUUID());
        line.setName("Line A");
        // Only slots 1 and 3 are filled. The group listener reports the empty slot 2 as null.
        PackInstructionGroup group = new PackInstructionGroup();
        group.setId(UUID.randomUUID());
        group.setInstruction1(p125);
        group.setInstruction3(p2kg);
        line.setPackInstructionGroup(group);
        ps.addLine(line);
        Station<?> s0 = station(ps, line, 0);
        Station<?> s1 = station(ps, line, 1);
        // Station 0 gets two scale units for different pack instructions and one barcode unit. The
        // 15 scanned 2 kg boxes count only toward the barcode result, not the weighed EKW.
        add(ps, line, s0, p2kg, unit(8, 10, 24, 48.4, false, false));
        add(ps, line, s0, p125, unit(8, 50, 12, 1.6, false, false));
        add(ps, line, s0, p2kg, unit(9, 20, 15, 30.2, true, false));
        add(ps, line, s1, p2kg, unit(8, 30, 6, 12.1, false, false));
        // The waste unit has no pack instruction, which add's waste branch never reads, so null is
        // accepted here.
        add(ps, line, s1, null, unit(8, 40, 1, 3.0, false, true));
        return ps;
    }

    /**
     * Creates a station with a fresh id and registers it through the line's addStation, which
     * takes the session as well.
     */
    private static Station<?> station(PackingSession<?> ps, SessionLine<?> line, int number) {
        Station<?> station = new Station<>();
        station.setId(UUID.randomUUID());
        station.setStationNumber(number);
        line.addStation(station, ps);
        return station;
    }

    /**
     * Builds one unit stamped on DAY at hour:minute. The waste and barcode flags decide which
     * result add puts it in.
     */
    private static PackingMeasurementUnit unit(int hour, int minute, int count, double kgs, boolean barcode, boolean waste) {
        PackingMeasurementUnit pmu = new PackingMeasurementUnit();
        pmu.setCreatedDate(DAY.withHour(hour).withMinute(minute));
        pmu.setCount(count);
        pmu.setKgs(kgs);
        pmu.setBarcode(barcode);
        pmu.setWaste(waste);
        return pmu;
    }

    private static void add(PackingSession<?> ps, SessionLine<?> line, Station<?> station, PackInstruction pi, PackingMeasurementUnit pmu) {
        // Waste is checked first, so a unit flagged both waste and barcode counts only as waste.
        if (pmu.isWaste()) {
            ps.getWasteResult().addMeasurementUnit(pmu);
            line.getWasteResult().addMeasurementUnit(pmu);
            station.getWasteResult().addMeasurementUnit(pmu);
        } else if (pmu.isBarcode()) {
            ps.getBarcodeResult(pi).addMeasurementUnit(pmu);
            line.getBarcodeResult(pi).addMeasurementUnit(pmu);
            // Station results are looked up with the session as well as the pack instruction,
            // unlike the session and line calls.
            station.getBarcodeResult(ps, pi).addMeasurementUnit(pmu);
        } else {
            ps.getScaleResult(pi).addMeasurementUnit(pmu);
            line.getScaleResult(pi).addMeasurementUnit(pmu);
            station.getScaleResult(ps, pi).addMeasurementUnit(pmu);
        }
    }

    /** Runs the check with the sample shed's grader of that number disabled, then enables it again. */
    static void withGraderDisabled(Farm<?> farm, int graderNumber, Runnable check) {
        // The grader is found on the sample shed of the farm object passed in, so the change is
        // seen by anything holding that same farm.
        Grader grader = farm.getPackingShed(ServerHarness.SHED).getGrader(graderNumber);
        grader.setEnabled(false);
        try {
            check.run();
        } finally {
            // Re-enabled in finally so a failed check does not leave the grader off for later
            // assertions and tests.
            grader.setEnabled(true);
        }
    }

    static UWEServerMessage message(UUID sessionId) {
        UWEServerMessage msg = new UWEServerMessage();
        msg.setFarmId(ServerHarness.FARM);
        msg.setPackshedId(ServerHarness.SHED);
        msg.setPackingSessionId(sessionId);
        // Every request names socket-1, and the listeners echo it back as data.socketId unless the
        // message is a group send.
        msg.setSocketId("socket-1");
        return msg;
    }

    /** Waits for the message with this listener-name (and session id, when given) to reach DataToWebClient. */
    static JsonNode web(String listener, UUID sessionId) {
        // Gives the server up to 15 seconds, reading the queue every 100 ms.
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            // drain acknowledges and removes every message it reads. Replies that do not match are
            // discarded here, and a later call cannot find them.
            for (JsonNode m : ServerHarness.drain("DataToWebClient")) {
                if (listener.equals(m.path("data").path("listener-name").asText())
                        && (sessionId == null || sessionId.toString().equals(m.path("packingSessionId").asText()))) {
                    return m;
                }
            }
            ServerHarness.sleep(100);
        }
        // fail throws, so nothing is returned once the wait runs out.
        return fail("nothing reached DataToWebClient for " + listener);
    }
}
