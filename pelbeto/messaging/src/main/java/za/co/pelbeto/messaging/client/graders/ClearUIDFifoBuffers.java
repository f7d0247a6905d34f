package za.co.pelbeto.messaging.client.graders;

import za.co.pelbeto.messaging.client.GraderMessage;

/**
 * Empties a grader's buffer of RFID tags (UIDs) read but not yet processed. Frame: {@code *CUF,grader}.
 */
public class ClearUIDFifoBuffers extends GraderMessage {
    public ClearUIDFifoBuffers(Integer delay, Integer retry, Integer timeout, Integer retryLimit, int comPort, Integer serverNumber) {
        super(delay, retry, timeout, retryLimit, comPort, serverNumber);
    }

    @Override
    protected String code() {
        return "CUF";
    }
}
