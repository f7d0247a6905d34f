/*
 * Checks the totals arithmetic on its own. It covers adding and cancelling measurement units, EKW,
 * bonus, box and pallet counts, the zero answers given when no bonus structure is set, and hour
 * buckets together with the waste staff multiplier. Its static builders for bonus structures,
 * instructions and units are shared with the other client tests.
 */
package za.co.pelbeto.client;

import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.session.totals.ScaleTotalsType;
import za.co.pelbeto.client.session.totals.WasteTotalsType;
import za.co.pelbeto.web.dto.session.PackingSessionBonusStructureDTO;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class TotalsTest {
    /**
     * A fixed two-hour offset named SAST; the bucketing test sets it against UTC.
     */
    static final ZoneOffset SAST = ZoneOffset.ofHours(2);

    /**
     * The first argument is kg per EKW and the second is the target count of EKW.
     */
    static PackingSessionBonusStructureDTO bonus(double kgPerEkw, int target) {
        PackingSessionBonusStructureDTO bonus = new PackingSessionBonusStructureDTO();
        bonus.setTargetReachEKW(kgPerEkw);
        bonus.setNumberOfUnitsOfTargetReachEKW(target);
        return bonus;
    }

    static PackInstruction instruction(int fileNumber, double unitWeight) {
        PackInstruction pi = new PackInstruction();
        pi.setId(UUID.randomUUID());
        pi.setFileNumber(fileNumber);
        pi.setUnitWeight(unitWeight);
        // With 4 units a box and 20 a pallet, 12 units make 3 boxes and no whole pallet.
        pi.setUnitsPerBox(4);
        pi.setUnitsPerPallet(20);
        // Gives 50 cents for each bonus EKW, which the first test multiplies out.
        pi.setCentsBonusPerStaffMember(50);
        return pi;
    }

    static PackingMeasurementUnit unit(int count, double kgs, OffsetDateTime at) {
        PackingMeasurementUnit unit = new PackingMeasurementUnit();
        unit.setCount(count);
        unit.setKgs(kgs);
        unit.setCreatedDate(at);
        return unit;
    }

    @Test
    void unitsAddUpAndNegativeUnitsSubtract() {
        OffsetDateTime eight = OffsetDateTime.of(2025, 3, 7, 8, 10, 0, 0, SAST);
        ScaleTotalsType totals = new ScaleTotalsType().setPackInstruction(instruction(7, 4.5)).setBonusStructure(bonus(15, 2));
        totals.addMeasurementUnit(unit(10, 46.0, eight));
        totals.addMeasurementUnit(unit(2, 9.0, eight.plusMinutes(30)));

        assertEquals(12, totals.getUnitCount());
        // Weighed kilograms sum the units as given, 46 + 9 = 55, unlike the EKW count, which uses
        // count × unit weight.
        assertEquals(55.0, totals.getUnitWeighedKg(), 1e-9);
        assertEquals(eight, totals.getTimeOfFirstWeighedTransaction());
        assertEquals(eight.plusMinutes(30), totals.getTimeOfLastTransaction());
        // 12 units of 4.5 kg at 15 kg per EKW = 3.6 EKW; target 2 leaves 1.6 bonus EKW at 50 cents each.
        assertEquals(3.6, totals.getEkwCount(), 1e-9);
        // The EKW equivalent comes from weighed kilograms instead: 55 / 15 ≈ 3.67.
        assertEquals(55.0 / 15, totals.getEkwEquivalent(), 1e-9);
        assertEquals(1.6, totals.getBonusEkw(), 1e-9);
        assertEquals(80.0, totals.getBonusCents(), 1e-9);
        assertEquals(3, totals.getWeighedBoxes());
        // 12 units at 20 a pallet are less than one pallet, so the count truncates to 0.
        assertEquals(0, totals.getWeighedPallets());

        // A correction built from the totals (count and unit weight negated, no date) cancels them.
        totals.addMeasurementUnit(unit(-totals.getUnitCount(), -totals.getUnitWeight(), null));
        assertEquals(0, totals.getUnitCount());
        assertEquals(0.0, totals.getUnitWeighedKg(), 1e-9);
        assertEquals(0.0, totals.getBonusEkw(), 1e-9);
        assertEquals(12, totals.getPerHourTotals().firstEntry().getValue().getUnitCount(), "undated units leave the hours alone");
    }

    @Test
    void bonusNeedsABonusStructure() {
        ScaleTotalsType totals = new ScaleTotalsType().setPackInstruction(instruction(7, 4.5)).setUnitCount(100);
        // 100 units without a bonus structure still give 0 EKW, a 0 target and 0 cents.
        assertEquals(0.0, totals.getEkwCount());
        assertEquals(0.0, totals.getTarget());
        assertEquals(0.0, totals.getBonusCents());
    }

    @Test
    void unitsAreBucketedByHourInTheirOwnOffset() {
        OffsetDateTime eight = OffsetDateTime.of(2025, 3, 7, 8, 0, 0, 0, SAST);
        WasteTotalsType waste = new WasteTotalsType().setBonusStructure(bonus(15, 10)).setStaffMultiplier(3);
        waste.addMeasurementUnit(unit(1, 2.0, eight.plusMinutes(5)));
        waste.addMeasurementUnit(unit(1, 3.0, eight.plusMinutes(59)));
        waste.addMeasurementUnit(unit(1, 4.0, eight.plusHours(1)));
        // 08:30 UTC keeps its own offset, so it opens a bucket at 08:00 UTC instead of joining a
        // SAST hour.
        waste.addMeasurementUnit(unit(1, 1.0, OffsetDateTime.of(2025, 3, 7, 8, 30, 0, 0, ZoneOffset.UTC)));

        assertEquals(List.of(eight, eight.plusHours(1), OffsetDateTime.of(2025, 3, 7, 8, 0, 0, 0, ZoneOffset.UTC)),
                List.copyOf(waste.getPerHourTotals().keySet()));
        WasteTotalsType first = waste.getPerHourTotals().get(eight);
        assertEquals(2, first.getUnitCount());
        assertEquals(5.0, first.getTotalWasteWeight(), 1e-9);
        // The bucket inherits its parent totals' staff multiplier of 3.
        assertEquals(3, first.getStaffMultiplier());
        assertEquals(30.0, waste.getTarget(), 1e-9, "waste target is the per-station target times the stations");
        // Waste totals carry no pack instruction, so they have no file number.
        assertNull(first.getPackInstructionFileNumber());
        // 2 + 3 + 4 + 1 = 10 kg over all buckets.
        assertEquals(10.0, waste.getTotalWasteWeight(), 1e-9);
    }
}
