/*
 * Stand-in for the ConfigFwk persistence API, which no registry serves. Written from the calls
 * that this library makes; it keeps everything in memory, in one store for the whole JVM.
 */
package com.oracle.ics.abstraction.api.common;

/**
 * The resource is locked by another user.
 */
public class ICSLockedException extends ICSAbstractionException {
    private static final long serialVersionUID = 1L;

    public ICSLockedException(String message) {
        super(message);
    }
}
