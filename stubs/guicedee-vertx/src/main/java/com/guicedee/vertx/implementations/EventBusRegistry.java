package com.guicedee.vertx.implementations;

import com.fasterxml.jackson.databind.JavaType;
import com.google.inject.Injector;
import com.guicedee.services.jsonrepresentation.IJsonRepresentation;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventOptions;
import com.guicedee.vertx.VertxEventPublisher;
import io.smallrye.mutiny.Uni;
import io.vertx.core.Context;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.MultiMap;
import io.vertx.core.Vertx;
import io.vertx.core.WorkerExecutor;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.MessageCodec;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

/**
 * Stand-in for the framework's event-bus wiring: one consumer per {@link VertxEventDefinition} address, bodies carried
 * in-process as Java objects (shallow copies where the body offers a public {@code copy()}), and JSON fed in from
 * RabbitMQ read into the consumer's body type.
 */
public final class EventBusRegistry {
    private static final Logger log = LogManager.getLogger(EventBusRegistry.class);
    private static final String CODEC = "local-java-object";
    private static final Map<Class<?>, Optional<Method>> COPIERS = new ConcurrentHashMap<>();

    private final Vertx vertx;
    private final Map<String, Consumer> consumers = new ConcurrentHashMap<>();

    public EventBusRegistry(Vertx vertx) {
        this.vertx = vertx;
        // The selector is asked only for bodies no built-in codec takes (POJOs, maps, lists).
        vertx.eventBus().registerCodec(new LocalCodec()).codecSelector(body -> CODEC);
    }

    public boolean hasConsumer(String address) {
        return consumers.containsKey(address);
    }

    public Set<String> addresses() {
        return consumers.keySet();
    }

    /**
     * A shallow copy made by the body's public {@code copy()} when it returns the body's own class, so later changes
     * by the sender are not seen by the receiver; any other body is passed by reference.
     */
    public static Object copyOf(Object body) {
        if (body == null) {
            return null;
        }
        Method copier = COPIERS.computeIfAbsent(body.getClass(), EventBusRegistry::copier).orElse(null);
        if (copier == null) {
            return body;
        }
        try {
            return copier.invoke(body);
        } catch (ReflectiveOperationException | RuntimeException e) {
            log.warn("copy() of {} failed, the body is passed by reference", body.getClass().getName(), e);
            return body;
        }
    }

    private static Optional<Method> copier(Class<?> type) {
        try {
            Method m = type.getMethod("copy");
            if (Modifier.isStatic(m.getModifiers()) || !type.isAssignableFrom(m.getReturnType())) {
                return Optional.empty();
            }
            m.trySetAccessible();
            return Optional.of(m);
        } catch (NoSuchMethodException e) {
            return Optional.empty();
        }
    }

    /**
     * Registers one consumer per address among the methods declared on the concrete classes given. Where several
     * classes declare one address, the fullest declaration serves it: explicit options first, then the superclass
     * over its overriding subclass, else the first by class name (with a warning).
     */
    public void register(List<Class<?>> classes, Injector injector) {
        Map<String, List<Candidate>> byAddress = new TreeMap<>();
        for (Class<?> type : classes) {
            try {
                for (Method method : type.getDeclaredMethods()) {
                    VertxEventDefinition definition = method.getAnnotation(VertxEventDefinition.class);
                    if (definition != null) {
                        byAddress.computeIfAbsent(definition.value(), k -> new ArrayList<>())
                                 .add(new Candidate(type, method, definition));
                    }
                }
            } catch (Throwable e) {
                log.warn("Could not read the methods of {}", type.getName(), e);
            }
        }
        Map<Class<?>, Object> instances = new HashMap<>();
        byAddress.forEach((address, candidates) -> {
            candidates.sort(Comparator.comparing(c -> c.type().getName()));
            Candidate chosen = candidates.get(0);
            for (Candidate c : candidates) {
                if (c.fullerThan(chosen)) {
                    chosen = c;
                }
            }
            for (Candidate c : candidates) {
                if (c == chosen) {
                    continue;
                }
                boolean decided = c.explicit() != chosen.explicit() || chosen.type().isAssignableFrom(c.type());
                if (decided) {
                    log.info("Address [{}]: {} is served by {}, skipping {}", address, chosen.method().getName(),
                            chosen.type().getName(), c.type().getName());
                } else {
                    log.warn("Address [{}] is declared alike by {} and {}; keeping the first by name, skipping {}",
                            address, chosen.type().getName(), c.type().getName(), c.type().getName());
                }
            }
            try {
                Object instance = instances.computeIfAbsent(chosen.type(), injector::getInstance);
                Consumer consumer = new Consumer(chosen, instance);
                vertx.eventBus().consumer(address, consumer);
                consumers.put(address, consumer);
                log.info("Event-bus consumer [{}] -> {}.{}{}", address, chosen.type().getName(), chosen.method().getName(),
                        consumer.executor == null ? "" : " (worker pool of " + consumer.limit + ")");
            } catch (Throwable e) {
                log.error("Could not register the consumer of [{}] on {}", address, chosen.type().getName(), e);
            }
        });
    }

