package za.co.pelbeto.messaging.client.graders;

import za.co.pelbeto.messaging.client.GraderMessage;

/**
 * Clears the staff log-in display of a grader. Frame: {@code *CLD,grader}.
 */
public class ClearLogInDisplay extends GraderMessage {
    public ClearLogInDisplay(Integer delay, Integer retry, Integer timeout, Integer retryLimit, int comPort, Integer serverNumber) {
        super(delay, retry, timeout, retryLimit, comPort, serverNumber);
    }

    @Override
    protected String code() {
        return "CLD";
    }
}
