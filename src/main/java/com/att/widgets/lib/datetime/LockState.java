package com.att.widgets.lib.datetime;

/**
 * Holds the lock flag that a LockToggle sets and clears.
 */
class LockState {

    /**
     * Starts unlocked, since a boolean field defaults to false.
     */
    boolean locked;

}
