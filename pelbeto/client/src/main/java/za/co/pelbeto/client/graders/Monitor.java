package za.co.pelbeto.client.graders;

import lombok.Getter;
import lombok.Setter;
import za.co.pelbeto.client.JsonBean;
import za.co.pelbeto.client.dashboards.DashboardConfig;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A dashboard screen in the shed, showing its slides in turn.
 */
@JsonBean
@Getter
@Setter
public class Monitor {
    private int monitorNumber;
    private Collection<DashboardConfig> slideshow = new ArrayList<>();
}
