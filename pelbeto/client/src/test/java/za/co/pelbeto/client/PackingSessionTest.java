/*
 * Exercises a packing session built from two lines of stations. It covers the report name, line
 * and station lookups, which stations count as enabled, how results are created and summed at
 * session, line and station level, the moving target ratio and a JSON round trip. Every test
 * starts from a fresh session(), so results added in one test never reach another. The expected
 * numbers follow from 15 kg per EKW, a target of 10 EKW per station, and the 4.5 kg units of
 * TotalsTest.instruction.
 */
package za.co.pelbeto.client;

import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.client.session.totals.ResultsHolder;
import za.co.pelbeto.constants.enumerations.PackingSessionStatus;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static za.co.pelbeto.client.TotalsTest.SAST;
import static za.co.pelbeto.client.TotalsTest.bonus;
import static za.co.pelbeto.client.TotalsTest.instruction;
import static za.co.pelbeto.client.TotalsTest.unit;

class PackingSessionTest {
    /**
     * Start of the session in the two-hour offset SAST; the other times in these tests are set
     * relative to it.
     */
    static final OffsetDateTime START = OffsetDateTime.of(2025, 3, 7, 8, 0, 0, 0, SAST);

    /** A started session with line A (stations 0 and 1) and line B (station 5), target 10 EKW at 15 kg per EKW. */
    static PackingSession<?> session() {
        PackingSession<?> session = new PackingSession<>();
        session.setId(UUID.randomUUID());
        session.setName("2025/03/07 07:55");
        session.setStatus(PackingSessionStatus.PackingSessionStarted);
        session.setStartDate(START);
        session.setBonusStructure(bonus(15, 10));
        // Line A holds stations 0 and 1 and line B holds station 5, so every station number is
        // unique across the session and a lookup by number has one answer.
        session.addLine(line("A", session, 0, 1));
        session.addLine(line("B", session, 5));
        return session;
    }

    static SessionLine<?> line(String name, PackingSession<?> session, int... stationNumbers) {
        SessionLine<?> line = new SessionLine<>();
        line.setName(name);
        for (int n : stationNumbers) {
            Station<?> station = new Station<>();
            station.setId(UUID.randomUUID());
            station.setStationNumber(n);
            // Passing the session lets the station take the session's bonus structure as it joins
            // the line; its results later carry that bonus.
            line.addStation(station, session);
        }
        return line;
    }

    @Test
    void reportNameFollowsNameAndRunTime() {
        PackingSession<?> session = session();
        // The name given at creation is followed by the start time and an open end, because no end
        // date is set yet.
        assertEquals("2025/03/07 07:55 (2025/03/07 08:00 - )", session.getReportName());
        session.setName("Day shift");
        session.setEndDate(START.plusHours(9));
        // Without a refresh, the cached name comes back and the new name and end date are ignored.
        assertEquals("2025/03/07 07:55 (2025/03/07 08:00 - )", session.getReportName(false), "kept until refreshed");
        assertEquals("Day shift (2025/03/07 08:00 - 2025/03/07 17:00)", session.getReportName(true));
        session.setStartDate(null);
        // With no start date, the run times are left out and only the name remains.
        assertEquals("Day shift", session.getReportName(true));
    }

    @Test
    void lookupsAnswerNullWhenNothingMatches() {
        PackingSession<?> session = session();
        // A line is found through the number of one of its stations; station 5 is in line B.
        SessionLine lineB = session.getLine(5);
        Station<?> station5 = session.getStation(5);

        assertEquals("B", lineB.getName());
        assertSame(lineB, session.getLine(lineB.getId()));
        assertSame(lineB, session.getLine(station5));
        assertSame(station5, lineB.getStation(5));
        // Stations come from all lines in line order, then in station order within each line.
        assertEquals(List.of(0, 1, 5), session.getStations().stream().map(Station::getStationNumber).toList());

        assertNull(session.getLine(UUID.randomUUID()));
        assertNull(session.getLine((UUID) null));
        assertNull(session.getLine(4));
        assertNull(session.getStation(4));
        assertNull(session.getStation(null));
        assertNull(lineB.getStation(0));
        Station<?> stranger = new Station<>();
        stranger.setId(UUID.randomUUID());
        // A station with an id that was never added to a line belongs to no line.
        assertNull(session.getLine(stranger));

        session.removeLine(lineB);
        // Removing the line also removes its stations from the lookup by station number.
        assertNull(session.getStation(5));
        assertEquals(1, session.getLineMap().size());
    }

