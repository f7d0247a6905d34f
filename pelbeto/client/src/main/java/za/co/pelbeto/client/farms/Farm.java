package za.co.pelbeto.client.farms;

import lombok.Getter;
import lombok.Setter;
import za.co.pelbeto.client.JsonBean;
import za.co.pelbeto.client.materials.Material;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packshed.PackingShed;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A farm with its packing sheds, pack instructions and packing materials. Lookups answer null when nothing matches.
 */
@JsonBean
@Getter
@Setter
public class Farm<J extends Farm<J>> {
    private UUID id;
    private String name;
    /** The farm this server runs for. */
    private boolean system;
    private List<PackingShed<?>> packingSheds = new ArrayList<>();
    private List<PackInstruction> packInstructions = new ArrayList<>();
    private List<Material<?>> materials = new ArrayList<>();

    public PackingShed<?> getPackingShed(UUID packshedId) {
        if (packshedId == null) {
            return null;
        }
        return packingSheds.stream().filter(s -> s != null && packshedId.equals(s.getId())).findFirst().orElse(null);
    }

    public PackingShed<?> getPackShed(UUID packshedId) {
        return getPackingShed(packshedId);
    }

    /** The shed the graders of this server belong to: the farm's first shed, null without sheds. */
    public PackingShed<?> getSystemPackingShed() {
        return packingSheds.stream().filter(Objects::nonNull).findFirst().orElse(null);
    }

    public PackInstruction getPackInstruction(UUID id) {
        if (id == null) {
            return null;
        }
        return packInstructions.stream().filter(p -> id.equals(p.getId())).findFirst().orElse(null);
    }

    /** The pack instruction with the file number the graders know it by. */
    public PackInstruction getPackInstruction(Integer fileNumber) {
        if (fileNumber == null) {
            return null;
        }
        return packInstructions.stream().filter(p -> fileNumber.equals(p.getFileNumber())).findFirst().orElse(null);
    }

    /** The material whose image has this number on the graders; 0 is the default material. */
    public Material<?> getMaterialByNumber(int number) {
        return materials.stream()
                        .filter(m -> m.getImages() != null && Integer.valueOf(number).equals(m.getImages().getImageNumber()))
                        .findFirst().orElse(null);
    }
}
