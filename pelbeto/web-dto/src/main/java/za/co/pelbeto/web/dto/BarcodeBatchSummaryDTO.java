package za.co.pelbeto.web.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * Barcodes created and scanned for a pack instruction (overall or for one day).
 */
@Getter
@Setter
public class BarcodeBatchSummaryDTO
{
    private long barcodesCreated;
    private long barcodesScanned;
}
