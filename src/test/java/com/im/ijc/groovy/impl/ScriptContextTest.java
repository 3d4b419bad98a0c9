package com.im.ijc.groovy.impl;

import static org.junit.Assert.assertTrue;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFSchema;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

public class ScriptContextTest {

	private final DFSchema schema = new DFSchema("s1", "Compounds");
	private final StringWriter err = new StringWriter();

	private String run(final AbstractScriptContext context, final String code, final String scriptName) {
		final StringWriter out = new StringWriter();
		context.setOut(new PrintWriter(out, true));
		context.setErr(new PrintWriter(err, true));
		context.executeScript(code, scriptName, new DFEnvironmentRO());
		return out.toString();
	}

	@Test
	public void schemaScriptPrintsToOut() {
		final String out = run(new SchemaScriptContext(schema),
				"class Inner { static void hi() { println 'inner' } }\n"
						+ "println \"$schema.name ${env.getClass().simpleName}\"\nInner.hi()",
				"demo.First");
		assertTrue(out, out.matches("(?s)Executing Groovy script 'demo.First'\n\nCompounds DFEnvironmentRO\ninner\n"
				+ "\nScript demo.First execution took \\d+ ms\n"));
	}
}
