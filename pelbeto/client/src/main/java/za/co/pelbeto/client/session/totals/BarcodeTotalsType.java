/*
 * Gives the shared Totals counters scanned names, so barcode results read like their weighed
 * counterparts; each getter only delegates to the inherited value.
 */
package za.co.pelbeto.client.session.totals;

import za.co.pelbeto.client.JsonBean;

/**
 * Totals of scanned (barcode) units.
 */
@JsonBean
public class BarcodeTotalsType extends Totals<BarcodeTotalsType> {
    /**
     * Totals.newBucket builds each hourly bucket through this, so the hour buckets are barcode
     * totals too.
     */
    @Override
    protected BarcodeTotalsType newTotals() {
        return new BarcodeTotalsType();
    }

    public int getScannedBoxes() {
        return getBoxes();
    }

    public int getScannedPallets() {
        return getPallets();
    }

    public double getScannedBonusEkw() {
        return getBonusEkw();
    }

    public double getScannedEkwCount() {
        return getEkwCount();
    }

    public double getScannedEkwEquivalent() {
        return getEkwEquivalent();
    }

    public double getScannedBonusCents() {
        return getBonusCents();
    }

    public int getTotalScannedCount() {
        return getUnitCount();
    }

    public double getTotalScannedWeight() {
        return getUnitWeighedKg();
    }
}
