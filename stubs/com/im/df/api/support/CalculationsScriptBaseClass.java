/* Stand-in for the host application's API: the base class of the host's scripts. */
package com.im.df.api.support;

import groovy.lang.Binding;
import groovy.lang.Script;

public abstract class CalculationsScriptBaseClass extends Script {

    protected CalculationsScriptBaseClass() {
    }

    protected CalculationsScriptBaseClass(Binding binding) {
        super(binding);
    }
}