    @Test
    void enabledStationsLeaveOutDisabledGradersAndAreTheCallersToChange() {
        PackingSession<?> session = session();
        // With no farm set there is no grader to check, so all three stations count.
        assertEquals(3, session.getStationsEnabled().size(), "without a farm every station counts");

        Grader grader2 = new Grader();
        grader2.setGraderNumber(2);
        Grader grader6 = new Grader();
        grader6.setGraderNumber(6);
        // grader2 is never set enabled, and the assertion below shows that it counts as disabled.
        grader6.setEnabled(true);
        Server<?> server = new Server<>();
        server.getGraders().addAll(List.of(grader2, grader6));
        PackingShed<?> shed = new PackingShed<>();
        shed.getServers().add(server);
        Farm<?> farm = new Farm<>();
        farm.getPackingSheds().add(shed);
        session.setFarm(farm);

        List<Station<?>> enabled = session.getStationsEnabled();
        // Stations meet grader n + 1. Station 1 drops out with grader 2, station 5 stays with
        // grader 6, and station 0 stays even though grader 1 is missing.
        assertEquals(List.of(0, 5), enabled.stream().map(Station::getStationNumber).toList(),
                "station 1 (grader 2) is disabled; station 0 has no grader in the shed");
        enabled.clear();
        // Clearing the returned list does not shrink the next answer.
        assertEquals(2, session.getStationsEnabled().size());
    }

    @Test
    void resultsAreCreatedOnceWithTheBonusOfTheirLevel() {
        PackingSession<?> session = session();
        PackInstruction pi = instruction(7, 4.5);
        SessionLine lineA = session.getLine(0);
        Station<?> station0 = session.getStation(0);
        Station<?> station1 = session.getStation(1);

        // The same instruction gives the same object both times, so a result is created on first
        // request and then kept.
        assertSame(session.getScaleResult(pi), session.getScaleResult(pi));
        assertSame(session.getBonusStructure(), session.getBarcodeResult(pi).getBonusStructure());
        assertSame(session.getBonusStructure(), station0.getScaleResult(null, pi).getBonusStructure(), "stations take the session's bonus when added to a line");
        // The waste result lives in the waste results map under the fixed WASTE_KEY.
        assertSame(lineA.getWasteResult(), lineA.getWasteResults().get(ResultsHolder.WASTE_KEY));
        // Line A has two stations, so its waste totals get a staff multiplier of 2.
        assertEquals(2, lineA.getWasteResult().getStaffMultiplier());
        // Line A's EKW target is the per-station target of 10 times its two stations, while a
        // single station keeps 10.
        assertEquals(20.0, lineA.getTargetEkw(), 1e-9);
        assertEquals(10.0, station0.getTargetEkw(), 1e-9);

        // Station 0 weighs 40 units of 4.5 kg (12 EKW, 2 over target); station 1 weighs 10 and wastes 6 kg.
        station0.getScaleResult(session, pi).addMeasurementUnit(unit(40, 181.0, START.plusHours(1)));
        station1.getScaleResult(session, pi).addMeasurementUnit(unit(10, 45.0, START.plusHours(1)));
        station1.getWasteResult().addMeasurementUnit(unit(1, 6.0, START.plusHours(1)));
        // The session totals are fed by hand with the stations' sums: 40 + 10 units and 181 + 45
        // kg.
        session.getScaleResult(pi).addMeasurementUnit(unit(50, 226.0, START.plusHours(1)));
        session.getWasteResult().addMeasurementUnit(unit(1, 6.0, START.plusHours(1)));

        // 40 units of 4.5 kg make 180 kg, and 180 / 15 = 12 EKW; the 181 kg actually weighed does
        // not enter this count.
        assertEquals(12.0, station0.getWeighedEkwCount(), 1e-9);
        assertEquals(2.0, station0.getScaleBonusEKW(null), 1e-9);
        // Station 1 makes 10 × 4.5 / 15 = 3 EKW, below the target of 10, so its bonus stays at 0
        // instead of going to -7.
        assertEquals(0.0, station1.getScaleBonusEKW(session), 1e-9);
        // Nothing was scanned, so the barcode bonus is 0.
        assertEquals(0.0, station0.getBarcodeBonusEKW(), 1e-9);
        assertEquals(START.plusHours(1).toLocalDateTime(), station0.getTimeOfLastWeighedTransaction());
        assertEquals(-6.0, session.getMinWasteKg().doubleValue(), 1e-9);
        // 12 is station 0's weighed EKW, the highest of the three stations and above the target of
        // 10, so it is returned instead of the target.
        assertEquals(12.0, session.getMaxEKWOrTarget(false, session).doubleValue(), 1e-9);
        assertEquals(10.0, session.getMaxEKWOrTarget(true, session).doubleValue(), 1e-9, "nothing scanned: the target");
        assertEquals(50, session.getTotalWeighedCount());
        // Waste is measured against everything weighed: 6 kg out of 226 kg of product plus 6 kg of
        // waste, 232 kg in all, about 2.6 %.
        assertEquals(6.0 * 100 / 232.0, session.getScaleWastePercentage(), 1e-9);
        assertEquals(100.0, session.getBarcodeWastePercentage(), 1e-9, "nothing scanned: all waste");
        assertEquals(START.plusHours(1).toLocalDateTime(), session.getTimeOfFirstWeighedTransaction());
        assertNull(session.getTimeOfFirstScannedTransaction());
    }

