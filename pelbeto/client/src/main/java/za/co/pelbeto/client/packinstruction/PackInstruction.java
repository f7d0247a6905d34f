package za.co.pelbeto.client.packinstruction;

import lombok.Getter;
import lombok.Setter;
import za.co.pelbeto.client.JsonBean;
import za.co.pelbeto.client.barcodes.BarcodeBatchSummary;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.materials.Material;
import za.co.pelbeto.client.packshed.PackingShed;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * A pack instruction: the product a grader slot packs, known to the graders by its file number. Weights and limits
 * are in the graders' units (grams), the unit weight in kg.
 */
@JsonBean
@Getter
@Setter
public class PackInstruction {
    private UUID id;
    private String name;
    private String description;
    private Integer fileNumber;
    private boolean deleted;
    /** The checksum the graders hold for this instruction. */
    private Integer checksum;
    private int berryWeight;
    private int berrySizeLow;
    private int berrySizeHigh;
    private int lowLimit;
    private int highLimit;
    private double unitWeight;
    private int unitsPerPallet;
    private int unitsPerBox;
    private int centsBonusPerStaffMember;
    private int tokenRating;
    private double tokenEkwRate;
    private int tareLowLimit;
    private int tareHighLimit;
    private int lockoutLowLimit;
    private double lockoutDelay;
    private int missingGraders;
    private Material<?> image1;
    private Material<?> image2;
    private Material<?> image3;
    private BarcodeBatchSummary summary;
    private Map<LocalDate, BarcodeBatchSummary> dailySummaries = new TreeMap<>();
    private int boxCountWarning;
    private int boxCountReached;
    private int palletCountWarning;
    private int palletCountReached;
    private List<InstructionMissingGraderDetails> missingGraderInformation = new ArrayList<>();

    public long getTotalPrinted() {
        return summary == null ? 0 : summary.getBarcodesCreated();
    }

    public long getTotalScanned() {
        return summary == null ? 0 : summary.getBarcodesScanned();
    }

    /** The graders of the shed that still miss this instruction (entries whose grader the shed lacks are left out). */
    public List<Grader> getMissingGraderInformation(PackingShed<?> packingShed) {
        List<Grader> graders = new ArrayList<>();
        if (packingShed != null && missingGraderInformation != null) {
            for (InstructionMissingGraderDetails details : missingGraderInformation) {
                Grader grader = packingShed.getGrader(details.getGraderNumber());
                if (grader != null && !graders.contains(grader)) {
                    graders.add(grader);
                }
            }
        }
        return graders;
    }

    /** The three packing material slots (0-2 for image 1-3). */
    public Map<Integer, PackingMaterial> getPackingMaterialsMap() {
        Map<Integer, PackingMaterial> materials = new TreeMap<>();
        materials.put(0, new PackingMaterial(this::getImage1, this::setImage1));
        materials.put(1, new PackingMaterial(this::getImage2, this::setImage2));
        materials.put(2, new PackingMaterial(this::getImage3, this::setImage3));
        return materials;
    }

    /**
     * The checksum of what a save command sends to a grader (file number, name, weights, limits, lockout and image
     * numbers), to compare with the stored one.
     */
    public int generateChecksum() {
        String content = String.join("|", String.valueOf(fileNumber), String.valueOf(name), String.valueOf(berryWeight),
                String.valueOf(lowLimit), String.valueOf(highLimit), String.valueOf(tareLowLimit),
                String.valueOf(lockoutLowLimit), String.valueOf((int) lockoutDelay),
                imageNumber(image1), imageNumber(image2), imageNumber(image3));
        CRC32 crc = new CRC32();
        crc.update(content.getBytes(StandardCharsets.UTF_8));
        return (int) crc.getValue();
    }

    private static String imageNumber(Material<?> material) {
        return material == null || material.getImages() == null ? "" : Objects.toString(material.getImages().getImageNumber(), "");
    }
}
