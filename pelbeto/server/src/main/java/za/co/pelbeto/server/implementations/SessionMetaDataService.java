/*
 * Keeps a JSON list for each pack shed of its packing sessions' names, statuses and results, and
 * builds those entries from the sessions that PackingSessionService returns.
 * refreshSessionsMetaData rebuilds a shed's whole list from the session arrangements.
 * updateSessionsMetaData overwrites the list with one the caller supplies, and
 * getPackingShedSessionMetaData reads it back. processMetaData deduplicates single entries and
 * fills in missing names and statuses, while attachResultsFromSession copies a session's totals
 * onto an entry. Every method wraps its work in a lazy Uni, so reads and writes happen only on
 * subscription.
 */
package za.co.pelbeto.server.implementations;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.memory.ArrangementRecord;
import com.guicedee.activitymaster.fsdm.client.memory.ResourceItemRecord;
import io.smallrye.mutiny.Uni;
import lombok.extern.log4j.Log4j2;
import org.hibernate.reactive.mutiny.Mutiny;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.constants.enumerations.PackingSessionStatus;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.ISessionMetaDataService;
import za.co.pelbeto.web.dto.session.PackingSessionMetaDataDTO;
import za.co.pelbeto.web.dto.session.ResultsDTO;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A shed's session list is the JSON array in its "SessionMetaDataJson" resource item (id: the shed's metadata item
 * id, which is the shed's own id; value "metadata"). Each entry carries the session's report name, status and
 * results.
 */
@Log4j2
public class SessionMetaDataService implements ISessionMetaDataService {
    public static final String METADATA_TYPE = "SessionMetaDataJson";
    /**
     * Jackson type token, so the stored array is read back as a list of DTOs rather than a list of
     * maps.
     */
    private static final TypeReference<List<PackingSessionMetaDataDTO>> LIST = new TypeReference<>() {};

    private final PackingSessionService sessions;

    @Inject
    public SessionMetaDataService(PackingSessionService sessions) {
        this.sessions = sessions;
    }

    /** The shed's sessions in planning order. */
    @Override
    public Uni<List<PackingSessionMetaDataDTO>> refreshSessionsMetaData(Mutiny.Session session, UUID packshedId) {
        return Uni.createFrom().item(() -> {
            // Walks every session arrangement, looks each session up by its id and keeps the ones
            // belonging to this shed; sessions that cannot be loaded drop out. Planning dates sort
            // ascending with undated sessions first, and the sort is stable. For example, dates
            // null, day 3, day 1 come out as null, day 1, day 3.
            List<PackingSessionMetaDataDTO> list = Records.arrangements(PackingSessionService.SESSION_TYPE)
                    .map(ArrangementRecord::getUuid).map(sessions::getSession)
                    .filter(ps -> ps != null && packshedId.equals(ps.getPackshedId()))
                    .sorted(Comparator.comparing(PackingSession::getPlanningDate, Comparator.nullsFirst(Comparator.naturalOrder())))
                    .map(SessionMetaDataService::toMetaData).toList();
            // Stored under the shed id as given, which is the same key itemId yields when the shed
            // has no separate metadata item id.
            return store(packshedId, list);
        });
    }

    @Override
    public Uni<PackingSessionMetaDataDTO> processMetaData(Mutiny.Session session, PackingSessionMetaDataDTO metaData, AtomicBoolean first,
            Set<UUID> metadataIds, PackingShed<?> packingShed, IPackingSessionService<?> packingSessionService,
            TreeSet<PackingSessionMetaDataDTO> uniqueMetaData) {
        return Uni.createFrom().item(() -> {
            // Only logs; the flag is read here but left for the caller to clear.
            if (first.get()) {
                log.info("Taking the raw session metadata of shed {}", packingShed.getName());
            }
            // Set.add returns false for an id already seen. So for ids A, B, A, the second A comes
            // back unchanged and is not added to uniqueMetaData. Entries without an id are skipped
            // the same way.
            if (metaData.getPackingSessionId() == null || !metadataIds.add(metaData.getPackingSessionId())) {
                return metaData;
            }
            // Looked up through the service the caller passes, not the injected one.
            PackingSession<?> ps = packingSessionService.getSession(metaData.getPackingSessionId());
            if (ps != null) {
                // Only missing fields are filled: a stored report name or status wins over the
                // session's current one. When the session is gone, the entry is kept with what it
                // already has.
                metaData.setReportName(metaData.getReportName() == null ? ps.getReportName() : metaData.getReportName());
                metaData.setStatus(metaData.getStatus() == null ? status(ps) : metaData.getStatus());
            }
            uniqueMetaData.add(metaData);
            return metaData;
        });
    }

    @Override
    public Uni<List<PackingSessionMetaDataDTO>> updateSessionsMetaData(Mutiny.Session session, PackingShed<?> packingShed,
            List<PackingSessionMetaDataDTO> metaData) {
        // Replaces the shed's stored list outright, so any entries not in metaData are lost.
        return Uni.createFrom().item(() -> store(itemId(packingShed), metaData));
    }

