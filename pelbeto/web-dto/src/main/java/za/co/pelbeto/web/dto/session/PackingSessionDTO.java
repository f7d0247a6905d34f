package za.co.pelbeto.web.dto.session;

import lombok.Getter;
import lombok.Setter;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

/**
 * A packing session with its bonus structure, lines and results.
 */
@Getter
@Setter
public class PackingSessionDTO
{
    private UUID id;
    /**
     * The session's report name.
     */
    private String name;
    private String status;
    private OffsetDateTime planningDate;
    private OffsetDateTime startDate;
    private OffsetDateTime endDate;
    private PackingSessionBonusStructureDTO bonusStructure;
    private List<PackingSessionLineDTO> lines;
    private ResultsDTO<?> results;
}
