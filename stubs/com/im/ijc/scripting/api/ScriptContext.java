/* Stand-in for the host application's API: what the host gives a script handler to run with. */
package com.im.ijc.scripting.api;

import com.im.df.api.ddl.DFScriptParent;

import java.util.List;
import java.util.Map;

public interface ScriptContext {

    /** Variables bound in the script. */
    Map<String, ?> getBindings();

    /** Where stored scripts are looked up, first to last. */
    List<? extends DFScriptParent> getClassPath();
}
