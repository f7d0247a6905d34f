package com.guicedee.guicedinjection;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.Scopes;
import com.google.inject.name.Names;
import com.guicedee.guicedinjection.interfaces.IGuicePostStartup;
import com.guicedee.guicedinjection.interfaces.IGuiceScanModuleInclusions;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import com.guicedee.rabbit.QueuePublisher;
import com.guicedee.rabbit.implementations.RabbitMQSupport;
import com.guicedee.services.jsonrepresentation.IJsonRepresentation;
import com.guicedee.vertx.VertxEventPublisher;
import com.guicedee.vertx.implementations.EventBusRegistry;
import io.github.classgraph.ClassGraph;
import io.github.classgraph.ScanResult;
import io.vertx.core.Context;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import jakarta.persistence.Persistence;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.reactive.mutiny.Mutiny;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static com.guicedee.vertx.implementations.Settings.setting;

/**
 * Stand-in for the framework's boot: {@link #inject()} scans the included modules, builds the injector, registers the
 * event-bus and RabbitMQ consumers and runs the post-startup hooks. Bindings: the one Vertx, the Hibernate Reactive
 * {@code Mutiny.SessionFactory} of the persistence unit (settings DB_URL/DB_USER/DB_PASSWORD override it), the default
 * ObjectMapper, a {@code @Named VertxEventPublisher<T>} / {@code @Named QueuePublisher} for each injection point found
 * in the scan, and every {@link Module} found by the ServiceLoader.
 */
public class GuiceContext {
    private static final Logger log = LogManager.getLogger(GuiceContext.class);
    private static final GuiceContext INSTANCE = new GuiceContext();

    private volatile Injector injector;
    private volatile ScanResult scanResult;
    private Vertx vertx;

    public static GuiceContext instance() {
        return INSTANCE;
    }

    public synchronized Injector inject() {
        if (injector != null) {
            return injector;
        }
        log.info("HTTP_ENABLED={}, HTTPS_ENABLED={}; no HTTP server runs here", setting("HTTP_ENABLED", "false"),
                setting("HTTPS_ENABLED", "false"));
        Set<String> packages = new TreeSet<>();
        ServiceLoader.load(IGuiceScanModuleInclusions.class).forEach(inclusion -> packages.addAll(inclusion.includeModules()));
        log.info("Scanning {}", packages);
        scanResult = new ClassGraph().enableAllInfo().acceptPackages(packages.toArray(String[]::new)).scan();
        List<Class<?>> classes = scanResult.getAllClasses().loadClasses(true);
        // Consumers and hooks are made by the injector, so only concrete classes can serve as one.
        List<Class<?>> concrete = classes.stream().filter(c -> !c.isInterface() && !Modifier.isAbstract(c.getModifiers())).toList();

        vertx = Vertx.vertx();
        EventBusRegistry events = new EventBusRegistry(vertx);
        RabbitMQSupport rabbit = new RabbitMQSupport(vertx, events);
        events.forwardUnservedPublishes(rabbit::publish);
        Map<Key<?>, Object> publishers = publishers(classes, events, rabbit);
        List<Module> modules = new ArrayList<>();
        modules.add(new AbstractModule() {
            @Override
            @SuppressWarnings("unchecked")
            protected void configure() {
                bind(Vertx.class).toInstance(vertx);
                bind(ObjectBinderKeys.DefaultObjectMapper).toInstance(IJsonRepresentation.getObjectMapper());
                bind(Mutiny.SessionFactory.class)
                        .toProvider(GuiceContext.this::createSessionFactory)
                        .in(Scopes.SINGLETON);
                publishers.forEach((key, publisher) -> bind((Key<Object>) key).toInstance(publisher));
            }
        });
        ServiceLoader.load(Module.class).forEach(module -> {
            log.info("Guice module {}", module.getClass().getName());
            modules.add(module);
        });
        injector = Guice.createInjector(modules);
        // Made once in the background now, so the first handler does not wait for Hibernate to boot.
        vertx.executeBlocking(() -> injector.getInstance(Mutiny.SessionFactory.class))
             .onFailure(e -> log.error("The session factory could not be created", e));

        events.register(concrete, injector);
        rabbit.start(concrete, injector);
        postStartup(concrete);
        log.info("Started");
        return injector;
    }

