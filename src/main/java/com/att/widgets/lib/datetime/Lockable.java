package com.att.widgets.lib.datetime;

/**
 * Something that can be locked and unlocked.
 */
public interface Lockable {

    /**
     * Locks the object.
     */
    public void lock();

    /**
     * Unlocks the object.
     */
    public void unlock();

}
