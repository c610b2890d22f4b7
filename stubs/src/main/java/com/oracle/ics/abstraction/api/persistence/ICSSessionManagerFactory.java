/*
 * Stand-in for the ConfigFwk persistence API, which no registry serves. Written from the calls
 * that this library makes; it keeps everything in memory, in one store for the whole JVM.
 */
package com.oracle.ics.abstraction.api.persistence;

public final class ICSSessionManagerFactory {
    private static final ICSSessionManager MANAGER =
        new ICSSessionManager(ICSPersistenceManagerFactory.getPersistenceManagerV2());

    private ICSSessionManagerFactory() {
    }

    public static ICSSessionManager getICSSessionManagerV2() {
        return MANAGER;
    }
}
