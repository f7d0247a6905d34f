package za.co.pelbeto.server.implementations;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.guicedee.activitymaster.fsdm.client.memory.ArrangementRecord;
import com.guicedee.activitymaster.fsdm.client.memory.EnterpriseRecord;
import com.guicedee.activitymaster.fsdm.client.memory.MemoryStore;
import com.guicedee.activitymaster.fsdm.client.memory.ResourceItemRecord;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.services.jsonrepresentation.IJsonRepresentation;
import za.co.pelbeto.server.dbfields.PackingSessionClassifications;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Reads and writes the program's records in the data warehouse stand-in: resource items (id, type, value, JSON
 * data) and arrangements with their classified links. Records without a system go to the application enterprise.
 */
final class Records {
    static final ObjectMapper JSON = IJsonRepresentation.getObjectMapper();
    static final String STATE = PackingSessionClassifications.PackingSessionState.toString();

    private Records() {
    }

    /** Every resource item of the type, in any enterprise. */
    static Stream<ResourceItemRecord> items(String type) {
        return MemoryStore.get().getEnterprises().stream().flatMap(e -> e.getResourceItems().values().stream())
                .filter(r -> type.equals(r.getType()));
    }

    static ResourceItemRecord item(UUID id) {
        return MemoryStore.get().findResourceItem(id);
    }

    /** Writes the data into the item of that id, creating it when there is none. */
    static ResourceItemRecord write(ISystems<?, ?> system, UUID id, String type, String value, byte[] data) {
        ResourceItemRecord item = item(id);
        if (item == null) {
            return enterprise(system).createResourceItem(id, type, value, data);
        }
        item.updateData(data, system);
        return item;
    }

    static ArrangementRecord arrangement(UUID id) {
        return MemoryStore.get().findArrangement(id);
    }

    /** The arrangement of that id, created with the type when there is none. */
    static ArrangementRecord ensureArrangement(ISystems<?, ?> system, UUID id, String type) {
        ArrangementRecord arrangement = arrangement(id);
        return arrangement != null ? arrangement : enterprise(system).createArrangement(id, type);
    }

    /**
     * Writes an arrangement's JSON into its state item (stateId, else the one already linked, else a new one), linked
     * to the arrangement under PackingSessionState; the arrangement is created with the type when there is none.
     */
    static ResourceItemRecord writeState(ISystems<?, ?> system, UUID arrangementId, String arrangementType, UUID stateId, byte[] data) {
        return writeLinked(system, arrangementId, arrangementType, STATE, stateId, data);
    }

    /**
     * Writes the data into the arrangement's item under the classification (itemId, else the one already linked, else
     * a new one, whose type is the classification and value the arrangement id), linked to the arrangement under that
     * classification; the arrangement is created with the type when there is none.
     */
    static ResourceItemRecord writeLinked(ISystems<?, ?> system, UUID arrangementId, String arrangementType, String classification,
            UUID itemId, byte[] data) {
        ArrangementRecord arrangement = ensureArrangement(system, arrangementId, arrangementType);
        ResourceItemRecord current = linked(arrangement, classification);
        UUID id = itemId != null ? itemId : current != null ? current.getUuid() : UUID.randomUUID();
        ResourceItemRecord item = write(system, id, classification, arrangementId.toString(), data);
        arrangement.link(classification, item, null);
        return item;
    }

    /** Every arrangement of the type, in any enterprise. */
    static Stream<ArrangementRecord> arrangements(String type) {
        return MemoryStore.get().getEnterprises().stream().flatMap(e -> e.getArrangements().values().stream())
                .filter(a -> type.equals(a.getType()));
    }

    /** The current (last linked) item under the classification, or null. */
    static ResourceItemRecord linked(ArrangementRecord arrangement, String classification) {
        return arrangement.findResourceItem(classification, null, null, true, true)
                .map(l -> (ResourceItemRecord) l.getSecondary()).orElse(null);
    }

    static EnterpriseRecord enterprise(ISystems<?, ?> system) {
        return MemoryStore.enterpriseOf(system);
    }

    static byte[] toBytes(Object o) {
        try {
            return JSON.writeValueAsBytes(o);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static <T> T read(byte[] data, Class<T> type) {
        try {
            return data == null || data.length == 0 ? null : JSON.readValue(unzip(data), type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static <T> T read(byte[] data, TypeReference<T> type) {
        try {
            return data == null || data.length == 0 ? null : JSON.readValue(unzip(data), type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The bytes, inflated when they are GZIP (by their magic number). */
    static byte[] unzip(byte[] data) throws IOException {
        if (data.length < 2 || (data[0] & 0xff) != 0x1f || (data[1] & 0xff) != 0x8b) {
            return data;
        }
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        }
    }

    static byte[] zip(byte[] data) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream(); GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data);
            gz.finish();
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