    /** Reads JSON into the body type of the address's consumer and sends it there; the reply is logged. */
    public void deliverJson(String address, String json) {
        Consumer consumer = consumers.get(address);
        Object body;
        try {
            body = consumer.bodyType.getRawClass() == String.class ? json
                    : IJsonRepresentation.getObjectMapper().readValue(json, consumer.bodyType);
        } catch (Exception e) {
            log.error("Could not read the message for [{}] as {}: {}", address, consumer.bodyType, json, e);
            return;
        }
        vertx.eventBus().request(address, body).onComplete(ar -> {
            if (ar.succeeded()) {
                log.info("[{}] replied: {}", address, ar.result().body());
            } else {
                log.warn("[{}] answered with a failure: {}", address, ar.cause().getMessage());
            }
        });
    }

    /**
     * A publisher for an address: with a consumer here the body (copied now) goes on the event bus at once;
     * without one it goes as JSON to the queue of that name through {@code toQueue}.
     */
    public <T> VertxEventPublisher<T> publisher(String address, BiConsumer<String, String> toQueue) {
        return new VertxEventPublisher<>() {
            @Override
            public void publish(T body) {
                deliver(body, false);
            }

            @Override
            public void send(T body) {
                deliver(body, true);
            }

            private void deliver(T body, boolean send) {
                if (!hasConsumer(address)) {
                    toQueue(address, body, toQueue);
                } else if (send) {
                    vertx.eventBus().send(address, copyOf(body));
                } else {
                    vertx.eventBus().publish(address, copyOf(body));
                }
            }
        };
    }

    /**
     * Sends a publish made straight on the event bus to an address without a consumer here as JSON to the queue of
     * that name through {@code toQueue}, as a publisher does.
     */
    public void forwardUnservedPublishes(BiConsumer<String, String> toQueue) {
        vertx.eventBus().addOutboundInterceptor(context -> {
            if (!context.send() && !hasConsumer(context.message().address())) {
                toQueue(context.message().address(), context.body(), toQueue);
            }
            context.next();
        });
    }

    private static void toQueue(String address, Object body, BiConsumer<String, String> toQueue) {
        try {
            toQueue.accept(address, IJsonRepresentation.getObjectMapper().writeValueAsString(body));
        } catch (Exception e) {
            log.error("Could not write the message for [{}] as JSON, it is dropped", address, e);
        }
    }

    private record Candidate(Class<?> type, Method method, VertxEventDefinition definition) {
        private static final VertxEventOptions DEFAULTS = defaults();

        private static VertxEventOptions defaults() {
            try {
                return (VertxEventOptions) VertxEventDefinition.class.getMethod("options").getDefaultValue();
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException(e);
            }
        }

        boolean explicit() {
            return !DEFAULTS.equals(definition.options());
        }

        boolean fullerThan(Candidate other) {
            if (explicit() != other.explicit()) {
                return explicit();
            }
            return type != other.type && type.isAssignableFrom(other.type);
        }
    }

    /**
     * Calls the handler for each message and subscribes its Uni: a String item is the reply, a failure fails the
     * message unless it was already answered. A worker consumer calls the handler on its named pool (the Uni is still
     * subscribed on the consumer's event loop) and keeps at most workerPoolSize messages in flight, so a pool of 1
     * handles one message at a time until its Uni completes.
     */
    private final class Consumer implements Handler<Message<Object>> {
        private final String address;
        private final Method method;
        private final Object instance;
        private final JavaType bodyType;
        private final WorkerExecutor executor;
        private final int limit;
        private final Deque<Message<Object>> pending = new ArrayDeque<>();
        private int running;
        private volatile Context context;

