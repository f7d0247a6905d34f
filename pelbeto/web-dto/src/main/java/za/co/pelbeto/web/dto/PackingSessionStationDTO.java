package za.co.pelbeto.web.dto;

import lombok.Getter;
import lombok.Setter;
import za.co.pelbeto.web.dto.session.PackInstructionGroupDTO;

import java.util.UUID;

/**
 * A station of a session line with its pack instruction group.
 */
@Getter
@Setter
public class PackingSessionStationDTO
{
    private UUID id;
    private Integer stationNumber;
    private Integer graderNumber;
    private String stationFullName;
    private String stationShortName;
    private Integer staffCountAtStation;
    private PackInstructionGroupDTO packInstructionGroup;
}
