package com.guicedee.activitymaster.cerialmaster.client;

import lombok.extern.log4j.Log4j2;

import java.time.Instant;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the graders' shared serial sender. No serial port is opened: each port has its own sender thread
 * that takes the groups in the order they were queued and records and logs every frame it would send
 * ({@link #getSent()}). It never throws for want of a port.
 */
@Log4j2
public class MultiTimedComPortSender {
    private static final MultiTimedComPortSender INSTANCE = new MultiTimedComPortSender();

    /** One frame handed to a port. */
    public record SentFrame(String group, int comPort, String frame, Instant time) {
    }

    /** The sender of one COM port: a single thread, so the port's frames go out in order. */
    public static final class PortSender {
        private final int comPort;
        private final Config config;
        private final ExecutorService executor;

        private PortSender(int comPort, Config config) {
            this.comPort = comPort;
            this.config = config;
            this.executor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "com-port-" + comPort);
                t.setDaemon(true);
                return t;
            });
        }
    }

    private final Map<Integer, PortSender> senders = new ConcurrentHashMap<>();
    private final List<SentFrame> sent = new CopyOnWriteArrayList<>();
    /** Raised by cancelAll; a group queued under an older generation is dropped. */
    private final AtomicLong generation = new AtomicLong();
    private volatile String groupName;

    public static MultiTimedComPortSender getInstance() {
        return INSTANCE;
    }

    /** Creates the sender of a port with the given settings, or answers the existing one (its settings stay). */
    public PortSender getOrCreateSender(int comPort, Config config) {
        return senders.computeIfAbsent(comPort, p -> new PortSender(p, config));
    }

    /** Queues each port's list as one group named {@code groupName}; ports without a sender get {@code baseConfig}. */
    public void enqueueGroupsWithName(String groupName, Map<Integer, List<MessageSpec>> messagesByComPort, Config baseConfig) {
        if (messagesByComPort == null) {
            return;
        }
        String name = groupName != null ? groupName : this.groupName;
        long gen = generation.get();
        messagesByComPort.forEach((port, specs) -> {
            if (port == null || specs == null) {
                return;
            }
            PortSender sender = getOrCreateSender(port, baseConfig);
            List<MessageSpec> group = new ArrayList<>(specs);
            sender.executor.execute(() -> send(sender, name, group, gen));
        });
    }

    private void send(PortSender sender, String group, List<MessageSpec> specs, long gen) {
        for (MessageSpec spec : specs) {
            if (generation.get() != gen) {
                log.info("COM{} group '{}' cancelled, {} frame(s) dropped", sender.comPort, group, specs.size());
                return;
            }
            try {
                String frame = spec.generateMessage();
                sent.add(new SentFrame(group, sender.comPort, frame, Instant.now()));
                log.info("COM{} [{}] {} -> {} (retry {}, delay {} ms, timeout {} ms)", sender.comPort, group,
                        spec.getClass().getSimpleName(), frame, sender.config.retry(), sender.config.delayMs(), sender.config.timeoutMs());
            } catch (Throwable t) {
                log.warn("COM{} [{}] could not build frame of {}", sender.comPort, group, spec.getClass().getSimpleName(), t);
            }
        }
    }

    /** Drops every group still queued. */
    public void cancelAll(String reason) {
        generation.incrementAndGet();
        log.info("Cancelled all queued groups: {}", reason);
    }

    /** Labels the current group (used when a group is queued without a name). */
    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /** Every frame sent since start, in the order sent. */
    public List<SentFrame> getSent() {
        return List.copyOf(sent);
    }
}
