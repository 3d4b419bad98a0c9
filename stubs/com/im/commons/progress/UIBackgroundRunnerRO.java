/* Stand-in for the host application's API: runs phase 1 of a task on a thread of its own, named after the task. */
package com.im.commons.progress;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class UIBackgroundRunnerRO {

    private static final Map<String, UIBackgroundRunnerRO> RUNNING = new ConcurrentHashMap<>();

    private final String taskName;
    private final DFEnvironmentRO environment = new DFEnvironmentRO();
    private volatile Thread thread;

    public UIBackgroundRunnerRO(String taskName, boolean cancellable) {
        this.taskName = taskName;
        RUNNING.put(taskName, this);
    }

    public abstract void phase1InRequestProcessor();

    public DFEnvironmentRO getEnvironment() {
        return environment;
    }

    public Task start() {
        thread = new Thread(() -> {
            try {
                phase1InRequestProcessor();
            } finally {
                RUNNING.remove(taskName, this);
                environment.getFeedback().finish();
            }
        }, taskName);
        thread.start();
        return new Task(thread);
    }

    public void interrupt() {
        thread.interrupt();
    }

    /** The task of that name from its creation until it ends, as the host's progress display reaches it; else null. */
    public static UIBackgroundRunnerRO findRunning(String taskName) {
        return RUNNING.get(taskName);
    }
}
