/*
 * Names the session server module for GuicedEE scanning to include, returning it from
 * includeModules in a new one-entry set.
 */
package za.co.seltavia.assist.session.server.implementations;

import com.guicedee.guicedinjection.interfaces.IGuiceScanModuleInclusions;

import jakarta.validation.constraints.NotNull;

import java.util.HashSet;
import java.util.Set;

public class SessionActionsPackagesScanInclude implements IGuiceScanModuleInclusions<SessionActionsPackagesScanInclude>
{
    @NotNull
    @Override
    public Set<String> includeModules() {
        // Built fresh on each call, so a caller changing the set does not affect later results.
        Set<String> out = new HashSet<>();
        out.add("za.co.seltavia.assist.session.server");

        return out;
    }
}
