/* Stand-in for the host application's API: an event of a scriptable widget. */
package com.im.ijc.scripting.api;

import java.util.Map;

public class ScriptableEvent {

    private final Scriptable eventSource;
    private final String type;
    private final Map<String, Object> properties;

    public ScriptableEvent(Scriptable eventSource, String type, Map<String, Object> properties) {
        this.eventSource = eventSource;
        this.type = type;
        this.properties = properties;
    }

    public Scriptable getEventSource() {
        return eventSource;
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}
