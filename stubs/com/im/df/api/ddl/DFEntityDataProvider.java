/* Stand-in for the host application's API: gives the data of one entity. */
package com.im.df.api.ddl;

import com.im.commons.progress.DFEnvironmentRO;

public class DFEntityDataProvider {

    private final DFEntity entity;

    DFEntityDataProvider(DFEntity entity) {
        this.entity = entity;
    }

    public int getRowCount(DFEnvironmentRO env) {
        return entity.getRows().size();
    }
}
