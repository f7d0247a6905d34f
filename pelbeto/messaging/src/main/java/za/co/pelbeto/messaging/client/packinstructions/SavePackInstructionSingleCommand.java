package za.co.pelbeto.messaging.client.packinstructions;

import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import za.co.pelbeto.messaging.client.GraderMessage;

/**
 * Stores one pack instruction in a grader under its file number, with the checksum the grader should compute from
 * it. Limits, tare and lockout range are in the pack instruction's own units; the berry weight is in kg.
 * Frame: {@code *SPI,grader,fileIndex,name,berryWeight,lowLimit,highLimit,tare,lockoutRange,lockoutDelay,image1,image2,
 * image3,expectedChecksum}.
 */
@Getter
@Setter
public class SavePackInstructionSingleCommand extends GraderMessage {
    private Integer fileIndex;
    private String name;
    private double berryWeight;
    private double lowLimit;
    private double highLimit;
    private double tare;
    private double lockoutRange;
    private Integer lockoutDelay;
    private Integer image1Index;
    private Integer image2Index;
    private Integer image3Index;
    private Integer expectedChecksum;

    public SavePackInstructionSingleCommand(Integer delay, Integer retry, Integer timeout, Integer retryLimit, int comPort, Integer serverNumber) {
        super(delay, retry, timeout, retryLimit, comPort, serverNumber);
    }

    @Override
    protected String code() {
        return "SPI";
    }

    @Override
    protected List<?> fields() {
        return Arrays.asList(fileIndex, name, berryWeight, lowLimit, highLimit, tare, lockoutRange, lockoutDelay,
                image1Index, image2Index, image3Index, expectedChecksum);
    }
}
