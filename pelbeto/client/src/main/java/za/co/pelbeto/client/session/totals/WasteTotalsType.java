package za.co.pelbeto.client.session.totals;

import lombok.Getter;
import za.co.pelbeto.client.JsonBean;

/**
 * Totals of waste units. At session and line level the waste is shared by that level's stations, so the target is
 * the per-station target times the staff multiplier (the station count); a station keeps the multiplier 1.
 */
@JsonBean
@Getter
public class WasteTotalsType extends Totals<WasteTotalsType> {
    private int staffMultiplier = 1;

    public WasteTotalsType setStaffMultiplier(int staffMultiplier) {
        this.staffMultiplier = staffMultiplier;
        return this;
    }

    @Override
    protected WasteTotalsType newTotals() {
        return new WasteTotalsType();
    }

    @Override
    protected WasteTotalsType newBucket() {
        return super.newBucket().setStaffMultiplier(staffMultiplier);
    }

    @Override
    public double getTarget() {
        return super.getTarget() * staffMultiplier;
    }

    public double getTotalWasteWeight() {
        return getUnitWeighedKg();
    }
}
