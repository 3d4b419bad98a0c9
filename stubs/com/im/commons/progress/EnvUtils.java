/* Stand-in for the host application's API: makes environments. */
package com.im.commons.progress;

public final class EnvUtils {

    private EnvUtils() {
    }

    public static DFEnvironmentRW createDefaultEnvironmentRW(DFLock lock, String reason, boolean cancellable) {
        return new DFEnvironmentRW();
    }
}
