/*
 * Drives the session server's bonus and staff-login jobs through the ServerHarness request helpers
 * on copies of the seed session, then checks both the replies and what the jobs change or publish.
 * The bonus tests weigh a copy at three levels so that a reapplied bonus can be checked at each of
 * them, together with the waste multipliers. The login test feeds a UID timesheet handoff and
 * checks the station login slots, the LIO frames queued for the graders and the uid log. Each job
 * is also given a bad message and must answer with code 500.
 */
package za.co.seltavia.assist.session.server;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.constants.actions.SessionAction;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;
import static za.co.seltavia.assist.session.server.MeasurementJobsTest.*;
import static za.co.seltavia.assist.session.server.ServerHarness.*;

/** The session bonus and the staff logins from the UID timesheet handoff. */
class BonusAndLoginJobsTest {

    /** A started copy with 500 units of the 2 kg instruction (1000 kg) and one waste unit weighed at station 0. */
    private static PackingSession<?> weighedSession() throws Exception {
        PackingSession<?> ps = sessionCopy(true);
        var pi3 = farm().getPackInstruction(3);
        // The same units go into the session, the line holding station 0 and station 0 itself,
        // because each level keeps its own results and the tests check totals at every one of
        // them.
        for (var level : List.of(ps, ps.getLine(ps.getStation(0)), ps.getStation(0))) {
            level.getScaleResult(pi3).addMeasurementUnit(unit(3, 500, 1000.0, false));
            level.getWasteResult().addMeasurementUnit(unit(null, 1, 0.2, false));
        }
        return ps;
    }

    @Test
    void getSessionBonusSendsTheBonusStructureToTheWeb() throws Exception {
        PackingSession<?> ps = sessionCopy(false);
        // Nothing else is sent, so the 15 and 60 checked below are the copied session's own bonus
        // figures.
        assertEquals("success", request("GetSessionBonus", message(ps, Map.of())));
        JsonNode web = ResultsFixture.web("session-bonus-service", ps.getId());
        assertEquals(15.0, web.at("/data/data/targetReachEKW").asDouble());
        assertEquals(60, web.at("/data/data/numberOfUnitsOfTargetReachEKW").asInt());
        assertTrue(web.get("sendToGroup").asBoolean());
        assertEquals(500, failureCode("GetSessionBonus", message(null, Map.of())), "unknown session");
    }

    @Test
    void setSessionBonusReappliesTheBonusToEveryResultAndTellsTheStaff() throws Exception {
        PackingSession<?> ps = weighedSession();
        String bonus = "{\"targetReachEKW\":10,\"numberOfUnitsOfTargetReachEKW\":50}";
        assertEquals("success", request("SetSessionBonus", message(ps, Map.of("bonus", bonus))));
        assertEquals("SessionMetaDataDoneConfigureBonusStructure", awaitAbout("FarmUpdate", ps, 1).get(0).get("farmAction").asText());
        // There is one StaffUpdate per staff member, 101 and 102; they are compared as a set
        // because their arrival order is not fixed.
        List<JsonNode> staff = awaitAbout("StaffUpdate", ps, 2);
        assertEquals(Set.of(101, 102), Set.of(staff.get(0).at("/serverMessage/data/staffNumber").asInt(),
                staff.get(1).at("/serverMessage/data/staffNumber").asInt()));
        assertEquals("UpdateTimeSheetBonusStructureAction", staff.get(0).get("staffAction").asText());
        // The staff update carries the bonus as JSON text as well, so it is parsed again to read
        // the new target of 10.
        assertEquals(10.0, JSON.readTree(staff.get(0).at("/serverMessage/data/bonus").asText()).get("targetReachEKW").asDouble());
        for (var level : List.of(ps, ps.getLine(ps.getStation(0)), ps.getStation(0))) {
            // The same totals are expected at all three levels because weighedSession put
            // identical units into each; with this bonus the units come to 100 EKW, 50 of them
            // bonus EKW worth 250 cents.
            assertEquals(100.0, level.getScaleTotalEkwCount(), 1e-9);
            assertEquals(50.0, level.getScaleTotalBonusEkw(), 1e-9);
            assertEquals(250.0, level.getScaleTotalBonusCents(), 1e-9);
        }
        assertEquals(4, ps.getWasteResult().getStaffMultiplier(), "waste is shared by the session's four stations");
        assertEquals(4, ps.getLine(ps.getStation(0)).getWasteResult().getStaffMultiplier());

        // bonus text that is no JSON fails the request and changes nothing
        assertEquals(500, failureCode("SetSessionBonus", message(ps, Map.of("bonus", "{targetReachEKW"))));
        // The target of 10 is still the one from the successful call above.
        assertEquals(10.0, ps.getBonusStructure().getTargetReachEKW());
    }

