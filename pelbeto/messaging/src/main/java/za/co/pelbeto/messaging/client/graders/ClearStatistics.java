package za.co.pelbeto.messaging.client.graders;

import za.co.pelbeto.messaging.client.GraderMessage;

/**
 * Sets a grader's production statistics back to zero. Frame: {@code *CLS,grader}.
 */
public class ClearStatistics<J extends ClearStatistics<J>> extends GraderMessage {
    public ClearStatistics() {
    }

    public ClearStatistics(Integer delay, Integer retry, Integer timeout, Integer retryLimit, int comPort, Integer serverNumber) {
        super(delay, retry, timeout, retryLimit, comPort, serverNumber);
    }

    @Override
    protected String code() {
        return "CLS";
    }

    /** Reads a logged CLS frame ("CLS,3" or "*CLS,3"). */
    public void deconstructMessage(String frame) {
        read(frame);
    }
}
