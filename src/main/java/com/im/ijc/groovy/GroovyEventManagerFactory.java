/*
 * Service factory that creates a GroovyEventManager from the initial hooks, the name its script
 * handlers receive, and the script context.
 */
package com.im.ijc.groovy;

import com.im.ijc.scripting.api.ScriptContext;
import com.im.ijc.scripting.api.ScriptHook;
import com.im.ijc.scripting.api.ScriptingEventManager;
import com.im.ijc.scripting.spi.ScriptingEventManagerFactory;

public final class GroovyEventManagerFactory implements ScriptingEventManagerFactory {

    @Override
    public ScriptingEventManager newManager(Iterable<ScriptHook> scriptHooks, String name, ScriptContext context) {
        return new GroovyEventManager(scriptHooks, name, context);
    }
    
}
