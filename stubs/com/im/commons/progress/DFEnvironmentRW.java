/* Stand-in for the host application's API: the environment of a task that holds a lock and may write. */
package com.im.commons.progress;

public class DFEnvironmentRW extends DFEnvironmentRO {
}
