package za.co.pelbeto.web.dto.session;

import lombok.Getter;
import lombok.Setter;

import java.util.Comparator;
import java.util.Objects;
import java.util.UUID;

/**
 * One entry of a pack shed's sessions list. Entries are identified and ordered by session id, so a sorted set keeps
 * one entry per session.
 */
@Getter
@Setter
public class PackingSessionMetaDataDTO implements Comparable<PackingSessionMetaDataDTO>
{
    private static final Comparator<PackingSessionMetaDataDTO> ORDER =
            Comparator.comparing(PackingSessionMetaDataDTO::getPackingSessionId, Comparator.nullsFirst(Comparator.naturalOrder()));

    private UUID packingSessionId;
    private String reportName;
    private String status;
    private ResultsDTO<?> results;

    @Override
    public int compareTo(PackingSessionMetaDataDTO o)
    {
        return ORDER.compare(this, o);
    }

    @Override
    public boolean equals(Object o)
    {
        return this == o || o instanceof PackingSessionMetaDataDTO other && Objects.equals(packingSessionId, other.packingSessionId);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(packingSessionId);
    }
}
