/*
 * Stand-in for the ConfigFwk persistence API, which no registry serves. Written from the calls
 * that this library makes; it keeps everything in memory, in one store for the whole JVM.
 */
package com.oracle.ics.abstraction.api.persistence;

import com.oracle.ics.abstraction.api.common.ICSAbstractionException;
import com.oracle.ics.abstraction.api.common.ICSLockedException;
import com.oracle.ics.abstraction.api.common.resources.ICSResource;
import com.oracle.ics.abstraction.api.persistence.icssession.Lock;

import java.util.Date;

/**
 * Locks the resources of the shared store, one user at a time.
 */
public class ICSSessionManager {
    private final ICSPersistenceManager store;

    ICSSessionManager(ICSPersistenceManager store) {
        this.store = store;
    }

    public void lock(ICSResource resource, String user) throws ICSAbstractionException {
        synchronized (store) {
            ICSResource stored = heldBy(resource, user);
            stored.setLockedBy(user);
            stored.setLockedDate(new Date());
        }
    }

    public void unlock(ICSResource resource, String user) throws ICSAbstractionException {
        synchronized (store) {
            ICSResource stored = heldBy(resource, user);
            stored.setLockedBy(null);
            stored.setLockedDate(null);
        }
    }

    public Lock getLock(ICSResource resource) throws ICSAbstractionException {
        synchronized (store) {
            ICSResource stored = store.stored(resource);
            return new Lock(stored.getLockedBy(), stored.getLockedDate());
        }
    }

    /**
     * @return the stored resource, which is free or held by the user
     */
    private ICSResource heldBy(ICSResource resource, String user) throws ICSAbstractionException {
        ICSResource stored = store.stored(resource);
        if (stored.getLockedBy() != null && !stored.getLockedBy().equals(user)) {
            throw new ICSLockedException("Resource " + stored.getCode() + " is locked by " + stored.getLockedBy());
        }
        return stored;
    }
}
