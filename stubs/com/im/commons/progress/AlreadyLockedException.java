/* Stand-in for the host application's API: a lock is held by someone else. */
package com.im.commons.progress;

public class AlreadyLockedException extends RuntimeException {

    public AlreadyLockedException(String message) {
        super(message);
    }
}
