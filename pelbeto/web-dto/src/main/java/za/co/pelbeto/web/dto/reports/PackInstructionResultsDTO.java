package za.co.pelbeto.web.dto.reports;

import lombok.Getter;
import lombok.Setter;
import za.co.pelbeto.web.dto.session.ResultsDTO;

import java.time.LocalDateTime;
import java.util.TreeMap;

/**
 * Pack-instruction results for reports: the web row plus the per-hour buckets of the results it was made from.
 */
@Getter
@Setter
public class PackInstructionResultsDTO extends za.co.pelbeto.web.dto.PackInstructionResultsDTO
{
    private TreeMap<LocalDateTime, ResultsDTO> perHourWeighedTotals;
    private TreeMap<LocalDateTime, ResultsDTO> perHourScannedTotals;
}
