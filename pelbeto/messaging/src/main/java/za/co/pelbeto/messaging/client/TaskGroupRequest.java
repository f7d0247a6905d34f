package za.co.pelbeto.messaging.client;

import lombok.Getter;
import lombok.Setter;

/**
 * A titled group of grader commands that are sent together.
 */
@Getter
@Setter
public class TaskGroupRequest {
    private String title;
}
