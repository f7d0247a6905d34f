package za.co.pelbeto.client.graders;

import lombok.Getter;
import lombok.Setter;
import za.co.pelbeto.client.JsonBean;
import za.co.pelbeto.constants.enumerations.UWEGraderConnectionProperties;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A grader server: one serial connection shared by the graders on it.
 */
@JsonBean
@Getter
@Setter
public class Server<J extends Server<J>> {
    private Integer serverNumber;
    private ServerConnection connection;
    private UWEGraderConnectionProperties<?> properties;
    private Collection<Grader> graders = new ArrayList<>();
}
