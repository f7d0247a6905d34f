/*
 * Dispatches "SessionUpdate" event bus messages to the action classes registered for each
 * SessionAction. When the class loads, a static block scans for @SessionActionable types. It
 * expands abstract classes and interfaces to their concrete subtypes and records each under its
 * annotation value in the shared actions map. handleSessionUpdate looks up the classes for the
 * incoming action and gets an instance of each from Guice. It copies the incoming action's fields
 * onto that instance and runs performReactive in a separate transaction, one class after another.
 * The message is replied to once every action succeeds, or failed at the first error.
 */
package za.co.seltavia.assist.session.server.queues;

import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.GuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventOptions;

import io.github.classgraph.ClassInfo;
import io.github.classgraph.ClassInfoList;
import io.github.classgraph.ScanResult;
import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.reactive.mutiny.Mutiny;

import za.co.seltavia.assist.session.server.DefaultSessionAction;
import za.co.seltavia.assist.session.server.SessionActionable;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.PackingSessionIdentifiableAction;
import za.co.pelbeto.constants.actions.SessionAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;

/**
 * Reactive base class for session action listeners, running each action in its own transaction
 */

public class DefaultSessionsActionListener implements IUWESystem {

    private static final Logger log = LogManager.getLogger(DefaultSessionsActionListener.class);

    /**
     * This map is static and shared by every instance and subclass, and is filled once by the
     * static block. Each value is a LinkedHashSet, so dispatch follows registration order and a
     * class registered twice for one action appears once.
     */
    protected static final Map<SessionAction, Set<Class<? extends PackingSessionIdentifiableAction<?>>>> actions = new HashMap<>();

    static {
        // This runs once, at class initialization, so GuiceContext must already hold a scan result
        // by then.
        ScanResult scanResult = GuiceContext.instance().getScanResult();
        ClassInfoList classesWithAnnotation = scanResult.getClassesWithAnnotation(SessionActionable.class);

        for (ClassInfo classInfo : classesWithAnnotation) {
            Set<Class<?>> classes = getAllValidClasses(classInfo);
            for (Class<?> aClass : classes) {
                // The annotation is read from the concrete class being registered, not from the
                // scanned classInfo.
                SessionActionable annotation = aClass.getAnnotation(SessionActionable.class);
                addActionClass(annotation.value(), (Class<? extends PackingSessionIdentifiableAction<?>>) aClass);
            }
        }

        actions.forEach((key, value) ->
                value.forEach(actionClass -> log.info("Action [" + key + "] configured to SIA [" + actionClass.getCanonicalName() + "]")
                ));
    }

    /**
     * A concrete class yields just itself, an abstract class its concrete subclasses, and an
     * interface its concrete implementations. Example: an interface implemented by concrete A and
     * abstract B yields {A}. The result is a HashSet, so its iteration order is unspecified.
     */
    public static Set<Class<?>> getAllValidClasses(ClassInfo info) {
        ScanResult scan = GuiceContext.instance().getScanResult();
        Set<Class<?>> classes = new HashSet<>();
        if (info.isInterface() || info.isAbstract()) {
            for (ClassInfo subclass : (!info.isInterface()
                    ? scan.getSubclasses(info.loadClass())
                    : scan.getClassesImplementing(info.loadClass()))) {
                if (!subclass.isAbstract() && !subclass.isInterface()) {
                    classes.add(subclass.loadClass());
                }
            }
        } else {
            Class<?> aClass = info.loadClass();
            classes.add(aClass);
        }
        return classes;
    }

    public static void addActionClass(SessionAction action, Class<? extends PackingSessionIdentifiableAction<?>> clazz) {
        // The set is created on the first registration for an action; later calls add to that same
        // set.
        actions.putIfAbsent(action, new LinkedHashSet<>());
        actions.get(action).add(clazz);
    }

    /**
     * Handler calls run on the "session-update-pool" worker pool with a single thread rather than
     * on the event loop.
     */
    @VertxEventDefinition(value = "SessionUpdate",
            options = @VertxEventOptions(workerPool = "session-update-pool",
                    worker = true,
                    workerPoolSize = 1,
                    batchMax = 10))
    public Uni<Void> handleSessionUpdate(Message<PackingSessionIdentifiableAction<?>> message) {
        log.trace("🔔 Session update event received");

        PackingSessionIdentifiableAction<?> sia = message.body();
        UWEServerMessage serverMessage = sia.getServerMessage();

        // The message has already been failed, so a completed Uni is returned and the seq failure
        // handler, which would fail it again, is never reached.
        if (serverMessage == null) {
            log.error("❌ Null Server Message on SIA");
            message.fail(500, "Null Server Message on SIA");
            return Uni.createFrom().voidItem();
        }

        SessionAction sessionAction = sia.getSessionAction();
        // An action with no registered classes is rejected with code 400 before any transaction
        // starts.
        if (actions.get(sessionAction) == null || actions.get(sessionAction).isEmpty()) {
            log.error("❌ Action sent without a configured action handler");
            message.fail(400, "Action sent without a configured action handler");
            return Uni.createFrom().voidItem();
        }

        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);

