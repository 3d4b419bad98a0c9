/* Stand-in for the host application's API: something that can be locked for writing. */
package com.im.commons.progress;

public interface DFLockable {

    /** Returns the lock, or throws AlreadyLockedException when it is held. */
    DFLock obtainLock(String reason);

    boolean isLockedForever();
}
