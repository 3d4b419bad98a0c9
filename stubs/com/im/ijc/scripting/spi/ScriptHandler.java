/* Stand-in for the host application's API: compiles one script and calls its closures. */
package com.im.ijc.scripting.spi;

import com.google.common.base.Optional;

public interface ScriptHandler {

    /** The compile error, if any. */
    Optional<String> parseScript();

    /** The error of running the script's body, if any. */
    Optional<String> validateScript();

    boolean hasClosure(String closureName);

    Optional<Object> callClosureByName(String closureName, boolean runInEDT, Object... args);
}
