package za.co.pelbeto.web.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * A grader offered for selection as a station.
 */
@Getter
@Setter
public class StationSelectDTO
{
    private String id;
    private Integer graderNumber;
    private Integer stationNumber;
    private String stationFullName;
    private String stationShortName;
    private String status;
    private boolean enabled;
    private boolean selected;
}
