package com.att.widgets.lib.datetime;

/**
 * Sets and clears the lock flag of its target.
 */
final class LockToggle implements Lockable {

    /**
     * The target is held, not copied, so lock() and unlock() write straight into that object's
     * locked field.
     */
    final LockState owner;

    /**
     * Creates the lock.
     * 
     * @param target The object whose lock flag is toggled.
     */
    LockToggle(LockState target) {
        owner = target;
    }

    /**
     * Sets the lock flag.
     */
    @Override
    public final void lock() {
        owner.locked = true;
    }

    /**
     * Clears the lock flag.
     */
    @Override
    public final void unlock() {
        owner.locked = false;
    }

}