        // Process each action in sequence
        Uni<Void> seq = Uni.createFrom().voidItem();

        // Chaining makes each action start only after the previous one completes, and a failure
        // skips the rest. Example: with classes X then Y, X commits in its own transaction; if Y
        // then fails, the message fails with 500 but X's changes stay committed.
        for (Class<? extends PackingSessionIdentifiableAction<?>> aClass : actions.get(sessionAction)) {
            if (aClass == null) {
                log.warn("⚠️ Action class is null for action: {}", sessionAction);
                continue;
            }

            seq = seq.chain(() -> processAction(sessionFactory, sia, serverMessage, aClass, this));
        }

        return seq
                .onItem().invoke(() -> message.reply("success"))
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process session update event", err);
                    message.fail(500, "SessionUpdate - " + err.getMessage());
                });
    }

    /**
     * The action class must be a DefaultSessionAction. Otherwise the cast below throws, and the
     * catch turns that into a failed Uni, so the chain fails instead of throwing out of
     * handleSessionUpdate.
     */
    private Uni<Void> processAction(Mutiny.SessionFactory sessionFactory,
                                    PackingSessionIdentifiableAction<?> sia,
                                    UWEServerMessage serverMessage,
                                    Class<? extends PackingSessionIdentifiableAction<?>> actionClass,
                                    DefaultSessionsActionListener listener) {
        log.trace("🔄 Processing action: {}", actionClass.getSimpleName());

        try {
            // The Guice-provided instance receives the incoming action's fields, so the action
            // logic runs on that instance and not on the deserialized message body.
            DefaultSessionAction<?> actualSia = (DefaultSessionAction<?>) IGuiceContext.get(actionClass);
            actualSia.setSessionAction(sia.getSessionAction());
            actualSia.setId(sia.getId());
            actualSia.setDatafile(sia.getDatafile());
            actualSia.setProperties(sia.getProperties());
            actualSia.setServerMessage(serverMessage);
            actualSia.setActionDateTime(sia.getActionDateTime());

            // Each perform happens in its own transaction
            return sessionFactory.withTransaction(session -> performInTransaction(session, actualSia))
                    .onItem().invoke(() -> log.trace("✅ Successfully processed action: {}", actionClass.getSimpleName()))
                    .onFailure().invoke(error -> log.error("❌ Failed to process action: {}", actionClass.getSimpleName(), error));

        } catch (Throwable e) {
            log.error("❌ Unable to instantiate or schedule action: {}", actionClass.getSimpleName(), e);
            return Uni.createFrom().failure(e);
        }
    }

    /**
     * The server message is checked again here because performReactive reads it from the action
     * itself. A missing one is replaced with an empty UWEServerMessage instead of failing.
     */
    private Uni<Void> performInTransaction(Mutiny.Session session, PackingSessionIdentifiableAction<?> actualSia) {
        log.trace("📋 Performing action in transaction: {}", actualSia.getClass().getSimpleName());

        if (actualSia instanceof DefaultSessionAction<?> dsa) {
            // Ensure server message is present; if not, set a default empty one to avoid NPEs in subclasses
            if (dsa.getServerMessage() == null) {
                log.warn("⚠️ Action {} has no server message set; setting a default empty message and continuing", actualSia.getClass().getSimpleName());
                dsa.setServerMessage(new UWEServerMessage());
            }
            return dsa.performReactive(session)
                    .onItem().invoke(() -> log.debug("✅ Action performed successfully: {}", actualSia.getClass().getSimpleName()))
                    .onFailure().invoke(err -> log.error("❌ Failed to perform action: {}", actualSia.getClass().getSimpleName(), err));
        }
        return Uni.createFrom().failure(new UnsupportedOperationException(
                "Only reactive DefaultSessionAction is supported by DefaultSessionsActionListener"));
    }

    // Legacy entry point; always throws
    public void consume(PackingSessionIdentifiableAction<?> sia, UWEServerMessage message) throws Exception {
        log.warn("⚠️ Legacy consume method called - this method is deprecated");
        throw new UnsupportedOperationException("Cannot use legacy consume method");
    }
}
