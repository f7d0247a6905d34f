package com.guicedee.activitymaster.fsdm.services;

import com.guicedee.activitymaster.fsdm.client.memory.EnterpriseRecord;
import com.guicedee.activitymaster.fsdm.client.memory.MemoryStore;
import com.guicedee.activitymaster.fsdm.client.services.administration.ActivityMasterConfiguration;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.systems.ISystemUpdate;
import com.guicedee.activitymaster.fsdm.client.services.systems.SortedUpdate;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.GuiceContext;
import com.guicedee.guicedinjection.interfaces.IGuicePostStartup;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import lombok.extern.log4j.Log4j2;
import org.hibernate.reactive.mutiny.Mutiny;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the data warehouse's start: loads the seed file named by {@value SeedReader#SETTING} (the installed
 * store, which holds the application enterprise, ActivityMasterConfiguration's name, with its system "GraderSystem"
 * and token; none is created here), then, when that enterprise is installed, runs every {@link ISystemUpdate} of the
 * scan once, made by the injector, in ascending sortOrder: the reactive form inside a Hibernate Reactive transaction,
 * the blocking form directly. It runs on its own thread, so blocking is safe; a failing update is logged and the next
 * one runs.
 */
@Log4j2
public class FsdmStartup implements IGuicePostStartup<FsdmStartup> {
    @Override
    public List<Future<Boolean>> postLoad() {
        Promise<Boolean> done = Promise.promise();
        Thread t = new Thread(() -> {
            try {
                start();
                done.complete(true);
            } catch (Throwable e) {
                log.error("Data warehouse start failed", e);
                done.fail(e);
            }
        }, "fsdm-startup");
        t.setDaemon(true);
        t.start();
        return List.of(done.future());
    }

    @Override
    public Integer sortOrder() {
        return 10;
    }

    private void start() throws Exception {
        String seed = System.getProperty(SeedReader.SETTING, System.getenv(SeedReader.SETTING));
        if (seed != null && !seed.isBlank()) {
            Path file = Path.of(seed);
            if (Files.isReadable(file)) {
                SeedReader.read(file, MemoryStore.get());
                log.info("Loaded seed file {}", file);
            } else {
                log.warn("Seed file {} not found, starting without it", file);
            }
        }
        EnterpriseRecord enterprise = MemoryStore.get().getEnterprise(ActivityMasterConfiguration.get().getApplicationEnterpriseName());
        if (enterprise == null) {
            log.warn("No enterprise {} is installed; no updates run", ActivityMasterConfiguration.get().getApplicationEnterpriseName());
            return;
        }
        List<Class<?>> updates = GuiceContext.instance().getScanResult()
                .getClassesWithAnnotation(SortedUpdate.class.getName()).loadClasses().stream()
                .filter(c -> ISystemUpdate.class.isAssignableFrom(c) && !c.isInterface() && !java.lang.reflect.Modifier.isAbstract(c.getModifiers()))
                .sorted(Comparator.comparingInt(c -> c.getAnnotation(SortedUpdate.class).sortOrder()))
                .toList();
        for (Class<?> c : updates) {
            SortedUpdate sortedUpdate = c.getAnnotation(SortedUpdate.class);
            log.info("Running system update {} (sortOrder {}, {} tasks)", c.getSimpleName(), sortedUpdate.sortOrder(), sortedUpdate.taskCount());
            try {
                ISystemUpdate update = (ISystemUpdate) IGuiceContext.get(c);
                if (overrides(c, Mutiny.Session.class, IEnterprise.class)) {
                    IGuiceContext.get(Mutiny.SessionFactory.class)
                            .withTransaction(session -> update.update(session, enterprise))
                            .await().indefinitely();
                }
                if (overrides(c, IEnterprise.class)) {
                    update.update(enterprise);
                }
            } catch (Throwable e) {
                log.error("System update {} failed", c.getSimpleName(), e);
            }
        }
    }

    private static boolean overrides(Class<?> c, Class<?>... parameters) throws NoSuchMethodException {
        return c.getMethod("update", parameters).getDeclaringClass() != ISystemUpdate.class;
    }
}
