/* Stand-in for the host application's API: gives the data of a schema's entities. */
package com.im.df.api.ddl;

public class DFSchemaDataProvider {

    public DFEntityDataProvider getEntityDataProvider(DFEntity entity) {
        return new DFEntityDataProvider(entity);
    }
}
