/*
 * Stand-in for the ConfigFwk persistence API, which no registry serves. Written from the calls
 * that this library makes; it keeps everything in memory, in one store for the whole JVM.
 */
package com.oracle.ics.abstraction.api.persistence;

public final class ICSPersistenceManagerFactory {
    private static final ICSPersistenceManager MANAGER = new ICSPersistenceManager();

    private ICSPersistenceManagerFactory() {
    }

    /**
     * @return the one shared store
     */
    public static ICSPersistenceManager getPersistenceManagerV2() {
        return MANAGER;
    }
}
