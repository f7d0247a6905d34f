package za.co.pelbeto.constants.enumerations;

import lombok.Getter;
import lombok.Setter;

/**
 * Serial timing of a graders' server: delay, retries and timeout for general messages, and the same for the gap
 * messages (log-out of all staff). Each may be unset (null).
 */
@Getter
@Setter
public class UWEGraderConnectionProperties<J extends UWEGraderConnectionProperties<J>> {
    private Integer generalMessageDelay;
    private Integer generalMessageRetry;
    private Integer generalMessageTimeout;
    private Integer gapMessageDelay;
    private Integer gapMessageRetry;
    private Integer gapMessageTimeout;
}
