package za.co.pelbeto.client.staff;

import lombok.Getter;
import lombok.Setter;
import za.co.pelbeto.client.JsonBean;
import za.co.pelbeto.client.KeepOffset;
import za.co.pelbeto.client.session.totals.BarcodeTotalsType;
import za.co.pelbeto.client.session.totals.ScaleTotalsType;
import za.co.pelbeto.client.session.totals.WasteTotalsType;

import java.time.OffsetDateTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One staff member's stint at a station in a packing session, with the results packed during it (keyed by pack
 * instruction id). Timesheets are equal by id.
 */
@JsonBean
@Getter
@Setter
public class PackingStaffTimesheet {
    private UUID id;
    private Integer staffMemberNumber;
    private Integer stationNumber;
    @KeepOffset
    private OffsetDateTime startDateTime;
    @KeepOffset
    private OffsetDateTime endDateTime;
    private Map<UUID, ScaleTotalsType> scaleResults = new LinkedHashMap<>();
    private Map<UUID, BarcodeTotalsType> barcodeResults = new LinkedHashMap<>();
    private Map<UUID, WasteTotalsType> wasteResults = new LinkedHashMap<>();

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof PackingStaffTimesheet t && id != null && id.equals(t.id);
    }

    @Override
    public int hashCode() {
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
