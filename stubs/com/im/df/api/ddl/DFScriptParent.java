/* Stand-in for the host application's API: what stored scripts belong to. */
package com.im.df.api.ddl;

public interface DFScriptParent {

    DFContainer<DFScript> getScripts();
}
