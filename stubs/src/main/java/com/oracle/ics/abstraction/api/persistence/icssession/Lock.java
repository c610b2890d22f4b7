/*
 * Stand-in for the ConfigFwk persistence API, which no registry serves. Written from the calls
 * that this library makes; it keeps everything in memory, in one store for the whole JVM.
 */
package com.oracle.ics.abstraction.api.persistence.icssession;

import java.util.Date;

/**
 * The lock on a stored resource; unlocked when nobody holds it.
 */
public class Lock {
    private final String userName;
    private final Date lockedDate;

    public Lock(String userName, Date lockedDate) {
        this.userName = userName;
        this.lockedDate = lockedDate;
    }

    public boolean isLocked() {
        return userName != null;
    }

    public String getUserName() {
        return userName;
    }

    public Date getLockedDate() {
        return lockedDate;
    }
}
