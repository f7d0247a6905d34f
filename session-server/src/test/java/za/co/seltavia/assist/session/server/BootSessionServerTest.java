package za.co.seltavia.assist.session.server;

import com.guicedee.activitymaster.fsdm.client.memory.ArrangementRecord;
import com.guicedee.activitymaster.fsdm.client.memory.EnterpriseRecord;
import com.guicedee.activitymaster.fsdm.client.memory.MemoryStore;
import com.guicedee.activitymaster.fsdm.client.memory.ResourceItemRecord;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.GuiceContext;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.server.dbfields.PackingSessionClassifications;
import za.co.pelbeto.server.services.IPackingSessionService;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import static org.junit.jupiter.api.Assertions.*;

/** J01-J03: the start as main does it, the post-startup hook and the packing-session update verticle. */
class BootSessionServerTest {

    @Test
    void mainBootsTheInjectorAndTheHookDeploysTheVerticle() {
        Vertx vertx = ServerHarness.boot();
        assertEquals("false", System.getProperty("HTTP_ENABLED"));
        assertNotNull(IGuiceContext.get(IPackingSessionService.class));
        // the module inclusion widened the scan to the session server's actions
        assertFalse(GuiceContext.instance().getScanResult().getClassesWithAnnotation(SessionActionable.class).isEmpty());
        assertFalse(vertx.deploymentIDs().isEmpty(), "SessionsQueuesStartup deployed the PackingSessionUpdateVerticle");
    }

    @Test
    void packingSessionUpdateWritesCompressedStateAndCreatesTheResultItems() throws Exception {
        Vertx vertx = ServerHarness.boot();
        EnterpriseRecord enterprise = MemoryStore.get().applicationEnterprise();
        UUID token = enterprise.getSystem("GraderSystem").getToken();
        UUID sessionId = UUID.randomUUID();
        UUID stateId = UUID.randomUUID();
        ArrangementRecord arrangement = enterprise.createArrangement(sessionId, "PackingSessionClassifications");
        ResourceItemRecord state = enterprise.createResourceItem(stateId, "PackingSessionState", sessionId.toString(), new byte[0]);

        PackingSession<?> session = new PackingSession<>();
        session.setId(sessionId);
        session.setStateId(stateId);
        session.setName("Verticle session");
        session.setCompressed(true);
        vertx.eventBus().send("packingSession.update", new JsonObject().put("sessionKey", sessionId.toString())
                .put("session", session.toJson()).put("identityToken", new JsonArray().add(token.toString())));

        long end = System.currentTimeMillis() + 10_000;
        while (arrangement.getLinks().size() < 3 && System.currentTimeMillis() < end) {
            ServerHarness.sleep(100);
        }
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(state.getBytes()))) {
            PackingSession<?> stored = new PackingSession<>().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertEquals("Verticle session", stored.getName());
            assertTrue(stored.isCompressed());
        }
        for (PackingSessionClassifications kind : new PackingSessionClassifications[]{PackingSessionClassifications.PackingSessionScaleResults,
                PackingSessionClassifications.PackingSessionBarcodeResults, PackingSessionClassifications.PackingSessionWasteResults}) {
            assertTrue(arrangement.findResourceItem(kind.toString(), null, null, true, true).isPresent(), kind + " linked");
        }
    }
}
