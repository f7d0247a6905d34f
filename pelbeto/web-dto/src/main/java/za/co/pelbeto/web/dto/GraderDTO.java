package za.co.pelbeto.web.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * A grader picked in the web client.
 */
@Getter
@Setter
public class GraderDTO
{
    private Integer graderNumber;
}
