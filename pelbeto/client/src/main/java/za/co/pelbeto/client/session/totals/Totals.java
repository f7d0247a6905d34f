package za.co.pelbeto.client.session.totals;

import lombok.Getter;
import za.co.pelbeto.client.JsonBean;
import za.co.pelbeto.client.KeepOffset;
import za.co.pelbeto.client.PackingMeasurementUnit;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.web.dto.session.PackingSessionBonusStructureDTO;

import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.TreeMap;

/**
 * Running totals of measurement units (scale, barcode or waste) for one pack instruction at one level (session,
 * line, station, timesheet), with one bucket of the same kind per hour. EKW and bonus values are derived from the
 * counts, the pack instruction and the bonus structure, so they follow any relink of either.
 */
@JsonBean
@Getter
public abstract class Totals<J extends Totals<J>> {
    private int unitCount;
    private double unitWeighedKg;
    /** Kept with the totals so the pack instruction can be relinked from the farm after a load. */
    private Integer packInstructionFileNumber;
    private PackInstruction packInstruction;
    private PackingSessionBonusStructureDTO bonusStructure;
    @KeepOffset
    private OffsetDateTime timeOfFirstWeighedTransaction;
    @KeepOffset
    private OffsetDateTime timeOfLastTransaction;
    /** Keyed by the unit's creation time cut to the hour, in the unit's own offset. */
    private TreeMap<OffsetDateTime, J> perHourTotals = new TreeMap<>();

    protected abstract J newTotals();

    @SuppressWarnings("unchecked")
    protected J self() {
        return (J) this;
    }

    public J setUnitCount(int unitCount) {
        this.unitCount = unitCount;
        return self();
    }

    public J setUnitWeighedKg(double unitWeighedKg) {
        this.unitWeighedKg = unitWeighedKg;
        return self();
    }

    public J setPackInstruction(PackInstruction packInstruction) {
        this.packInstruction = packInstruction;
        if (packInstruction != null && packInstruction.getFileNumber() != null) {
            packInstructionFileNumber = packInstruction.getFileNumber();
        }
        return self();
    }

    public J setBonusStructure(PackingSessionBonusStructureDTO bonusStructure) {
        this.bonusStructure = bonusStructure;
        return self();
    }

    /**
     * Adds the unit to these totals and to the bucket of its hour. A negative count or weight subtracts. A unit
     * without a creation time (a correction) changes only the totals.
     */
    public void addMeasurementUnit(PackingMeasurementUnit unit) {
        add(unit);
        if (unit.getCreatedDate() != null) {
            perHourTotals.computeIfAbsent(unit.getCreatedDate().truncatedTo(ChronoUnit.HOURS), hour -> newBucket())
                         .add(unit);
        }
    }

    /** An empty bucket for one hour, with this result's pack instruction and bonus structure. */
    protected J newBucket() {
        return newTotals().setPackInstruction(packInstruction).setBonusStructure(bonusStructure);
    }

    protected void add(PackingMeasurementUnit unit) {
        unitCount += unit.getCount();
        unitWeighedKg += unit.getKgs();
        OffsetDateTime at = unit.getCreatedDate();
        if (at != null) {
            if (timeOfFirstWeighedTransaction == null || at.isBefore(timeOfFirstWeighedTransaction)) {
                timeOfFirstWeighedTransaction = at;
            }
            if (timeOfLastTransaction == null || at.isAfter(timeOfLastTransaction)) {
                timeOfLastTransaction = at;
            }
        }
    }

    /** The total kg of the units (the weighed kg); a negative unit built from it cancels these totals. */
    public double getUnitWeight() {
        return unitWeighedKg;
    }

    /** The bonus structure's target EKW (numberOfUnitsOfTargetReachEKW), 0 without a bonus structure. */
    public double getTarget() {
        return ResultsHolder.targetEkw(bonusStructure);
    }

    /**
     * EKW of the units: the instruction's unit weight times the count, over the bonus structure's kg per EKW
     * (targetReachEKW). Without a unit weight the weighed kg is used; without kg per EKW it is 0.
     */
    public double getEkwCount() {
        double kg = packInstruction != null && packInstruction.getUnitWeight() > 0
                ? packInstruction.getUnitWeight() * unitCount : unitWeighedKg;
        return ekw(kg);
    }

    /** EKW equivalent of the weighed kg. */
    public double getEkwEquivalent() {
        return ekw(unitWeighedKg);
    }

    /** EKW above the target. */
    public double getBonusEkw() {
        return Math.max(0, getEkwCount() - getTarget());
    }

    /** Bonus EKW at the instruction's cents per staff member. */
    public double getBonusCents() {
        return packInstruction == null ? 0 : getBonusEkw() * packInstruction.getCentsBonusPerStaffMember();
    }

    /** Full boxes of the units (the instruction's units per box). */
    protected int getBoxes() {
        return packInstruction == null || packInstruction.getUnitsPerBox() <= 0 ? 0 : unitCount / packInstruction.getUnitsPerBox();
    }

    /** Full pallets of the units (the instruction's units per pallet). */
    protected int getPallets() {
        return packInstruction == null || packInstruction.getUnitsPerPallet() <= 0 ? 0 : unitCount / packInstruction.getUnitsPerPallet();
    }

    private double ekw(double kg) {
        double kgPerEkw = bonusStructure == null ? 0 : number(bonusStructure.getTargetReachEKW());
        return kgPerEkw > 0 ? kg / kgPerEkw : 0;
    }

    static double number(Number value) {
        return value == null ? 0 : value.doubleValue();
    }
}
