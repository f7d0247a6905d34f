package za.co.pelbeto.client.graders;

import com.guicedee.activitymaster.fsdm.client.services.IArrangementsService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements.IArrangement;
import com.guicedee.client.IGuiceContext;
import io.smallrye.mutiny.Uni;
import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import org.hibernate.reactive.mutiny.Mutiny;
import za.co.pelbeto.client.JsonBean;
import za.co.pelbeto.client.packinstruction.BlockGroup;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packinstruction.PackInstructionGroup;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.totals.BarcodeTotalsType;
import za.co.pelbeto.client.session.totals.PackInstructionResults;
import za.co.pelbeto.client.session.totals.ResultsHolder;
import za.co.pelbeto.client.session.totals.ScaleTotalsType;
import za.co.pelbeto.client.session.totals.SessionTotals;
import za.co.pelbeto.client.session.totals.Totals;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A packing station on a session line, fed by the grader numbered one higher. It keeps its own results, the grader's
 * running counters, and which staff are logged in per packing session.
 */
@JsonBean
@Getter
@Setter
public class Station<J extends Station<J>> extends ResultsHolder {
    /** The working day a station's target is spread over for the moving target. */
    static final Duration TARGET_DAY = Duration.ofHours(8);

    private UUID id;
    private Integer stationNumber;
    private String lineName;
    private int staffCountAtStation;
    private LocalDateTime createdDate;
    private UUID stateId;
    private PackInstructionGroup packInstructionGroup;
    private UUID packInstructionGroupID;
    private String stationUserState;
    private boolean intake;
    private BlockGroup blockGroup;
    /** The grader's running kg per slot: products 0-4 and waste at 5. */
    private Double[] graderIndexRunningTotals = {0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
    /** The grader's running counts per slot: products 0-4 and waste at 5. */
    private Integer[] graderIndexRunningCounts = {0, 0, 0, 0, 0, 0};
    @Setter(AccessLevel.NONE)
    private Integer runningLockout;
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private Map<UUID, Integer[]> staffLoggedIn = new HashMap<>();
    /** Results stored before version 7. */
    private Map<UUID, PackInstructionResults> packInstructionResultsRaw = new LinkedHashMap<>();
    @Getter(AccessLevel.NONE)
    private SessionTotals stationResults;

    public void setRunningLockoutCount(Integer runningLockout) {
        this.runningLockout = runningLockout;
    }

    public SessionTotals getStationResultsRaw() {
        return stationResults;
    }

    /** The staff slots logged in at this station for the packing session (a copy), null when none were set. */
    public Integer[] getStaffLoggedIn(UUID packingSessionId) {
        Integer[] slots = staffLoggedIn.get(packingSessionId);
        return slots == null ? null : slots.clone();
    }

    /** Records the staff slots for the packing session; null clears them. */
    public void setStaffLoggedIn(UUID packingSessionId, Integer... staff) {
        if (staff == null) {
            staffLoggedIn.remove(packingSessionId);
        } else {
            staffLoggedIn.put(packingSessionId, staff.clone());
        }
    }

    /** The grader feeding this station: station 0 is fed by grader 1. */
    public Integer getGraderNumber() {
        return stationNumber == null ? null : stationNumber + 1;
    }

    public String getStationName() {
        return "Station " + getGraderNumber();
    }

    public String getStationShortName() {
        return String.valueOf(getGraderNumber());
    }

    public String getStationFullName() {
        return lineName == null ? getStationName() : lineName + " - " + getStationName();
    }

    /** The grader of this station in the shed, null when the shed has none with its number. */
    public Grader getGrader(PackingShed<?> packingShed) {
        return packingShed == null ? null : packingShed.getGrader(getGraderNumber());
    }

    /** The scale result of the pack instruction, created on first use with the session's bonus structure. */
    public ScaleTotalsType getScaleResult(PackingSession<?> session, PackInstruction packInstruction) {
        ScaleTotalsType result = getScaleResult(packInstruction);
        if (result.getBonusStructure() == null && session != null) {
            result.setBonusStructure(session.getBonusStructure());
        }
        return result;
    }

    /** The barcode result of the pack instruction, created on first use with the session's bonus structure. */
    public BarcodeTotalsType getBarcodeResult(PackingSession<?> session, PackInstruction packInstruction) {
        BarcodeTotalsType result = getBarcodeResult(packInstruction);
        if (result.getBonusStructure() == null && session != null) {
            result.setBonusStructure(session.getBonusStructure());
        }
        return result;
    }

    /** The station's target EKW from its own bonus structure. */
    public double getTargetEkw() {
        return targetEkw(resultsBonusStructure());
    }

    /** The station's target EKW under the session's bonus structure (its own when the session has none). */
    public double getStationTargetWeightEkw(PackingSession<?> session) {
        return session == null || session.getBonusStructure() == null ? getTargetEkw() : targetEkw(session.getBonusStructure());
    }

    /**
     * The share of the target due by now: the time since the session started (up to its end, if ended) over an
     * 8-hour day. It passes 1 on long days; callers cap the moving target at the target. 0 before the start.
     */
    public double getStationMovingTargetRatio(PackingSession<?> session) {
        if (session == null || session.getStartDate() == null) {
            return 0;
        }
        OffsetDateTime until = session.getEndDate() == null ? OffsetDateTime.now() : session.getEndDate();
        long seconds = Math.max(0, Duration.between(session.getStartDate(), until).getSeconds());
        return (double) seconds / TARGET_DAY.getSeconds();
    }

    /** Weighed EKW above the target (the session's when given); above 0 makes a bonus station. */
    public double getScaleBonusEKW(PackingSession<?> session) {
        return Math.max(0, getWeighedEkwCount() - getStationTargetWeightEkw(session));
    }

    /** Scanned EKW above the station's target; above 0 makes a bonus station. */
    public double getBarcodeBonusEKW() {
        return Math.max(0, getScannedEkwCount() - getTargetEkw());
    }

    public double getWeighedEkwCount() {
        return getScaleTotalEkwCount();
    }

    public double getScannedEkwCount() {
        return getBarcodeTotalEkwCount();
    }

    public double getWeighedEkwEquivalent() {
        return getScaleTotalEkwEquivalent();
    }

    public double getScannedEkwEquivalent() {
        return getBarcodeTotalEkwEquivalent();
    }

    public double getTotalWasteWeight() {
        return getWasteTotalKg();
    }

    public int getTotalWasteCount() {
        return getWasteTotalCount();
    }

    public LocalDateTime getTimeOfLateScannedTransaction() {
        return local(last(getBarcodeResults().values(), Totals::getTimeOfLastTransaction));
    }

    public LocalDateTime getTimeOfLastWeighedTransaction() {
        return local(last(getScaleResults().values(), Totals::getTimeOfLastTransaction));
    }

    /** The station's arrangement in the data warehouse (its id is the station id). */
    public Uni<IArrangement<?, ?>> getDb(Mutiny.Session session) {
        IArrangementsService<?> arrangements = IGuiceContext.get(IArrangementsService.class);
        return arrangements.find(session, id);
    }

}
