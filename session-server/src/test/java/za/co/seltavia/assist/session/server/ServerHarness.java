package za.co.seltavia.assist.session.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.guicedee.activitymaster.fsdm.client.memory.MemoryStore;
import com.guicedee.client.IGuiceContext;
import com.guicedee.services.jsonrepresentation.IJsonRepresentation;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.rabbitmq.RabbitMQClient;
import io.vertx.rabbitmq.RabbitMQMessage;
import io.vertx.rabbitmq.RabbitMQOptions;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.server.services.IPackingSessionService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

/**
 * Boots the server once per test JVM the way {@code main} does (against the local PostgreSQL and RabbitMQ, with the
 * sample seed), sends event-bus messages and reads what the server sent out on RabbitMQ queues.
 */
public final class ServerHarness {
    public static final UUID FARM = UUID.fromString("5eed0000-0000-4000-8000-000000000001");
    public static final UUID SHED = UUID.fromString("5eed0000-0000-4000-8000-000000000002");
    public static final UUID SESSION = UUID.fromString("5eed0000-0000-4000-8000-000000000003");

    private static Vertx vertx;
    private static RabbitMQClient rabbit;

    private ServerHarness() {
    }

    /** Boots the server (once) and answers its Vert.x instance. */
    public static synchronized Vertx boot() {
        if (vertx == null) {
            System.setProperty("FSDM_SEED_FILE", Path.of("../stubs/fsdm/seed/sample-seed.json").toAbsolutePath().toString());
            System.setProperty("SYSTEM_FARM_ID", FARM.toString());
            System.setProperty("SYSTEM_PACKING_SHED_ID", SHED.toString());
            System.setProperty("SYSTEM_PACKING_SESSION_ID", SESSION.toString());
            BootSessionServer.main(new String[0]);
            vertx = IGuiceContext.get(Vertx.class);
            RabbitMQOptions options = new RabbitMQOptions().setHost(setting("RABBITMQ_HOST", "localhost"))
                    .setPort(Integer.parseInt(setting("RABBITMQ_PORT", "5672")))
                    .setUser(setting("RABBITMQ_USER", "guest")).setPassword(setting("RABBITMQ_PASSWORD", "guest"))
                    .setVirtualHost(setting("RABBITMQ_VHOST", "/"));
            rabbit = RabbitMQClient.create(vertx, options);
            await(rabbit.start());
        }
        return vertx;
    }

    /** Sends a body to an address and answers the reply; a failure reply is thrown as a ReplyException. */
    @SuppressWarnings("unchecked")
    public static <T> T request(String address, Object body) {
        boot();
        return (T) await(vertx.eventBus().request(address, body, new DeliveryOptions().setSendTimeout(30_000))).body();
    }

    /** Sends a body to an address and answers the failure code of its reply (0 when it succeeded). */
    public static int failureCode(String address, Object body) {
        try {
            request(address, body);
            return 0;
        } catch (ReplyException e) {
            return e.failureCode();
        }
    }

    /**
     * Waits up to ten seconds until the session's state item holds the session as the service caches it: the service
     * hands a stored session's update to PackingSessionUpdateVerticle, which writes it after the job has answered.
     */
    public static void awaitStored(UUID sessionId) {
        PackingSession<?> cached = IGuiceContext.get(IPackingSessionService.class).getSession(sessionId);
        JsonNode expected = tree(new PackingSession<>().fromJson(cached.toJson()).toJson().getBytes(StandardCharsets.UTF_8));
        long end = System.currentTimeMillis() + 10_000;
        while (!expected.equals(tree(MemoryStore.get().findResourceItem(cached.getStateId()).getBytes())) && System.currentTimeMillis() < end) {
            sleep(50);
        }
    }

    /** The JSON of the data, inflated when it is GZIP. */
    private static JsonNode tree(byte[] data) {
        try (InputStream in = data.length > 1 && data[0] == (byte) 0x1f && data[1] == (byte) 0x8b
                ? new GZIPInputStream(new ByteArrayInputStream(data)) : new ByteArrayInputStream(data)) {
            return IJsonRepresentation.getObjectMapper().readTree(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The JSON map of an object, as a message's data value arrives from RabbitMQ. */
    public static Map<?, ?> json(Object value) {
        return IJsonRepresentation.getObjectMapper().convertValue(value, Map.class);
    }

    /** Publishes JSON text to a RabbitMQ queue, the way the other processes drive the server. */
    public static void publishToQueue(String queue, Object body) {
        boot();
        String json = body instanceof String s ? s : IJsonRepresentation.getObjectMapper().valueToTree(body).toString();
        await(rabbit.queueDeclare(queue, false, false, false));
        await(rabbit.basicPublish("", queue, io.vertx.core.buffer.Buffer.buffer(json)));
    }

    /** Empties a RabbitMQ queue that the server publishes to. */
    public static void purge(String queue) {
        boot();
        drain(queue);
    }

    /** Waits up to ten seconds until the queue holds at least {@code count} messages and answers those read. */
    public static List<JsonNode> awaitMessages(String queue, int count) {
        boot();
        await(rabbit.queueDeclare(queue, false, false, false));
        List<JsonNode> out = new ArrayList<>();
        long end = System.currentTimeMillis() + 10_000;
        while (out.size() < count && System.currentTimeMillis() < end) {
            RabbitMQMessage msg = await(rabbit.basicGet(queue, true));
            if (msg == null) {
                sleep(100);
                continue;
            }
            try {
                out.add(IJsonRepresentation.getObjectMapper().readTree(msg.body().toString()));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return out;
    }

    /** Answers every message that reaches the queue within the given time. */
    public static List<JsonNode> messagesWithin(String queue, long millis) {
        sleep(millis);
        return drain(queue);
    }

    /** Answers the messages the queue holds now. */
    public static List<JsonNode> drain(String queue) {
        boot();
        await(rabbit.queueDeclare(queue, false, false, false));
        List<JsonNode> out = new ArrayList<>();
        RabbitMQMessage msg;
        while ((msg = await(rabbit.basicGet(queue, true))) != null) {
            try {
                out.add(IJsonRepresentation.getObjectMapper().readTree(msg.body().toString()));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return out;
    }

    public static <T> T await(io.vertx.core.Future<T> future) {
        try {
            return future.toCompletionStage().toCompletableFuture().get(30, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            if (e.getCause() instanceof RuntimeException r) {
                throw r;
            }
            throw new IllegalStateException(e.getCause());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String setting(String name, String fallback) {
        String value = System.getProperty(name, System.getenv(name));
        return value == null || value.isBlank() ? fallback : value;
    }
}
