package com.guicedee.activitymaster.fsdm.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.guicedee.activitymaster.fsdm.client.memory.ArrangementRecord;
import com.guicedee.activitymaster.fsdm.client.memory.EnterpriseRecord;
import com.guicedee.activitymaster.fsdm.client.memory.MemoryStore;
import com.guicedee.activitymaster.fsdm.client.memory.ResourceItemRecord;
import lombok.extern.log4j.Log4j2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

/**
 * Stand-in for the data warehouse's database content: reads a seed file, a plain JSON dump of the in-memory records,
 * into {@link MemoryStore}. Records that already exist are kept unchanged (a system's token is taken from the file).
 * <pre>
 * { "enterprises": [ {
 *     "name": "PelbeTo",
 *     "systems": [ { "name": "GraderSystem", "token": "&lt;uuid&gt;" } ],
 *     "arrangementTypes": [ "PackingSessionGrader" ],
 *     "resourceItemTypes": [ { "name": "PackingSessionState", "description": "…" } ],
 *     "resourceItems": [ { "id": "&lt;uuid&gt;", "type": "PackingSessionState", "value": "…",
 *                          "data": "UTF-8 text" } ],
 *     "arrangements": [ { "id": "&lt;uuid&gt;", "type": "PackingSessionGrader",
 *                         "links": [ { "classification": "PackingSessionScaleResults", "resourceItem": "&lt;uuid&gt;", "value": null } ] } ]
 * } ] }
 * </pre>
 * Every list may be left out; links name resource items of the same enterprise and are kept in file order (the last
 * one of a classification is the current one).
 */
@Log4j2
public final class SeedReader {
    /** The setting (system property or environment variable) that names the seed file. */
    public static final String SETTING = "FSDM_SEED_FILE";

    private SeedReader() {
    }

    public static void read(Path file, MemoryStore store) throws IOException {
        JsonNode root = new ObjectMapper().readTree(file.toFile());
        for (JsonNode e : root.path("enterprises")) {
            EnterpriseRecord enterprise = store.ensureEnterprise(e.path("name").asText());
            for (JsonNode s : e.path("systems")) {
                String token = text(s, "token");
                var system = enterprise.ensureSystem(s.path("name").asText());
                if (token != null) {
                    system.setToken(UUID.fromString(token));
                }
            }
            e.path("arrangementTypes").forEach(t -> enterprise.ensureArrangementType(t.asText()));
            e.path("resourceItemTypes").forEach(t -> enterprise.ensureResourceItemType(t.path("name").asText(), text(t, "description")));
            for (JsonNode r : e.path("resourceItems")) {
                String data = text(r, "data");
                byte[] bytes = data != null ? data.getBytes(StandardCharsets.UTF_8) : new byte[0];
                enterprise.createResourceItem(UUID.fromString(r.path("id").asText()), text(r, "type"), text(r, "value"), bytes);
            }
            for (JsonNode a : e.path("arrangements")) {
                ArrangementRecord arrangement = enterprise.createArrangement(UUID.fromString(a.path("id").asText()), text(a, "type"));
                for (JsonNode l : a.path("links")) {
                    ResourceItemRecord item = enterprise.getResourceItems().get(UUID.fromString(l.path("resourceItem").asText()));
                    if (item == null) {
                        log.warn("Seed: arrangement {} links missing resource item {}", arrangement.getId(), l.path("resourceItem").asText());
                    } else {
                        arrangement.link(l.path("classification").asText(), item, text(l, "value"));
                    }
                }
            }
            log.info("Seed: enterprise {} has {} resource items and {} arrangements", enterprise.getName(),
                    enterprise.getResourceItems().size(), enterprise.getArrangements().size());
        }
    }

    private static String text(JsonNode node, String field) {
        JsonNode v = node.get(field);
        return v == null || v.isNull() ? null : v.asText();
    }
}
