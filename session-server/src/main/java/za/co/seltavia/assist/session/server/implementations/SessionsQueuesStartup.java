/*
 * Runs once after injection startup: perform() sets the application enterprise name and stops the
 * process if that enterprise is missing, then PackingSessionUpdateVerticle is deployed on a worker
 * thread and its outcome is returned as the single startup future.
 */
package za.co.seltavia.assist.session.server.implementations;

import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.administration.ActivityMasterConfiguration;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.IGuicePostStartup;

import io.vertx.core.Future;
import io.vertx.core.Vertx;

import jakarta.transaction.Transactional;

import java.util.List;

import lombok.extern.java.Log;

import za.co.pelbeto.packing.server.PackingSessionUpdateVerticle;

@Log
public class SessionsQueuesStartup implements IGuicePostStartup<SessionsQueuesStartup>
{
    @Inject
    private Vertx vertx;

    @Override
    public List<Future<Boolean>> postLoad()
    {
        // Runs synchronously before deployment is scheduled, so a missing enterprise exits the
        // process before the verticle starts.
        perform();
        // Deployment runs on a worker thread. The returned future completes with true once the
        // deployment has finished, and fails when the deployment fails.
        return List.of(vertx.executeBlocking(() -> {

            var deployFuture = vertx.deployVerticle(new PackingSessionUpdateVerticle());
            deployFuture.onComplete(handle -> {
                if (handle.succeeded())
                {
                    System.out.println("PackingSessionUpdateVerticle deployed successfully!");
                } else
                {
                    System.err.println("Failed to deploy PackingSessionUpdateVerticle: " + handle.cause());
                }
            });
            // On failure both this handler and the one above fire, printing the cause and then its
            // stack trace.
            deployFuture.onFailure(Throwable::printStackTrace);

            // Blocks the worker thread until deployment ends; a failed deployment makes join
            // throw, failing the future instead of returning false.
            deployFuture.toCompletionStage().toCompletableFuture().join();
            return true;
        }));
    }

    @Transactional
    void perform()
    {
        // Must precede the existence check, which reads this name back.
        ActivityMasterConfiguration.get().setApplicationEnterpriseName("PelbeTo");

        log.info("Starting up sessions server listeners");
        IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);
        if (!enterpriseService.doesEnterpriseExist(ActivityMasterConfiguration.get().getApplicationEnterpriseName()))
        {
            log.severe("System requires installation, and then a restart....");
            System.exit(1);
        } else
        {
            // The result is discarded.
            enterpriseService.getEnterprise("PelbeTo");
            log.config("Loading Session Server Module updates...");

        }
    }

    @Override
    public Integer sortOrder()
    {
        // Places this hook among the other post-startup hooks by sort order.
        return 245;
    }
}
