package za.co.pelbeto.client.barcodes;

import lombok.Getter;
import lombok.Setter;
import za.co.pelbeto.client.JsonBean;

/**
 * Barcodes printed and scanned for a pack instruction (over all days or one day), as the farm server counts them.
 */
@JsonBean
@Getter
@Setter
public class BarcodeBatchSummary {
    private long barcodesCreated;
    private long barcodesScanned;
}
