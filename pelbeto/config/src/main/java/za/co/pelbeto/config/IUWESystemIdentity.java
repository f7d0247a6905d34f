package za.co.pelbeto.config;

import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import java.util.UUID;

/**
 * The "GraderSystem" of the application enterprise and its identity token, which every listener and action passes
 * to the data warehouse as {@code system} and {@code identityToken}.
 * <p>
 * These live apart from {@link IUWESystem} on purpose: an interface with default methods is initialised together
 * with its first implementing class, which happens while the injector is still being built, before the data
 * warehouse holds the system. This interface has no default methods, so it is initialised (and the lookup runs)
 * only when {@code system} or {@code identityToken} is first read.
 */
public interface IUWESystemIdentity {
    ISystems<?, ?> system = IActivityMasterService.getISystem("GraderSystem");

    UUID identityToken = IActivityMasterService.getISystemToken("GraderSystem");
}
