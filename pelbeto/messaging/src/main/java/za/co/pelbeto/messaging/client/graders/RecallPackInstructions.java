package za.co.pelbeto.messaging.client.graders;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import za.co.pelbeto.messaging.client.GraderMessage;

/**
 * Loads pack instructions into a grader's five product slots, each by file number with the checksum the grader
 * must hold for it. Frame: {@code *RPI,grader,index0,checksum0,...,index4,checksum4}; an empty slot has index 0 and
 * no checksum. The pack-instruction group is not in the frame; it travels with the command so the grader's
 * acknowledgement can be matched to it.
 */
@Getter
public class RecallPackInstructions extends GraderMessage {
    @Setter
    private UUID packInstructionGroupId;
    private int product0Index;
    private int product1Index;
    private int product2Index;
    private int product3Index;
    private int product4Index;
    private Integer product0Checksum;
    private Integer product1Checksum;
    private Integer product2Checksum;
    private Integer product3Checksum;
    private Integer product4Checksum;

    public RecallPackInstructions() {
    }

    public RecallPackInstructions(Integer delay, Integer retry, Integer timeout, Integer retryLimit, int comPort, Integer serverNumber) {
        super(delay, retry, timeout, retryLimit, comPort, serverNumber);
    }

    /**
     * @param slot       0..4, for instructions 1..5
     * @param fileNumber the instruction's file number; null leaves the slot empty (0)
     * @param checksum   the checksum stored with the instruction
     */
    public void setProduct(int slot, Integer fileNumber, Integer checksum) {
        int index = fileNumber == null ? 0 : fileNumber;
        switch (slot) {
            case 0 -> { product0Index = index; product0Checksum = checksum; }
            case 1 -> { product1Index = index; product1Checksum = checksum; }
            case 2 -> { product2Index = index; product2Checksum = checksum; }
            case 3 -> { product3Index = index; product3Checksum = checksum; }
            case 4 -> { product4Index = index; product4Checksum = checksum; }
            default -> throw new IllegalArgumentException("Product slot must be 0..4: " + slot);
        }
    }

    @Override
    protected String code() {
        return "RPI";
    }

    @Override
    protected List<?> fields() {
        List<Object> fields = new ArrayList<>();
        fields.add(product0Index);
        fields.add(product0Checksum);
        fields.add(product1Index);
        fields.add(product1Checksum);
        fields.add(product2Index);
        fields.add(product2Checksum);
        fields.add(product3Index);
        fields.add(product3Checksum);
        fields.add(product4Index);
        fields.add(product4Checksum);
        return fields;
    }

    @Override
    protected void readFields(String[] fields) {
        for (int slot = 0; slot < 5; slot++) {
            setProduct(slot, integer(field(fields, slot * 2)), integer(field(fields, slot * 2 + 1)));
        }
    }

    /** Reads a logged RPI frame ("RPI,..." or "*RPI,..."). */
    public void deconstructMessage(String frame) {
        read(frame);
    }
}
