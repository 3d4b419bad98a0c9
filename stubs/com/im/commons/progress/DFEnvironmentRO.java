/* Stand-in for the host application's API: the read-only environment of a task. */
package com.im.commons.progress;

public class DFEnvironmentRO {

    private final DFFeedback feedback = new DFFeedback();

    public DFFeedback getFeedback() {
        return feedback;
    }
}
