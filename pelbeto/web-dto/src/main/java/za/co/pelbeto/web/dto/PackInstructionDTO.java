/*
 * Carries a pack instruction between server and web client as a Lombok getter and setter bean:
 * limits and rates, three material images, barcode totals overall and per day, box and pallet
 * thresholds, and the graders still missing the instruction.
 */
package za.co.pelbeto.web.dto;

import lombok.Getter;
import lombok.Setter;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A pack instruction as the web client sees it. Optional numbers are boxed, so an absent value stays null.
 */
@Getter
@Setter
public class PackInstructionDTO
{
    private UUID id;
    private String name;
    private String description;
    /**
     * The grader file number as decimal text.
     */
    private String fileNumber;
    private Boolean deleted;
    private Integer checksum;

    private Integer berryWeight;
    private Integer berrySizeLow;
    private Integer berrySizeHigh;
    private Integer lowLimit;
    private Integer highLimit;
    private Double unitWeight;
    private Integer unitsPerPallet;
    private Integer unitsPerBox;
    private Integer centsBonusPerStaffMember;
    private Integer tokenRating;
    private Double tokenEkwRate;
    private Integer tareLowLimit;
    private Integer tareHighLimit;
    private Integer lockoutLowLimit;
    private Double lockoutDelay;
    private Integer missingGraders;

    private MaterialDTO image1;
    private MaterialDTO image2;
    private MaterialDTO image3;

    private BarcodeBatchSummaryDTO summary;
    /**
     * One summary per calendar day, keyed by LocalDate; summary holds the counts overall.
     */
    private Map<LocalDate, BarcodeBatchSummaryDTO> dailySummaries;
    /**
     * These thresholds and totals are primitives, so unlike the boxed fields above an unset value
     * reads as 0 rather than null.
     */
    private int boxCountWarning;
    private int boxCountReached;
    private int palletCountWarning;
    private int palletCountReached;
    private long totalPrinted;
    private long totalScanned;

    /**
     * missingGraders is only a count; this list gives each such grader with its station, line and
     * status.
     */
    private List<InstructionMissingGraderDetailsDTO> missingGraderInformation;
}
