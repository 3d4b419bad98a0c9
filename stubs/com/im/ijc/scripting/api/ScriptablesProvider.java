/* Stand-in for the host application's API: what gives the scriptables of a form. */
package com.im.ijc.scripting.api;

public interface ScriptablesProvider {
}