    public Injector getInjector() {
        Injector built = injector;
        return built != null ? built : inject();
    }

    public ScanResult getScanResult() {
        if (scanResult == null) {
            inject();
        }
        return scanResult;
    }

    /** One publisher per (field type, name) pair of the @Named publisher fields of the scanned classes. */
    private static Map<Key<?>, Object> publishers(List<Class<?>> classes, EventBusRegistry events, RabbitMQSupport rabbit) {
        Map<Key<?>, Object> found = new LinkedHashMap<>();
        for (Class<?> scanned : classes) {
            for (Class<?> type = scanned; type != null && type != Object.class; type = type.getSuperclass()) {
                try {
                    for (Field field : type.getDeclaredFields()) {
                        boolean event = field.getType() == VertxEventPublisher.class;
                        String name = named(field);
                        if ((!event && field.getType() != QueuePublisher.class) || name == null) {
                            continue;
                        }
                        if (field.getGenericType() instanceof ParameterizedType p
                                && Arrays.stream(p.getActualTypeArguments()).anyMatch(TypeVariable.class::isInstance)) {
                            log.warn("{}.{} names no concrete body type; not bound", type.getName(), field.getName());
                            continue;
                        }
                        found.computeIfAbsent(Key.get(field.getGenericType(), Names.named(name)),
                                key -> event ? events.publisher(name, rabbit::publish) : rabbit.publisher(name));
                    }
                } catch (Throwable e) {
                    log.warn("Could not read the fields of {}", type.getName(), e);
                }
            }
        }
        return found;
    }

    private static String named(Field field) {
        com.google.inject.name.Named guice = field.getAnnotation(com.google.inject.name.Named.class);
        if (guice != null) {
            return guice.value();
        }
        jakarta.inject.Named jakarta = field.getAnnotation(jakarta.inject.Named.class);
        return jakarta == null ? null : jakarta.value();
    }

    /**
     * Hooks found by the ServiceLoader and among the concrete classes of the scan, made by the injector, run in
     * sortOrder, each awaited.
     */
    @SuppressWarnings("rawtypes")
    private void postStartup(List<Class<?>> concrete) {
        Set<Class<?>> types = new LinkedHashSet<>();
        ServiceLoader.load(IGuicePostStartup.class).stream().forEach(provider -> types.add(provider.type()));
        concrete.stream().filter(IGuicePostStartup.class::isAssignableFrom).forEach(types::add);
        List<IGuicePostStartup> hooks = new ArrayList<>();
        types.forEach(type -> hooks.add((IGuicePostStartup) injector.getInstance(type)));
        hooks.sort(Comparator.comparing(hook -> Objects.requireNonNullElse(hook.sortOrder(), 0)));
        for (IGuicePostStartup hook : hooks) {
            log.info("Post-startup {} ({})", hook.getClass().getName(), hook.sortOrder());
            List<Future<Boolean>> futures = hook.postLoad();
            for (Future<Boolean> future : futures == null ? List.<Future<Boolean>>of() : futures) {
                try {
                    future.toCompletionStage().toCompletableFuture().get(5, TimeUnit.MINUTES);
                } catch (Exception e) {
                    log.error("Post-startup {} failed", hook.getClass().getName(), e);
                }
            }
        }
    }

    /**
     * Created on a Vert.x thread of the one Vertx, so Hibernate Reactive uses that instance. The persistence unit is
     * the only one in META-INF/persistence.xml.
     */
    private Mutiny.SessionFactory createSessionFactory() {
        Map<String, Object> properties = new HashMap<>();
        Map.of("DB_URL", "jakarta.persistence.jdbc.url", "DB_USER", "jakarta.persistence.jdbc.user",
                "DB_PASSWORD", "jakarta.persistence.jdbc.password").forEach((name, property) -> {
            String value = setting(name, null);
            if (value != null) {
                properties.put(property, value);
            }
        });
        Callable<Mutiny.SessionFactory> create = () -> Persistence.createEntityManagerFactory(null, properties)
                                                                   .unwrap(Mutiny.SessionFactory.class);
        try {
            return Context.isOnVertxThread() ? create.call()
                    : vertx.executeBlocking(create).toCompletionStage().toCompletableFuture().get();
        } catch (Exception e) {
            throw new IllegalStateException("The Hibernate Reactive session factory could not be created", e);
        }
    }
}
