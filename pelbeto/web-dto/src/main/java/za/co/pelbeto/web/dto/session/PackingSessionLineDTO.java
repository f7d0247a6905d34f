/*
 * Adds the session-side data to the web-layer line, including separate scale, barcode and waste
 * results; Lombok generates the accessors, and no field is derived from another, so each one is
 * set on its own.
 */
package za.co.pelbeto.web.dto.session;

import lombok.Getter;
import lombok.Setter;
import za.co.pelbeto.web.dto.PackInstructionDTO;
import za.co.pelbeto.web.dto.PackingSessionStationDTO;

import java.util.List;

/**
 * A session line with its pack instruction group, instructions and stations.
 */
@Getter
@Setter
public class PackingSessionLineDTO extends za.co.pelbeto.web.dto.PackingSessionLineDTO
{
    private PackInstructionGroupDTO packInstructionGroupDTO;
    private List<PackInstructionDTO> instructions;
    private List<PackingSessionStationDTO> stations;
    private ResultsDTO<?> scaleResults;
    private ResultsDTO<?> barcodeResults;
    private ResultsDTO<?> wasteResults;
    private Integer missingGraders;
}
