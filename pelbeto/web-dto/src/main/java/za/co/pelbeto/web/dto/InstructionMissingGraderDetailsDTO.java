package za.co.pelbeto.web.dto;

import lombok.Getter;
import lombok.Setter;

import java.util.UUID;

/**
 * A grader that does not yet hold a pack instruction, with where it sits.
 */
@Getter
@Setter
public class InstructionMissingGraderDetailsDTO
{
    private UUID graderId;
    private Integer graderNumber;
    private Integer stationNumber;
    private UUID lineId;
    private String lineName;
    private String status;
    private String note;
}
