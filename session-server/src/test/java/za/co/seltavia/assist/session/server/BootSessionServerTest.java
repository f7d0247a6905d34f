/*
 * Boots the session server as its main method does and checks what the start leaves behind:
 * injected services, a scan widened to the session actions and a deployed verticle. The second
 * test plans a session and strips its stored links down to the state link. It then watches the
 * event bus while a SetSessionName request runs. It proves that the update reaches
 * packingSession.update, that the stored state is rewritten as gzip-compressed JSON and that the
 * result links are recreated.
 */
package za.co.seltavia.assist.session.server;

import com.guicedee.activitymaster.fsdm.client.memory.ArrangementRecord;
import com.guicedee.activitymaster.fsdm.client.memory.MemoryStore;
import com.guicedee.activitymaster.fsdm.client.memory.ResourceItemRecord;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.GuiceContext;
import io.vertx.core.Vertx;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.DeliveryContext;
import io.vertx.core.json.JsonObject;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.dbfields.PackingSessionClassifications;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import static org.junit.jupiter.api.Assertions.*;

/** The start as main does it, the post-startup hook and the packing-session update verticle. */
class BootSessionServerTest {

    @Test
    void mainBootsTheInjectorAndTheHookDeploysTheVerticle() {
        Vertx vertx = ServerHarness.boot();
        // The boot runs with the HTTP server switched off through this system property.
        assertEquals("false", System.getProperty("HTTP_ENABLED"));
        assertNotNull(IGuiceContext.get(IPackingSessionService.class));
        // the module inclusion widened the scan to the session server's actions
        assertFalse(GuiceContext.instance().getScanResult().getClassesWithAnnotation(SessionActionable.class).isEmpty());
        assertFalse(vertx.deploymentIDs().isEmpty(), "SessionsQueuesStartup deployed the PackingSessionUpdateVerticle");
    }

    @Test
    void theSessionStoreHandsAJobsUpdateToTheVerticleWhichWritesTheStateAndRecreatesMissingResults() throws Exception {
        Vertx vertx = ServerHarness.boot();
        Farm<?> farm = IGuiceContext.get(IFarmService.class).getFarm(ServerHarness.FARM, null);
        PackingShed<?> shed = farm.getPackingShed(ServerHarness.SHED);
        IPackingSessionService<?> sessions = IGuiceContext.get(IPackingSessionService.class);
        PackingSession<?> session = sessions.planNewSession(farm.getName(), farm, shed.getName(), shed, "Verticle session", null).get();
        // Compression is switched on so the test can later check that the stored state is gzip
        // data and keeps the flag.
        session.setCompressed(true);
        ArrangementRecord arrangement = MemoryStore.get().findArrangement(session.getId());
        // Keeping only the state link lets the test see the scale, barcode and waste result links
        // being created again.
        arrangement.getLinks().removeIf(link -> !link.classification().equals("PackingSessionState"));
        // The state item is held directly so its bytes can be read after the verticle rewrites
        // them.
        ResourceItemRecord state = MemoryStore.get().findResourceItem(session.getStateId());

        List<String> sent = new CopyOnWriteArrayList<>();
        Handler<DeliveryContext<Object>> seen = context -> {
            if ("packingSession.update".equals(context.message().address())) {
                sent.add(((JsonObject) context.body()).getString("sessionKey"));
            }
            // A Vert.x interceptor must call next, or the message never reaches the verticle and
            // the wait below runs out.
            context.next();
        };
        vertx.eventBus().addInboundInterceptor(seen);
        try {
            UWEServerMessage rename = new UWEServerMessage();
            rename.setFarmId(ServerHarness.FARM);
            rename.setPackshedId(ServerHarness.SHED);
            rename.setPackingSessionId(session.getId());
            rename.getData().put("newSessionName", "Renamed");
            assertEquals("success", ServerHarness.request("SetSessionName", rename));
            // The state link plus the three recreated result links make four. The loop stops there
            // or after ten seconds, and if the time runs out the assertions below fail.
            long end = System.currentTimeMillis() + 10_000;
            while (arrangement.getLinks().size() < 4 && System.currentTimeMillis() < end) {
                ServerHarness.sleep(100);
            }
        } finally {
            // Removing the interceptor in finally keeps it from outliving this test on the event
            // bus, even when the request fails.
            vertx.eventBus().removeInboundInterceptor(seen);
        }
        assertTrue(sent.contains(session.getId().toString()), "the update went to packingSession.update");
        // The state bytes are gzip data because the session was marked compressed; the JSON inside
        // must carry the new name and keep the flag.
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(state.getBytes()))) {
            PackingSession<?> stored = new PackingSession<>().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertEquals("Renamed", stored.getName());
            assertTrue(stored.isCompressed());
        }
        for (PackingSessionClassifications kind : new PackingSessionClassifications[]{PackingSessionClassifications.PackingSessionScaleResults,
                PackingSessionClassifications.PackingSessionBarcodeResults, PackingSessionClassifications.PackingSessionWasteResults}) {
            assertTrue(arrangement.findResourceItem(kind.toString(), null, null, true, true).isPresent(), kind + " linked");
        }
    }
}
