package za.co.pelbeto.messaging.client.graders;

import za.co.pelbeto.messaging.client.GraderMessage;

/**
 * Asks a grader whether it is on line. Frame: {@code *ONL,grader}.
 */
public class OnlineCheck extends GraderMessage {
    public OnlineCheck(Integer delay, Integer retry, Integer timeout, Integer retryLimit, int comPort, Integer serverNumber) {
        super(delay, retry, timeout, retryLimit, comPort, serverNumber);
    }

    @Override
    protected String code() {
        return "ONL";
    }
}
