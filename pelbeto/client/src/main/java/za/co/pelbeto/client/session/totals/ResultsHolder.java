package za.co.pelbeto.client.session.totals;

import lombok.Getter;
import za.co.pelbeto.client.JsonBean;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.web.dto.session.PackingSessionBonusStructureDTO;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;

/**
 * The scale, barcode and waste results of one level (session, line or station) and the sums over them. Scale and
 * barcode results are keyed by pack instruction id; waste carries no pack instruction, so the running waste total
 * sits under {@link #WASTE_KEY}. Non-generic, so raw users of the generic levels keep the member types.
 */
@JsonBean
@Getter
public abstract class ResultsHolder {
    /** Key of the running waste total in the waste results. */
    public static final UUID WASTE_KEY = new UUID(0L, 0L);

    private Map<UUID, ScaleTotalsType> scaleResults = new LinkedHashMap<>();
    private Map<UUID, BarcodeTotalsType> barcodeResults = new LinkedHashMap<>();
    private Map<UUID, WasteTotalsType> wasteResults = new LinkedHashMap<>();

    /** The bonus structure of this level, which new results start with: the one on the running waste total. */
    protected PackingSessionBonusStructureDTO resultsBonusStructure() {
        WasteTotalsType waste = wasteResults.get(WASTE_KEY);
        return waste == null ? null : waste.getBonusStructure();
    }

    /** The scale result of the pack instruction, created on first use. */
    public ScaleTotalsType getScaleResult(PackInstruction packInstruction) {
        return scaleResults.computeIfAbsent(key(packInstruction), k -> new ScaleTotalsType()
                .setPackInstruction(packInstruction).setBonusStructure(resultsBonusStructure()));
    }

    /** The barcode result of the pack instruction, created on first use. */
    public BarcodeTotalsType getBarcodeResult(PackInstruction packInstruction) {
        return barcodeResults.computeIfAbsent(key(packInstruction), k -> new BarcodeTotalsType()
                .setPackInstruction(packInstruction).setBonusStructure(resultsBonusStructure()));
    }

    /** The running waste total, created on first use. */
    public WasteTotalsType getWasteResult() {
        WasteTotalsType waste = wasteResults.get(WASTE_KEY);
        if (waste == null) {
            waste = new WasteTotalsType().setBonusStructure(resultsBonusStructure());
            wasteResults.put(WASTE_KEY, waste);
        }
        return waste;
    }

    private static UUID key(PackInstruction packInstruction) {
        return Objects.requireNonNull(Objects.requireNonNull(packInstruction, "pack instruction").getId(), "pack instruction id");
    }

    public int getScaleTotalCount() {
        return count(scaleResults.values());
    }

    public int getScaleTotalBoxes() {
        return sumInt(scaleResults.values(), ScaleTotalsType::getWeighedBoxes);
    }

    public int getScaleTotalPallets() {
        return sumInt(scaleResults.values(), ScaleTotalsType::getWeighedPallets);
    }

    public double getScaleTotalBonusEkw() {
        return sum(scaleResults.values(), Totals::getBonusEkw);
    }

    public double getScaleTotalEkwCount() {
        return sum(scaleResults.values(), Totals::getEkwCount);
    }

    public double getScaleTotalEkwEquivalent() {
        return sum(scaleResults.values(), Totals::getEkwEquivalent);
    }

    public double getScaleTotalBonusCents() {
        return sum(scaleResults.values(), Totals::getBonusCents);
    }

    public int getBarcodeTotalCount() {
        return count(barcodeResults.values());
    }

    public int getBarcodeTotalBoxes() {
        return sumInt(barcodeResults.values(), BarcodeTotalsType::getScannedBoxes);
    }

    public int getBarcodeTotalPallets() {
        return sumInt(barcodeResults.values(), BarcodeTotalsType::getScannedPallets);
    }

    public double getBarcodeTotalBonusEkw() {
        return sum(barcodeResults.values(), Totals::getBonusEkw);
    }

    public double getBarcodeTotalEkwCount() {
        return sum(barcodeResults.values(), Totals::getEkwCount);
    }

    public double getBarcodeTotalEkwEquivalent() {
        return sum(barcodeResults.values(), Totals::getEkwEquivalent);
    }

    public double getBarcodeTotalBonusCents() {
        return sum(barcodeResults.values(), Totals::getBonusCents);
    }

    public int getWasteTotalCount() {
        return count(wasteResults.values());
    }

    public double getWasteTotalKg() {
        return sum(wasteResults.values(), Totals::getUnitWeighedKg);
    }

    public int getTotalScannedCount() {
        return getBarcodeTotalCount();
    }

    public int getTotalWeighedCount() {
        return getScaleTotalCount();
    }

    public double getTotalScannedWeight() {
        return sum(barcodeResults.values(), Totals::getUnitWeighedKg);
    }

    public double getTotalWeighedWeight() {
        return sum(scaleResults.values(), Totals::getUnitWeighedKg);
    }

    /** Waste kg as a percentage of weighed plus waste kg; 0 with neither. */
    public double getScaleWastePercentage() {
        return percentage(getWasteTotalKg(), getTotalWeighedWeight());
    }

    /** Waste kg as a percentage of scanned plus waste kg; 0 with neither. */
    public double getBarcodeWastePercentage() {
        return percentage(getWasteTotalKg(), getTotalScannedWeight());
    }

    private static double percentage(double waste, double packed) {
        double all = waste + packed;
        return all > 0 ? waste * 100.0 / all : 0;
    }

    private static int count(Collection<? extends Totals<?>> totals) {
        return totals.stream().mapToInt(Totals::getUnitCount).sum();
    }

    private static <T> int sumInt(Collection<T> totals, ToIntFunction<? super T> value) {
        return totals.stream().mapToInt(value).sum();
    }

    private static <T> double sum(Collection<T> totals, ToDoubleFunction<? super T> value) {
        return totals.stream().mapToDouble(value).sum();
    }

    /** The bonus structure's target EKW (numberOfUnitsOfTargetReachEKW), 0 without a bonus structure or target. */
    protected static double targetEkw(PackingSessionBonusStructureDTO bonusStructure) {
        Number target = bonusStructure == null ? null : bonusStructure.getNumberOfUnitsOfTargetReachEKW();
        return target == null ? 0 : target.doubleValue();
    }

    /** The time as local date-time, null for null. */
    protected static LocalDateTime local(OffsetDateTime time) {
        return time == null ? null : time.toLocalDateTime();
    }

    /** The earliest of the given times, null when none. */
    protected static OffsetDateTime first(Collection<? extends Totals<?>> totals, Function<Totals<?>, OffsetDateTime> time) {
        return totals.stream().map(time).filter(Objects::nonNull).min(OffsetDateTime::compareTo).orElse(null);
    }

    /** The latest of the given times, null when none. */
    protected static OffsetDateTime last(Collection<? extends Totals<?>> totals, Function<Totals<?>, OffsetDateTime> time) {
        return totals.stream().map(time).filter(Objects::nonNull).max(OffsetDateTime::compareTo).orElse(null);
    }
}
