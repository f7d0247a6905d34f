/*
 * Keeps every figure as its own field, including EKW, bonus and percentage values that Totals now
 * derives from counts, the pack instruction and the bonus structure. Nothing here is computed, so
 * each value is exactly what was deserialized.
 */
package za.co.pelbeto.client.session.totals;

import lombok.Getter;
import lombok.Setter;
import za.co.pelbeto.client.JsonBean;
import za.co.pelbeto.client.KeepOffset;

import java.time.OffsetDateTime;

/**
 * Result totals as stored before version 7 (session and station "raw" results). Read from old session JSON and
 * migrated into the scale, barcode and waste totals.
 */
@JsonBean
@Getter
@Setter
public class SessionTotals {
    private int totalScannedCount;
    private int totalWeighedCount;
    private int totalWasteCount;
    private double totalScannedWeight;
    private double totalWeighedWeight;
    private double totalWasteWeight;
    private double scannedEkwCount;
    private double weighedEkwCount;
    private double scannedEkwEquivalent;
    private double weighedEkwEquivalent;
    /**
     * The stored counterpart of ScaleTotalsType's lockout count.
     */
    private int locks;
    /**
     * A stored number, whereas Totals.getTarget derives the target from the bonus structure.
     */
    private double target;
    private double scannedBonusEkw;
    private double scannedBonusCents;
    private double weighedBonusEkw;
    private double weighedBonusCents;
    private int weighedUnits;
    private int weighedBoxes;
    private int weighedPallets;
    private int scannedUnits;
    private int scannedBoxes;
    private int scannedPallets;
    @KeepOffset
    private OffsetDateTime timeOfFirstWeighedTransaction;
    @KeepOffset
    private OffsetDateTime timeOfFirstScannedTransaction;
    /**
     * Stored as read; ResultsHolder recomputes waste percentages from waste kg and packed kg
     * instead.
     */
    private double wastePercentageScale;
    private double wastePercentageBarcode;
    private double weightPercentageScale;
    private double weightPercentageBarcode;
}
