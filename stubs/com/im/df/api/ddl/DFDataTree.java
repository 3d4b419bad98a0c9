/* Stand-in for the host application's API: a data tree of a schema, with its own scripts. */
package com.im.df.api.ddl;

public class DFDataTree implements DFScriptParent {

    private final String id;
    private final String name;
    private final DFVertex rootVertex;
    private final DFContainer<DFScript> scripts = new DFContainer<>();

    public DFDataTree(String id, String name, DFVertex rootVertex) {
        this.id = id;
        this.name = name;
        this.rootVertex = rootVertex;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public DFSchema getSchema() {
        return rootVertex.getEntity().getSchema();
    }

    public DFVertex getRootVertex() {
        return rootVertex;
    }

    @Override
    public DFContainer<DFScript> getScripts() {
        return scripts;
    }
}
