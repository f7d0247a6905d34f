package za.co.pelbeto.server.services;

import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.web.dto.session.PackingSessionMetaDataDTO;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The session list of each pack shed, kept as a JSON array in the shed's "SessionMetaDataJson" resource item (whose
 * id is the shed's id). Non-generic, as it is always used raw.
 */
public interface ISessionMetaDataService {
    /** Rebuilds the shed's list from its stored sessions, stores it and answers it. */
    Uni<List<PackingSessionMetaDataDTO>> refreshSessionsMetaData(Mutiny.Session session, UUID packshedId);

    /**
     * Takes one raw metadata entry into uniqueMetaData (and its id into metadataIds) unless its session was already
     * taken; first marks the first entry of a run.
     */
    Uni<PackingSessionMetaDataDTO> processMetaData(Mutiny.Session session, PackingSessionMetaDataDTO metaData, AtomicBoolean first,
            Set<UUID> metadataIds, PackingShed<?> packingShed, IPackingSessionService<?> packingSessionService,
            TreeSet<PackingSessionMetaDataDTO> uniqueMetaData);

    /** Stores the list as the shed's session list and answers it as a mutable list. */
    Uni<List<PackingSessionMetaDataDTO>> updateSessionsMetaData(Mutiny.Session session, PackingShed<?> packingShed,
            List<PackingSessionMetaDataDTO> metaData);

    /** Fills the entry's results from its stored session. */
    Uni<PackingSessionMetaDataDTO> attachResultsFromSession(Mutiny.Session session, PackingSessionMetaDataDTO metaData);

    /** The shed's stored session list (empty when none is stored). */
    Uni<List<PackingSessionMetaDataDTO>> getPackingShedSessionMetaData(Mutiny.Session session, PackingShed<?> packingShed);
}