    @Test
    void movingTargetRatioIsTheShareOfAnEightHourDayGone() {
        PackingSession<?> session = session();
        Station<?> station = session.getStation(0);
        session.setEndDate(START.plusHours(2));
        // Two hours out of eight give 0.25; at ten hours the ratio passes 1 and is not capped.
        assertEquals(0.25, station.getStationMovingTargetRatio(session), 1e-9);
        session.setEndDate(START.plusHours(10));
        assertEquals(1.25, station.getStationMovingTargetRatio(session), 1e-9);
        session.setStartDate(null);
        // Without a start date there is no elapsed time, so the ratio is 0.
        assertEquals(0.0, station.getStationMovingTargetRatio(session));
        session.setBonusStructure(bonus(15, 30));
        assertEquals(30.0, station.getStationTargetWeightEkw(session), 1e-9);
        // Given the session, the station uses the session's current target of 30; given null, it
        // uses the bonus it took when added to its line, still 10.
        assertEquals(10.0, station.getStationTargetWeightEkw(null), 1e-9);
    }

    @Test
    void jsonRoundTripKeepsTheSession() {
        PackingSession<?> session = session();
        // Sets the compressed flag and a state id so that the round trip must carry them too.
        session.setCompressed(true);
        session.setStateId(UUID.randomUUID());
        PackInstruction pi = instruction(7, 4.5);
        session.getScaleResult(pi).addMeasurementUnit(unit(10, 45.0, START.plusMinutes(20)));
        Station<?> station = session.getStation(1);
        // Logs staff member 12 into station 1 for this session; the remaining four arguments are
        // -1.
        station.setStaffLoggedIn(session.getId(), 12, -1, -1, -1, -1);
        station.getBarcodeResult(session, pi).addMeasurementUnit(unit(3, 13.5, START.plusMinutes(40)));
        session.getReportName(true);

        String json = session.toJson();
        PackingSession<?> back = new PackingSession<>().fromJson(json);

        // Writing the read-back session gives the same JSON, so everything written is read back
        // unchanged.
        assertEquals(json, back.toJson());
        assertTrue(back.isCompressed());
        assertEquals(START.plusMinutes(20), back.getScaleResults().get(pi.getId()).getTimeOfFirstWeighedTransaction());
        // The unit at 20 minutes past lands in the hour bucket of START, and the key still equals
        // START after the trip.
        assertEquals(START, back.getScaleResults().get(pi.getId()).getPerHourTotals().firstKey());
        // Three scanned units of 4.5 kg at 15 kg per EKW give 0.9 EKW.
        assertEquals(3.0 * 4.5 / 15, back.getStation(1).getScannedEkwCount(), 1e-9);
        assertEquals(12, back.getStation(1).getStaffLoggedIn(session.getId())[0]);
        // Logins are kept per session id, so an unknown session has none.
        assertNull(back.getStation(1).getStaffLoggedIn(UUID.randomUUID()));
        assertNotNull(back.getLine(5));
    }
}
