package za.co.pelbeto.web.dto.session;

import lombok.Getter;
import lombok.Setter;
import za.co.pelbeto.web.dto.PackingGroupDTO;

import java.util.UUID;

/**
 * A stored pack instruction group: a packing group with its id and checksum.
 */
@Getter
@Setter
public class PackInstructionGroupDTO extends PackingGroupDTO
{
    private UUID id;
    private Integer checksum;
    private Integer missingGraders;
}
