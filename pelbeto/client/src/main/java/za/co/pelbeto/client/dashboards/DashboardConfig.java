package za.co.pelbeto.client.dashboards;

import lombok.Getter;
import lombok.Setter;
import za.co.pelbeto.client.JsonBean;

/**
 * One dashboard (a monitor slide or the shed default): the inclusive range of stations it shows, what it shows, and
 * its chart colours.
 */
@JsonBean
@Getter
@Setter
public class DashboardConfig {
    private String dashboardName;
    private Integer startStation = 0;
    private Integer endStation = Integer.MAX_VALUE;
    /** Null shows waste. */
    private Boolean showWaste;
    private boolean showLegend = true;
    private boolean showTitle;
    private String packedColour;
    private String packedBorderColour;
    private String packedTextColour;
    private String bonusColour;
    private String bonusBorderColour;
    private String bonusTextColour;
    private String wasteColour;
    private String wasteBorderColour;
    private String wasteTextColour;
    private String targetLineColour;
    private String targetLineBorderColour;
    private String movingTargetLineColour;
    private String movingTargetUnderColour;
    private String movingTargetUnderColourBorder;
    private String movingTargetUnderPositiveRateColour;
    private String movingTargetUnderPositiveRateColourBorder;
}
