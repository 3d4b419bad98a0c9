/*
 * Script context for one data tree: it binds the tree as "dataTree", uses it as the script
 * container, and resolves imported scripts from the tree first and then from its schema.
 */
package com.im.ijc.groovy.impl;

import com.google.common.collect.ImmutableList;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFScriptParent;

import groovy.lang.Binding;

import java.util.List;

import org.openide.util.NbBundle;

/**
 * Provides groovy capabilities for the data trees.
 *
 */
public class DataTreeScriptContext extends AbstractScriptContext {

	private DFDataTree dataTree;

	public DataTreeScriptContext(final DFDataTree dataTree) {
		this.dataTree = dataTree;
	}

	@Override
	protected void bindVariables(final Binding binding) {
		binding.setVariable("dataTree", dataTree);
	}

	@Override
	public String getDemoScript() {
		return "println 'Hello from Groovy!'\n"
				+ "println \"name=$dataTree.name\"\n"
				+ "println \"id=$dataTree.id\"\n"
				+ "println \"schema = $dataTree.schema.name\"\n"
				+ "println \"DataTree has $dataTree.rootVertex.edges.size children\"\n"
				+ "\n"
				+ "def ety = dataTree.rootVertex.entity\n"
				+ "def edp = ety.schema.dataProvider.getEntityDataProvider(ety)\n"
				+ "def rows = edp.getRowCount(env)\n"
				+ "println \"Entity has $rows rows\"\n"
				+ "\n";
	}

	@Override
	public String getScriptName() {
		// The label comes from the bundle of this package, looked up through SchemaScriptContext,
		// with ".groovy" appended.
		return NbBundle.getBundle(SchemaScriptContext.class).getString("LBL_DataTreeScript")
				+ AbstractScriptContext.GROOVY_EXT;
	}

	@Override
	public DFScriptParent getParent() {
		return dataTree;
	}

	@Override
	protected List<? extends DFScriptParent> getClassPath() {
		// The tree is listed before its schema, and the resource loader returns the first name
		// match, so a tree script shadows a schema script with the same name.
		return ImmutableList.of(dataTree, dataTree.getSchema());
	}

}
