/* Stand-in for the host application's API: a widget that can have scripts. */
package com.im.ijc.scripting.api;

public interface Scriptable {

    String getID();

    String getDisplayName();
}
