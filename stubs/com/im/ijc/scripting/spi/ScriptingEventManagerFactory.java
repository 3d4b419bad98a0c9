/* Stand-in for the host application's API: the service that makes event managers. */
package com.im.ijc.scripting.spi;

import com.im.ijc.scripting.api.ScriptContext;
import com.im.ijc.scripting.api.ScriptHook;
import com.im.ijc.scripting.api.ScriptingEventManager;

public interface ScriptingEventManagerFactory {

    ScriptingEventManager newManager(Iterable<ScriptHook> scriptHooks, String name, ScriptContext context);
}
