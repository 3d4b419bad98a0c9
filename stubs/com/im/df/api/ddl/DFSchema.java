/* Stand-in for the host application's API: a schema, with its scripts, its data and its write lock. */
package com.im.df.api.ddl;

import com.im.commons.progress.AlreadyLockedException;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;

public class DFSchema implements DFScriptParent, DFLockable {

    private final String id;
    private final String name;
    private final DFContainer<DFScript> scripts = new DFContainer<>();
    private final DFSchemaDataProvider dataProvider = new DFSchemaDataProvider();
    private boolean locked;
    private volatile boolean lockedForever;

    public DFSchema(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public DFContainer<DFScript> getScripts() {
        return scripts;
    }

    public DFSchemaDataProvider getDataProvider() {
        return dataProvider;
    }

    @Override
    public synchronized DFLock obtainLock(String reason) {
        if (locked || lockedForever) {
            throw new AlreadyLockedException("Schema " + name + " is locked");
        }
        locked = true;
        return () -> {
            synchronized (this) {
                locked = false;
            }
        };
    }

    @Override
    public boolean isLockedForever() {
        return lockedForever;
    }

    public void setLockedForever(boolean lockedForever) {
        this.lockedForever = lockedForever;
    }
}
