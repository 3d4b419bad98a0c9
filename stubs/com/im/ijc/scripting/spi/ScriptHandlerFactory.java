/* Stand-in for the host application's API: the service that makes script handlers. */
package com.im.ijc.scripting.spi;

import com.im.ijc.scripting.api.ScriptContext;

public interface ScriptHandlerFactory {

    ScriptHandler newHandler(String script, String scriptName, ScriptContext context);
}
