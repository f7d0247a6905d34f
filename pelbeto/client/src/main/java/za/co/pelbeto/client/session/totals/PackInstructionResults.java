package za.co.pelbeto.client.session.totals;

import za.co.pelbeto.client.JsonBean;

/**
 * Per pack instruction results as stored before version 7, keyed by pack instruction id.
 */
@JsonBean
public class PackInstructionResults extends SessionTotals {
}
