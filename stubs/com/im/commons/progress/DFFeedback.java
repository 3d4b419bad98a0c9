/* Stand-in for the host application's API: the progress feedback of a task, which the host can cancel. */
package com.im.commons.progress;

public class DFFeedback {

    private volatile boolean cancelled;
    private volatile boolean finished;

    /** What the host's progress display does when the user cancels. */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void finish() {
        finished = true;
    }

    public boolean isFinished() {
        return finished;
    }
}
