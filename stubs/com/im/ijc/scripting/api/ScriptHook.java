/* Stand-in for the host application's API: the script of one scriptable; a null ID marks the script shared by all. */
package com.im.ijc.scripting.api;

public class ScriptHook {

    private final String scriptableID;
    private final String script;

    public ScriptHook(String scriptableID, String script) {
        this.scriptableID = scriptableID;
        this.script = script;
    }

    public String getScriptableID() {
        return scriptableID;
    }

    public String getScript() {
        return script;
    }
}
