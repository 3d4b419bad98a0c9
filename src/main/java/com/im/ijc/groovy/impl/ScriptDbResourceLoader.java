/*
 * Resolves Groovy source lookups to scripts stored in containers. It holds the containers through
 * weak references, in the given order, and scans each live container's scripts for a name equal to
 * the requested file name. The first match becomes a URL whose handler serves that script's stored
 * content, and null means no container holds it. Containers that were garbage collected are
 * skipped with a warning.
 */
package com.im.ijc.groovy.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.im.df.api.ddl.DFScript;
import com.im.df.api.ddl.DFScriptParent;

import groovy.lang.GroovyResourceLoader;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A {@link GroovyResourceLoader} that searches the elements of the given
 * {@link DFScriptParent} for scripts.
 *
 */
public final class ScriptDbResourceLoader implements GroovyResourceLoader {

	private static final Logger LOG = Logger.getLogger(ScriptDbResourceLoader.class.getName());

	private final List<? extends Reference<DFScriptParent>> classpath;

	/**
	 * Creates a new ScriptDbResourceLoader.
	 * 
	 * @param classpath
	 *            The containers that should be searched for scripts. The resources
	 *            are found in the order provided by the iterator.
	 */
	public ScriptDbResourceLoader(final List<? extends DFScriptParent> classpath) {
		// A null list or a null element throws NullPointerException. The weak references mean this
		// loader does not keep the containers alive.
		Preconditions.checkNotNull(classpath, "classpath");
		final ImmutableList.Builder<Reference<DFScriptParent>> classPathBuilder = ImmutableList.builder();
		for (final DFScriptParent parent : classpath) {
			classPathBuilder.add(new WeakReference<DFScriptParent>(Preconditions.checkNotNull(parent, "parent")));
		}
		this.classpath = classPathBuilder.build();
	}

	@Override
	public URL loadGroovySource(final String filename) throws MalformedURLException {
		// Containers are searched in constructor order, and the first match wins.
		for (Reference<DFScriptParent> containerRef : classpath) {
			final DFScriptParent container = containerRef.get();
			if (container == null) {
				LOG.log(Level.WARNING, "Loading script {0} from a garbage collected schema", filename);
			} else {
				for (final DFScript script : container.getScripts().getItems()) {
					if (script.getName().equals(filename)) {
						// The URL host part is the text after the last dot, so "pkg.Util" gives
						// "Util"; a name without a dot is used whole, because lastIndexOf returns
						// -1.
						final String shortName = filename.substring(filename.lastIndexOf(".") + 1);
						final String scriptAsString = script.getScriptXml().getContent();
						// The handler is passed explicitly, so the custom scheme needs no
						// registered protocol handler; the content is captured at lookup time.
						return new URL(null, "databaseScript://" + shortName,
								new ScriptDbStreamHandler(scriptAsString));
					}
				}
			}
		}
		return null;
	}
}