    @Override
    public Uni<PackingSessionMetaDataDTO> attachResultsFromSession(Mutiny.Session session, PackingSessionMetaDataDTO metaData) {
        return Uni.createFrom().item(() -> {
            PackingSession<?> ps = sessions.getSession(metaData.getPackingSessionId());
            // A missing session fails the Uni with this exception instead of yielding the entry
            // without results.
            if (ps == null) {
                throw new IllegalStateException("No packing session " + metaData.getPackingSessionId());
            }
            // Results are rebuilt from the session each time and replace any results already on
            // the entry.
            metaData.setResults(results(ps));
            return metaData;
        });
    }

    @Override
    public Uni<List<PackingSessionMetaDataDTO>> getPackingShedSessionMetaData(Mutiny.Session session, PackingShed<?> packingShed) {
        return Uni.createFrom().item(() -> {
            ResourceItemRecord item = Records.item(itemId(packingShed));
            // A missing item and bytes that read as null both give an empty list.
            List<PackingSessionMetaDataDTO> list = item == null ? null : Records.read(item.getBytes(), LIST);
            // Either way a fresh ArrayList is returned, so callers can change it without touching
            // what was read.
            return list == null ? new ArrayList<>() : new ArrayList<>(list);
        });
    }

    private static UUID itemId(PackingShed<?> shed) {
        // Falls back to the shed's own id when it has no metadata item id;
        // Objects.requireNonNullElse throws NullPointerException if both are null.
        return Objects.requireNonNullElse(shed.getSessionMetaDataResourceItemID(), shed.getId());
    }

    private static List<PackingSessionMetaDataDTO> store(UUID itemId, List<PackingSessionMetaDataDTO> list) {
        // No system is passed for this write.
        Records.write(null, itemId, METADATA_TYPE, "metadata", Records.toBytes(list));
        // The copy makes the result modifiable, since the list from refreshSessionsMetaData comes
        // from Stream.toList and is not.
        return new ArrayList<>(list);
    }

    static PackingSessionMetaDataDTO toMetaData(PackingSession<?> ps) {
        PackingSessionMetaDataDTO dto = new PackingSessionMetaDataDTO();
        dto.setPackingSessionId(ps.getId());
        dto.setReportName(ps.getReportName());
        dto.setStatus(status(ps));
        dto.setResults(results(ps));
        return dto;
    }

    /** The session's status, else the one its dates give: ended is finalized, begun is started, else planned. */
    static String status(PackingSession<?> ps) {
        // An explicit status always wins; without one, an end date outranks a start date. So a
        // null status with both dates gives finalized, with only a start date gives started, and
        // with neither gives planned.
        PackingSessionStatus status = ps.getStatus() != null ? ps.getStatus()
                : ps.getEndDate() != null ? PackingSessionStatus.PackingSessionFinalized
                : ps.getStartDate() != null ? PackingSessionStatus.PackingSessionStarted : PackingSessionStatus.PackingSessionPlanned;
        return status.toString();
    }

    static ResultsDTO<?> results(PackingSession<?> ps) {
        ResultsDTO<?> r = new ResultsDTO<>();
        // Needs a session id. The rest copies, unchanged, the session's scale (weighed) and
        // barcode (scanned) totals, its waste totals and its first transaction times.
        r.setPackingSessionId(ps.getId().toString());
        r.setWeighedEkwCount(ps.getScaleTotalEkwCount());
        r.setWeighedEkwEquivalent(ps.getScaleTotalEkwEquivalent());
        r.setWeighedBonusEkw(ps.getScaleTotalBonusEkw());
        r.setWeighedBonusCents(ps.getScaleTotalBonusCents());
        r.setScannedEkwCount(ps.getBarcodeTotalEkwCount());
        r.setScannedEkwEquivalent(ps.getBarcodeTotalEkwEquivalent());
        r.setScannedBonusEkw(ps.getBarcodeTotalBonusEkw());
        r.setScannedBonusCents(ps.getBarcodeTotalBonusCents());
        r.setTotalWeighedCount(ps.getTotalWeighedCount());
        r.setTotalWeighedWeight(ps.getTotalWeighedWeight());
        r.setTotalScannedCount(ps.getTotalScannedCount());
        r.setTotalScannedWeight(ps.getTotalScannedWeight());
        r.setTotalWasteCount(ps.getWasteTotalCount());
        r.setTotalWasteWeight(ps.getWasteTotalKg());
        r.setWastePercentageScale(ps.getScaleWastePercentage());
        r.setWastePercentageBarcode(ps.getBarcodeWastePercentage());
        r.setTimeOfFirstWeighedTransaction(ps.getTimeOfFirstWeighedTransaction());
        r.setTimeOfFirstScannedTransaction(ps.getTimeOfFirstScannedTransaction());
        return r;
    }
}
