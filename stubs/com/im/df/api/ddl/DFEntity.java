/* Stand-in for the host application's API: an entity (a table) of a schema with its rows. */
package com.im.df.api.ddl;

import java.util.ArrayList;
import java.util.List;

public class DFEntity {

    private final DFSchema schema;
    private final List<Object> rows = new ArrayList<>();

    public DFEntity(DFSchema schema) {
        this.schema = schema;
    }

    public DFSchema getSchema() {
        return schema;
    }

    /** The rows, which the host may add to. */
    public List<Object> getRows() {
        return rows;
    }
}
