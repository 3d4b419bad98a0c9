/*
 * Script context for a single schema: it binds the schema as "schema", uses it as the script
 * container, and makes it the only place imported scripts are looked up.
 */
package com.im.ijc.groovy.impl;

import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFScriptParent;

import groovy.lang.Binding;

import java.util.Collections;
import java.util.List;

import org.openide.util.NbBundle;

/**
 * Provides groovy capabilities for the schemas.
 *
 */
public class SchemaScriptContext extends AbstractScriptContext {

	private final DFSchema schema;

	public SchemaScriptContext(final DFSchema schema) {
		this.schema = schema;
	}

	@Override
	protected void bindVariables(final Binding binding) {
		binding.setVariable("schema", schema);
	}

	@Override
	public String getDemoScript() {
		return "println 'Hello from Groovy!'\n"
				+ "println \"name=$schema.name\"\n"
				+ "println \"id=$schema.id\"\n"
				+ "\n";
	}
	@Override
	public String getScriptName() {
		// Localized label with ".groovy" appended.
		return NbBundle.getBundle(SchemaScriptContext.class).getString("LBL_SchemaScript")
				+ AbstractScriptContext.GROOVY_EXT;
	}

	@Override
	public DFScriptParent getParent() {
		return schema;
	}

	@Override
	protected List<? extends DFScriptParent> getClassPath() {
		// Only this schema's scripts can be resolved as imports.
		return Collections.singletonList(schema);
	}

}