    @Test
    void reloadADayReappliesTheBonusFromTheMessage() throws Exception {
        PackingSession<?> ps = weighedSession();
        String bonus = "{\"targetReachEKW\":20,\"numberOfUnitsOfTargetReachEKW\":40}";
        assertEquals("success", request("SessionUpdate", action(SessionAction.ReloadADayAction, message(ps, Map.of("bonus", bonus)))));
        // A different bonus, a target of 20 over 40 units, changes the totals: the session now
        // counts 50 EKW and station 0 earns 10 bonus EKW, while the waste multiplier stays at 4.
        assertEquals(50.0, ps.getScaleTotalEkwCount(), 1e-9);
        assertEquals(10.0, ps.getStation(0).getScaleTotalBonusEkw(), 1e-9);
        assertEquals(4, ps.getWasteResult().getStaffMultiplier());
        assertEquals(500, failureCode("SessionUpdate", action(SessionAction.ReloadADayAction, message(null, Map.of("bonus", bonus)))),
                "unknown session");
    }

    @Test
    void uidTimesheetProcessedSetsTheLoginSlotsAndSendsTheGradersTheirLogins() throws Exception {
        PackingSession<?> ps = sessionCopy(false);
        // Station 1 starts with 102 in its first slot so that the CLOCK_OUT_OTHER entry below has
        // someone to remove.
        ps.getStation(1).setStaffLoggedIn(ps.getId(), 102, -1, -1, -1, -1);
        List<Map<String, Object>> acted = List.of(
                Map.of("stationNumber", 0, "staffId", 103, "action", "CLOCK_IN_SOURCE", "uidIndex", 1),
                Map.of("stationNumber", 1, "staffId", 102, "action", "CLOCK_OUT_OTHER", "uidIndex", 1));
        assertEquals("success", request("UID.TimesheetProcessed", message(ps, Map.of("acted", acted, "stationNumber", 0))));

        // Station 0 keeps 101 and 102 and gains 103 in the next free slot; unused slots hold -1.
        assertArrayEquals(new Integer[]{101, 102, 103, -1, -1}, ps.getStation(0).getStaffLoggedIn(ps.getId()));
        assertArrayEquals(new Integer[]{-1, -1, -1, -1, -1}, ps.getStation(1).getStaffLoggedIn(ps.getId()));
        List<JsonNode> out = awaitAbout("AddPriorityMessage", ps, 2);
        // After the grader number a LIO frame has five slots of four fields: the three logged-in
        // staff fill the first three, and each empty slot reads 0,,,0. Grader 2 gets an all-empty
        // frame because station 1 is now empty.
        String clockedIn = "*LIO,1,3,Anna,1B2C3D,0,3,Ben,1B2C3E,0,1,Cara,1B2C3F,0,0,,,0,0,,,0";
        assertEquals(Set.of(clockedIn, "*LIO,2,0,,,0,0,,,0,0,,,0,0,,,0,0,,,0"),
                Set.of(out.get(0).at("/data/txMessage/message").asText(), out.get(1).at("/data/txMessage/message").asText()));
        assertEquals(1, out.get(0).at("/data/comPort").asInt());
        // The uid log records the frame sent for station 0 in this bracketed form.
        assertTrue(Files.readString(Path.of("logs/uid.log")).contains("[LIO station 0 -> " + clockedIn + "]"));

        assertEquals(500, failureCode("UID.TimesheetProcessed", message(ps, Map.of("stationNumber", 0))), "no acted list");
    }
}
