/*
 * Groovy category whose static methods act as instance methods while GroovyScriptHandler runs
 * scripts, since it is listed in CATEGORIES.
 */
package com.im.ijc.groovy;

import com.im.commons.progress.AlreadyLockedException;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;
import com.im.commons.progress.EnvUtils;

import groovy.lang.Closure;

import java.util.concurrent.TimeoutException;

final class IJCCategory {

    private IJCCategory() {
    }

    /**
     * Runs the closure with a read-write environment while holding the lock
     * of the given lockable, using the default reason "Updating".
     */
    public static <R> R withLock(DFLockable lockable, Closure<R> closure) throws InterruptedException, TimeoutException {
        return withLock(lockable, "Updating", closure);
    }

    public static <R> R withLock(DFLockable lockable, String reason, Closure<R> closure) throws InterruptedException, TimeoutException {
        DFEnvironmentRW envRW = null;
        DFLock lock = null;
        int counter = 0;

        // prepare counter
        int fewMillis = 100;
        // 7200 / 100 gives 72: the 73rd failed attempt throws TimeoutException after 72 sleeps of
        // 100 ms, about 7.2 seconds.
        int maxAttemps = 7200 / fewMillis;

        while (lock == null) {
            try {
                counter++;
                lock = lockable.obtainLock(reason);
            } catch (AlreadyLockedException e) {
                // A lock held forever never frees up, so the exception is passed on at once.
                if (lockable.isLockedForever()) {
                    throw e;
                }
                if (counter > maxAttemps) {
                    throw new TimeoutException("Failed to obtain lock in specified amount of time");
                }
                Thread.sleep(fewMillis);
            }
        }
        try {
            envRW = EnvUtils.createDefaultEnvironmentRW(lock, reason, true);
            return closure.call(envRW);
        } finally {
            // The lock is always released, and feedback is finished even if the release throws;
            // envRW is still null if creating it threw.
            try {
                lock.release();
            } finally {
                if (envRW != null) {
                    envRW.getFeedback().finish();
                }
            }
        }
    }
}
