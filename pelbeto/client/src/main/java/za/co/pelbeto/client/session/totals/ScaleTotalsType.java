/*
 * Weighed totals that add a running lockout count to the shared Totals counters; the other getters
 * rename inherited values for the weighed side.
 */
package za.co.pelbeto.client.session.totals;

import lombok.Getter;
import za.co.pelbeto.client.JsonBean;
import za.co.pelbeto.client.PackingMeasurementUnit;

/**
 * Totals of weighed (scale) units, with the grader lockouts they carried.
 */
@JsonBean
public class ScaleTotalsType extends Totals<ScaleTotalsType> {
    @Getter
    private int locks;

    @Override
    protected ScaleTotalsType newTotals() {
        return new ScaleTotalsType();
    }

    /**
     * Runs the shared counting first, then adds the unit's lockouts. Totals.addMeasurementUnit
     * calls add on these totals and on the unit's hour bucket, so each bucket keeps its own
     * lockout count.
     */
    @Override
    protected void add(PackingMeasurementUnit unit) {
        super.add(unit);
        locks += unit.getLockouts();
    }

    public int getWeighedBoxes() {
        return getBoxes();
    }

    public int getWeighedPallets() {
        return getPallets();
    }

    public double getWeighedBonusEkw() {
        return getBonusEkw();
    }

    public double getWeighedEkwCount() {
        return getEkwCount();
    }

    public double getWeighedEkwEquivalent() {
        return getEkwEquivalent();
    }

    public double getWeighedBonusCents() {
        return getBonusCents();
    }

    public int getTotalWeighedCount() {
        return getUnitCount();
    }

    public double getTotalWeighedWeight() {
        return getUnitWeighedKg();
    }
}