        Consumer(Candidate candidate, Object instance) {
            this.address = candidate.definition().value();
            this.method = candidate.method();
            this.instance = instance;
            method.trySetAccessible();
            Type[] params = method.getGenericParameterTypes();
            Type body = params.length == 1 && params[0] instanceof ParameterizedType p ? p.getActualTypeArguments()[0] : Object.class;
            this.bodyType = IJsonRepresentation.getObjectMapper().getTypeFactory().constructType(body);
            VertxEventOptions options = candidate.definition().options();
            int size = Math.max(1, options.workerPoolSize());
            this.executor = options.worker()
                    ? vertx.createSharedWorkerExecutor(options.workerPool().isEmpty() ? address : options.workerPool(), size)
                    : null;
            this.limit = executor == null ? Integer.MAX_VALUE : size;
        }

        @Override
        public void handle(Message<Object> message) {
            if (context == null) {
                context = Vertx.currentContext();
            }
            synchronized (this) {
                pending.add(message);
            }
            drain();
        }

        private void drain() {
            while (true) {
                Message<Object> next;
                synchronized (this) {
                    if (running >= limit || pending.isEmpty()) {
                        return;
                    }
                    running++;
                    next = pending.poll();
                }
                if (executor == null) {
                    run(next);
                } else {
                    executor.executeBlocking(() -> {
                        run(next);
                        return null;
                    }, false);
                }
            }
        }

        private void done() {
            synchronized (this) {
                running--;
            }
            drain();
        }

        private void run(Message<Object> received) {
            OnceMessage message = new OnceMessage(received);
            try {
                Object result = method.invoke(instance, message);
                if (result instanceof Uni<?> uni) {
                    // Subscribed on the consumer's event loop: Hibernate Reactive refuses worker threads.
                    if (Context.isOnEventLoopThread()) {
                        subscribe(message, uni);
                    } else {
                        context.runOnContext(v -> subscribe(message, uni));
                    }
                    return;
                }
                answer(message, result);
            } catch (InvocationTargetException e) {
                fail(message, e.getCause());
            } catch (Throwable e) {
                fail(message, e);
            }
            done();
        }

        private void subscribe(OnceMessage message, Uni<?> uni) {
            uni.subscribe().with(item -> {
                answer(message, item);
                done();
            }, err -> {
                fail(message, err);
                done();
            });
        }

        private void answer(OnceMessage message, Object item) {
            if (item instanceof String reply) {
                message.reply(reply);
            }
        }

        private void fail(OnceMessage message, Throwable err) {
            log.error("Consumer of [{}] failed", address, err);
            message.fail(500, String.valueOf(err.getMessage()));
        }
    }

    /** The received message, answered at most once; a second reply or fail is logged and dropped. */
    private static final class OnceMessage implements Message<Object> {
        private final Message<Object> message;
        private final AtomicBoolean answered = new AtomicBoolean();

        OnceMessage(Message<Object> message) {
            this.message = message;
        }

        @Override
        public String address() {
            return message.address();
        }

        @Override
        public MultiMap headers() {
            return message.headers();
        }

        @Override
        public Object body() {
            return message.body();
        }

        @Override
        public String replyAddress() {
            return message.replyAddress();
        }

        @Override
        public boolean isSend() {
            return message.isSend();
        }

        @Override
        public void reply(Object body, DeliveryOptions options) {
            if (!answered.compareAndSet(false, true)) {
                log.debug("[{}] was already answered; {} dropped", address(), body);
                return;
            }
            try {
                message.reply(body, options);
            } catch (RuntimeException e) {
                log.warn("Reply on [{}] failed", address(), e);
            }
        }

        @Override
        public <R> Future<Message<R>> replyAndRequest(Object body, DeliveryOptions options) {
            answered.set(true);
            return message.replyAndRequest(body, options);
        }
    }

    /** Keeps Java types: bodies are handed over in-process, never written to a wire. */
    private static final class LocalCodec implements MessageCodec<Object, Object> {
        @Override
        public void encodeToWire(Buffer buffer, Object body) {
            throw new UnsupportedOperationException("Event-bus bodies travel in-process only");
        }

        @Override
        public Object decodeFromWire(int pos, Buffer buffer) {
            throw new UnsupportedOperationException("Event-bus bodies travel in-process only");
        }

        @Override
        public Object transform(Object body) {
            return copyOf(body);
        }

        @Override
        public String name() {
            return CODEC;
        }

        @Override
        public byte systemCodecID() {
            return -1;
        }
    }
}
