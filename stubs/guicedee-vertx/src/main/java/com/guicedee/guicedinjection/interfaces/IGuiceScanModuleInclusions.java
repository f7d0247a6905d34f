package com.guicedee.guicedinjection.interfaces;

import java.util.Set;

/** Stand-in: service-loaded contributions of module (and root package) names to the class scan. */
public interface IGuiceScanModuleInclusions<J extends IGuiceScanModuleInclusions<J>> {
    Set<String> includeModules();
}
