/*
 * Holds a packing shed's summary of one packing session (names, dates, season, status and
 * completed set-up steps), filled through chained setters. Equality and hashing go by session id
 * alone, so a shed's set of entries holds one entry per session.
 */
package za.co.pelbeto.client.session;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import za.co.pelbeto.client.JsonBean;
import za.co.pelbeto.client.KeepOffset;
import za.co.pelbeto.constants.enumerations.PackingSessionStatus;

import java.time.OffsetDateTime;
import java.util.UUID;

/**
 * A packing shed's entry for one of its packing sessions. Entries are equal by session id.
 */
@JsonBean
@Getter
@Setter
@Accessors(chain = true)
public class PackingSessionMetaData {
    private UUID packingSessionId;
    private String packingSessionName;
    private String reportName;
    @KeepOffset
    private OffsetDateTime packingSessionPlanningDate;
    @KeepOffset
    private OffsetDateTime packingSessionStartDate;
    @KeepOffset
    private OffsetDateTime packingSessionEndDate;
    private Integer packingSessionSeason;
    private PackingSessionStatus status;
    private PackingSessionCompletedSteps steps;

    @Override
    public boolean equals(Object o) {
        // Two entries without an id are equal only when they are the same object.
        return this == o || o instanceof PackingSessionMetaData m && packingSessionId != null
                && packingSessionId.equals(m.packingSessionId);
    }

    @Override
    public int hashCode() {
        // Without an id, the identity hash matches the identity-only equality above, so entries
        // without an id stay distinct in hash sets.
        return packingSessionId == null ? System.identityHashCode(this) : packingSessionId.hashCode();
    }
}
