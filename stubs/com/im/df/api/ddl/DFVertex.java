/* Stand-in for the host application's API: a vertex of a data tree, showing one entity. */
package com.im.df.api.ddl;

public class DFVertex {

    private final DFEntity entity;
    private final DFContainer<DFVertex> edges = new DFContainer<>();

    public DFVertex(DFEntity entity) {
        this.entity = entity;
    }

    public DFEntity getEntity() {
        return entity;
    }

    /** The edges to the child vertices, held as the children they lead to. */
    public DFContainer<DFVertex> getEdges() {
        return edges;
    }
}
