package za.co.pelbeto.client.graders;

import lombok.Getter;
import lombok.Setter;
import za.co.pelbeto.client.JsonBean;

/**
 * The serial link of a grader server.
 */
@JsonBean
@Getter
@Setter
public class ServerConnection {
    private int comPort;
}
