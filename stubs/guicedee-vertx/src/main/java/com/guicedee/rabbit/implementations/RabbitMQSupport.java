package com.guicedee.rabbit.implementations;

import com.google.inject.Injector;
import com.guicedee.rabbit.QueueConsumer;
import com.guicedee.rabbit.QueueDefinition;
import com.guicedee.rabbit.QueuePublisher;
import com.guicedee.vertx.implementations.EventBusRegistry;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.rabbitmq.QueueOptions;
import io.vertx.rabbitmq.RabbitMQClient;
import io.vertx.rabbitmq.RabbitMQMessage;
import io.vertx.rabbitmq.RabbitMQOptions;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import static com.guicedee.vertx.implementations.Settings.setting;

/**
 * Stand-in for the framework's RabbitMQ wiring: {@link QueueDefinition} consumers, {@link QueuePublisher}s, and the
 * bridge that feeds each event-bus address without a queue definition from the queue of the same name. Every queue
 * is declared alike (not durable, not exclusive, not auto-deleted); deliveries are acknowledged automatically.
 * Connection settings: RABBITMQ_HOST/PORT/USER/PASSWORD (system property or environment), else localhost:5672 guest.
 */
public final class RabbitMQSupport {
    private static final Logger log = LogManager.getLogger(RabbitMQSupport.class);

    private final Vertx vertx;
    private final EventBusRegistry events;
    private final Map<String, Class<?>> queueDefinitions = new TreeMap<>();
    private final Map<String, Future<?>> declared = new ConcurrentHashMap<>();
    private volatile RabbitMQClient client;

    public RabbitMQSupport(Vertx vertx, EventBusRegistry events) {
        this.vertx = vertx;
        this.events = events;
    }

    /**
     * Connects, then consumes every queue definition among the concrete classes given and bridges every event-bus
     * address without one. When RabbitMQ cannot be reached the error is logged and the process keeps running
     * in-process.
     */
    public void start(List<Class<?>> classes, Injector injector) {
        for (Class<?> type : classes) {
            QueueDefinition definition = type.getAnnotation(QueueDefinition.class);
            if (definition != null && QueueConsumer.class.isAssignableFrom(type)) {
                queueDefinitions.put(definition.value(), type);
            }
        }
        RabbitMQOptions options = new RabbitMQOptions()
                .setHost(setting("RABBITMQ_HOST", "localhost"))
                .setPort(Integer.parseInt(setting("RABBITMQ_PORT", "5672")))
                .setUser(setting("RABBITMQ_USER", "guest"))
                .setPassword(setting("RABBITMQ_PASSWORD", "guest"))
                .setVirtualHost(setting("RABBITMQ_VHOST", "/"))
                .setConnectionTimeout(5000);
        RabbitMQClient connecting = RabbitMQClient.create(vertx, options);
        try {
            connecting.start().toCompletionStage().toCompletableFuture().get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            log.error("RabbitMQ is not reachable at {}:{} ({}); running without queues", options.getHost(), options.getPort(),
                    e.getMessage());
            return;
        }
        client = connecting;
        List<Future<?>> ready = new ArrayList<>();
        queueDefinitions.forEach((queue, type) -> {
            try {
                QueueConsumer consumer = (QueueConsumer) injector.getInstance(type);
                // Off Vert.x threads, in arrival order: consume may block, and Hibernate Reactive called from here
                // finds no Vert.x context and runs on an event loop of its own.
                ExecutorService thread = Executors.newSingleThreadExecutor(work -> {
                    Thread t = new Thread(work, "queue-" + queue);
                    t.setDaemon(true);
                    return t;
                });
                ready.add(consume(queue, message -> thread.execute(() -> {
                    try {
                        consumer.consume(message);
                    } catch (Throwable e) {
                        log.error("Consumer of queue [{}] failed on: {}", queue, message.body(), e);
                    }
                })));
                log.info("Queue consumer [{}] -> {}", queue, type.getName());
            } catch (Throwable e) {
                log.error("Could not create the consumer of queue [{}] ({})", queue, type.getName(), e);
            }
        });
        for (String address : events.addresses()) {
            if (!queueDefinitions.containsKey(address)) {
                ready.add(consume(address, message -> events.deliverJson(address, message.body().toString())));
                log.info("Queue [{}] is bridged to the event-bus address of that name", address);
            }
        }
        try {
            Future.join(ready).toCompletionStage().toCompletableFuture().get(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            log.error("Not every queue consumer started", e);
        }
    }

    public QueuePublisher publisher(String queue) {
        return body -> publish(queue, body);
    }

    /**
     * Sends JSON text to the queue of that name. Without RabbitMQ, a queue bridged to a consumer here is delivered to
     * it directly; anything else is logged and dropped.
     */
    public void publish(String queue, String json) {
        RabbitMQClient connected = client;
        if (connected == null) {
            if (events.hasConsumer(queue) && !queueDefinitions.containsKey(queue)) {
                events.deliverJson(queue, json);
            } else {
                log.error("RabbitMQ is not connected; the message for queue [{}] is dropped: {}", queue, json);
            }
            return;
        }
        declare(queue).compose(v -> connected.basicPublish("", queue, Buffer.buffer(json)))
                      .onFailure(e -> log.error("Could not publish to queue [{}]", queue, e));
    }

    private Future<?> declare(String queue) {
        return declared.computeIfAbsent(queue, q -> client.queueDeclare(q, false, false, false)
                                                          .onFailure(e -> declared.remove(q)));
    }

    private Future<?> consume(String queue, Consumer<RabbitMQMessage> work) {
        return declare(queue)
                .compose(v -> client.basicConsumer(queue, new QueueOptions().setAutoAck(true)))
                .onSuccess(consumer -> consumer.handler(work::accept))
                .onFailure(e -> log.error("Could not consume queue [{}]", queue, e));
    }
}
