package za.co.pelbeto.client.packinstruction;

import lombok.Getter;
import lombok.Setter;
import za.co.pelbeto.client.JsonBean;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.packshed.PackingShed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The pack instructions of a grader's five product slots (instruction1 is slot 0). Slots may be empty.
 */
@JsonBean
@Getter
@Setter
public class PackInstructionGroup {
    private UUID id;
    private PackInstruction instruction1;
    private PackInstruction instruction2;
    private PackInstruction instruction3;
    private PackInstruction instruction4;
    private PackInstruction instruction5;

    /** The instruction in slot 0-4, null for an empty or unknown slot. */
    public PackInstruction getInstruction(int index) {
        return switch (index) {
            case 0 -> instruction1;
            case 1 -> instruction2;
            case 2 -> instruction3;
            case 3 -> instruction4;
            case 4 -> instruction5;
            default -> null;
        };
    }

    /** Sets slot 0-4; other indexes are ignored. */
    public void setInstruction(int index, PackInstruction instruction) {
        switch (index) {
            case 0 -> instruction1 = instruction;
            case 1 -> instruction2 = instruction;
            case 2 -> instruction3 = instruction;
            case 3 -> instruction4 = instruction;
            case 4 -> instruction5 = instruction;
            default -> { }
        }
    }

    public PackInstruction getInstruction1(Farm<?> farm) {
        return resolve(farm, this::getInstruction1, this::setInstruction1);
    }

    public PackInstruction getInstruction2(Farm<?> farm) {
        return resolve(farm, this::getInstruction2, this::setInstruction2);
    }

    public PackInstruction getInstruction3(Farm<?> farm) {
        return resolve(farm, this::getInstruction3, this::setInstruction3);
    }

    public PackInstruction getInstruction4(Farm<?> farm) {
        return resolve(farm, this::getInstruction4, this::setInstruction4);
    }

    public PackInstruction getInstruction5(Farm<?> farm) {
        return resolve(farm, this::getInstruction5, this::setInstruction5);
    }

    /**
     * The farm's current version of the slot's instruction (by id), which replaces the one in the slot. Null when
     * the slot is empty or the farm lacks it; the slot is then left as it is.
     */
    private static PackInstruction resolve(Farm<?> farm, Supplier<PackInstruction> slot, Consumer<PackInstruction> update) {
        PackInstruction current = slot.get();
        if (current == null || farm == null) {
            return null;
        }
        PackInstruction found = farm.getPackInstruction(current.getId());
        if (found != null) {
            update.accept(found);
        }
        return found;
    }

    /** The filled slots in slot order. */
    public List<PackInstruction> getMappedInstructions() {
        List<PackInstruction> mapped = new ArrayList<>(5);
        for (int i = 0; i < 5; i++) {
            if (getInstruction(i) != null) {
                mapped.add(getInstruction(i));
            }
        }
        return mapped;
    }

    /** Combined checksum of the five slots (file number and checksum of each), so a changed slot changes it. */
    public Integer getChecksum() {
        return Arrays.hashCode(new Object[]{slotKey(instruction1), slotKey(instruction2), slotKey(instruction3),
                slotKey(instruction4), slotKey(instruction5)});
    }

    private static List<Integer> slotKey(PackInstruction instruction) {
        return instruction == null ? null : Arrays.asList(instruction.getFileNumber(), instruction.getChecksum());
    }

    /** The graders of the shed that miss any instruction of this group, each once. */
    public Collection<Grader> getMissingGraderDetails(PackingShed<?> packingShed) {
        Set<Grader> graders = new LinkedHashSet<>();
        for (PackInstruction instruction : getMappedInstructions()) {
            graders.addAll(instruction.getMissingGraderInformation(packingShed));
        }
        return graders;
    }

    /** Groups are equal when they have the same id and the same instructions in each slot (by id). */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PackInstructionGroup g) || !Objects.equals(id, g.id)) {
            return false;
        }
        for (int i = 0; i < 5; i++) {
            if (!Objects.equals(instructionId(getInstruction(i)), instructionId(g.getInstruction(i)))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, instructionId(instruction1), instructionId(instruction2), instructionId(instruction3),
                instructionId(instruction4), instructionId(instruction5));
    }

    private static UUID instructionId(PackInstruction instruction) {
        return instruction == null ? null : instruction.getId();
    }
}
