/* Stand-in for the host application's API: runs the event scripts of a form's widgets. */
package com.im.ijc.scripting.api;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JComponent;

public abstract class ScriptingEventManager {

    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private final ScriptContext scriptContext;

    protected ScriptingEventManager(ScriptContext scriptContext) {
        this.scriptContext = scriptContext;
    }

    public ScriptContext getScriptContext() {
        return scriptContext;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    public abstract JComponent getUIRepresentation();

    public abstract void setScriptablesProvider(ScriptablesProvider scriptablesProvider);

    /** Tells whether the event was handled. */
    public abstract boolean handleEvent(ScriptableEvent event);

    public abstract Iterable<ScriptHook> getScriptHooks();

    public abstract void removeScriptHooks(Iterable<String> eventSourceIds);

    public abstract void scriptChanged(String sourceId, String script);

    public abstract String getScript(String sourceId);
}
