/*
 * Service factory that creates a GroovyScriptHandler for a script text, a script name and a script
 * context.
 */
package com.im.ijc.groovy;

import com.im.ijc.scripting.api.ScriptContext;
import com.im.ijc.scripting.spi.ScriptHandler;
import com.im.ijc.scripting.spi.ScriptHandlerFactory;

public final class GroovyScriptHandlerFactory implements ScriptHandlerFactory {

    @Override
    public ScriptHandler newHandler(String script, String scriptName, ScriptContext context) {
        return new GroovyScriptHandler(script, scriptName, context);
    }
    
}
