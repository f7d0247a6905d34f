package za.co.pelbeto.web.dto.session;

import lombok.Getter;
import lombok.Setter;

import java.time.LocalDateTime;
import java.util.TreeMap;

/**
 * Results of a packing session (or one of its lines, stations, totals or hours), with the session's per-hour weighed
 * and scanned buckets keyed by local hour.
 */
@Getter
@Setter
public class ResultsDTO<J extends ResultsDTO<J>> extends za.co.pelbeto.web.dto.ResultsDTO
{
    private TreeMap<LocalDateTime, ResultsDTO> perHourWeighedTotals;
    private TreeMap<LocalDateTime, ResultsDTO> perHourScannedTotals;
}
