package za.co.pelbeto.web.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * Results for one pack instruction, with the instruction's name, unit weight, box and pallet thresholds and the box
 * alert level ("info", "warning" or "danger") the web client colours the row by.
 */
@Getter
@Setter
public class PackInstructionResultsDTO extends ResultsDTO
{
    private String packInstructionName;
    private double packInstructionUnitKg;
    private int boxCountWarning;
    private int boxCountReached;
    private int palletCountWarning;
    private int palletCountReached;
    private String alertTypeBoxes;
}
