/* Stand-in for the host application's API: a held lock. */
package com.im.commons.progress;

public interface DFLock {

    void release();
}
