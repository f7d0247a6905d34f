package za.co.pelbeto.web.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * A packing group as the web client edits it: a name and five pack instruction slots.
 */
@Getter
@Setter
public class PackingGroupDTO
{
    private String name;
    private PackInstructionDTO instruction1;
    private PackInstructionDTO instruction2;
    private PackInstructionDTO instruction3;
    private PackInstructionDTO instruction4;
    private PackInstructionDTO instruction5;
}
