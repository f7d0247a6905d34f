package za.co.pelbeto.web.dto.session;

import lombok.Getter;
import lombok.Setter;

/**
 * A session's bonus settings: the kilograms that make one EKW, the session target in EKW units and the dashboard
 * and alert switches.
 */
@Getter
@Setter
public class PackingSessionBonusStructureDTO
{
    private String sessionName;
    /**
     * Kilograms per EKW unit.
     */
    private double targetReachEKW;
    /**
     * The session target, in EKW units.
     */
    private Integer numberOfUnitsOfTargetReachEKW;
    private boolean wasteAsEKW;
    private boolean showWasteAverageLine;
    private boolean showAverageEkw;
    private boolean showPackInstructionBoxAlerts;
    private boolean showPackInstructionPalletAlerts;
    private boolean startDashboardsOnStart;
}
