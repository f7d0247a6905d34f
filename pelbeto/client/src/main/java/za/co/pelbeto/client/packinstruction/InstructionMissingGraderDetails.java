package za.co.pelbeto.client.packinstruction;

import lombok.Getter;
import lombok.Setter;
import za.co.pelbeto.client.JsonBean;

import java.util.UUID;

/**
 * A grader that does not hold the current version of a pack instruction yet.
 */
@JsonBean
@Getter
@Setter
public class InstructionMissingGraderDetails {
    private Integer stationNumber;
    private UUID graderId;
    private Integer graderNumber;
    private UUID lineId;
    private String lineName;
    private String status;
    private String note;
}
