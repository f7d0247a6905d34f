/*
 * A mutable Lombok bean with generated getters and setters and no logic of its own; its fields
 * group into station identity, weighed totals, scanned totals and waste totals, and nothing here
 * keeps those totals consistent with each other.
 */
package za.co.pelbeto.web.dto;

import lombok.Getter;
import lombok.Setter;

import java.time.LocalDateTime;

/**
 * A station's running totals for the stations details list.
 */
@Getter
@Setter
public class StationDetailsDTO
{
    private String id;
    private Integer graderNumber;
    private Integer stationNumber;
    private String stationFullName;
    private String stationShortName;
    private String lineName;
    private int staffCountAtStation;

    private int weighedBoxes;
    private int weighedPallets;
    private double weighedEkwCount;
    private double weighedEkwEquivalent;
    private long totalWeighedCount;
    private double totalWeighedWeight;
    private LocalDateTime timeOfLastWeighedTransaction;

    private int scannedBoxes;
    private int scannedPallets;
    private double scannedEkwCount;
    private double scannedEkwEquivalent;
    /**
     * A boxed Double, so it is null until set, unlike the primitive weighed count, which starts at
     * 0.
     */
    private Double totalScannedCount;
    private double totalScannedWeight;
    private LocalDateTime timeOfLateScannedTransaction;

    private long totalWasteCount;
    private double totalWasteWeight;
    private double wastePercentageScale;
    private double wastePercentageBarcode;
}
