/* Stand-in for the host application's API: a started background task. */
package com.im.commons.progress;

public final class Task {

    private final Thread thread;

    Task(Thread thread) {
        this.thread = thread;
    }

    public boolean isFinished() {
        return !thread.isAlive();
    }

    /** Waits at most the given milliseconds and tells whether the task has finished. */
    public boolean waitFinished(long milliseconds) throws InterruptedException {
        thread.join(milliseconds);
        return isFinished();
    }
}
