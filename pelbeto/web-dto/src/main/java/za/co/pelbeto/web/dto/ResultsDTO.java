package za.co.pelbeto.web.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Getter;
import lombok.Setter;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Scale (weighed), barcode (scanned) and waste totals as the web client shows them, for a session, a line, a station,
 * a pack instruction or one hour. Numbers default to zero, so an empty instance is the neutral start of a sum.
 */
@Getter
@Setter
public class ResultsDTO
{
    private String packingSessionId;
    private double target;

    private int scannedUnits;
    private int scannedBoxes;
    private int scannedPallets;
    private double scannedBonusEkw;
    private Double scannedEkwCount = 0d;
    private Double scannedEkwEquivalent = 0d;
    private double scannedBonusCents;

    private int weighedUnits;
    private int weighedBoxes;
    private int weighedPallets;
    private double weighedBonusEkw;
    private Double weighedEkwCount = 0d;
    private Double weighedEkwEquivalent = 0d;
    private double weighedBonusCents;

    private int totalWasteCount;
    private double totalWasteWeight;
    private int totalScannedCount;
    private int totalWeighedCount;
    private double totalScannedWeight;
    private double totalWeighedWeight;

    private double wastePercentageScale;
    private double wastePercentageBarcode;
    private double weightPercentageScale;
    private double weightPercentageBarcode;

    private int locks;

    private LocalDateTime timeOfFirstWeighedTransaction;
    private LocalDateTime timeOfFirstScannedTransaction;

    /**
     * Adds another set of totals into this one: counts, weights, EKW, bonus and targets are summed (a missing EKW value
     * counts as zero), and each first-transaction time becomes the earlier of the two. The percentages are ratios and
     * are left as they are.
     */
    public void add(ResultsDTO other)
    {
        if (other == null)
        {
            return;
        }
        target += other.target;
        scannedUnits += other.scannedUnits;
        scannedBoxes += other.scannedBoxes;
        scannedPallets += other.scannedPallets;
        scannedBonusEkw += other.scannedBonusEkw;
        scannedEkwCount = sum(scannedEkwCount, other.scannedEkwCount);
        scannedEkwEquivalent = sum(scannedEkwEquivalent, other.scannedEkwEquivalent);
        scannedBonusCents += other.scannedBonusCents;
        weighedUnits += other.weighedUnits;
        weighedBoxes += other.weighedBoxes;
        weighedPallets += other.weighedPallets;
        weighedBonusEkw += other.weighedBonusEkw;
        weighedEkwCount = sum(weighedEkwCount, other.weighedEkwCount);
        weighedEkwEquivalent = sum(weighedEkwEquivalent, other.weighedEkwEquivalent);
        weighedBonusCents += other.weighedBonusCents;
        totalWasteCount += other.totalWasteCount;
        totalWasteWeight += other.totalWasteWeight;
        totalScannedCount += other.totalScannedCount;
        totalWeighedCount += other.totalWeighedCount;
        totalScannedWeight += other.totalScannedWeight;
        totalWeighedWeight += other.totalWeighedWeight;
        locks += other.locks;
        timeOfFirstWeighedTransaction = earliest(timeOfFirstWeighedTransaction, other.timeOfFirstWeighedTransaction);
        timeOfFirstScannedTransaction = earliest(timeOfFirstScannedTransaction, other.timeOfFirstScannedTransaction);
    }

    private static Double sum(Double a, Double b)
    {
        return (a == null ? 0d : a) + (b == null ? 0d : b);
    }

    private static LocalDateTime earliest(LocalDateTime a, LocalDateTime b)
    {
        if (a == null)
        {
            return b;
        }
        return b == null || !b.isBefore(a) ? a : b;
    }

    /*
     * Code-generation lists of the web client's data types. The server contributes none: each call gives a new empty
     * list, and they are not part of the JSON.
     */

    @JsonIgnore
    public List<String> getAllImportAnnotations()
    {
        return new ArrayList<>();
    }

    @JsonIgnore
    public List<String> getAllFields()
    {
        return new ArrayList<>();
    }

    @JsonIgnore
    public List<String> getAllConstructorParameters()
    {
        return new ArrayList<>();
    }

    @JsonIgnore
    public List<String> getAllConstructorBodies()
    {
        return new ArrayList<>();
    }

    @JsonIgnore
    public List<String> getComponentReferences()
    {
        return new ArrayList<>();
    }
}
