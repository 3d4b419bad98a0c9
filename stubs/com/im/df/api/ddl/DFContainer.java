/* Stand-in for the host application's API: a container of schema items. */
package com.im.df.api.ddl;

import java.util.ArrayList;
import java.util.List;

public class DFContainer<T> {

    private final List<T> items = new ArrayList<>();

    /** The items, which the host may add to. */
    public List<T> getItems() {
        return items;
    }

    public int getSize() {
        return items.size();
    }
}
