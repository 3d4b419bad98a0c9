/*
 * Checks how the script contexts run Groovy code: the text printed around a run, the variables
 * bound, how stored scripts are found, how a background run is cancelled, how errors are reported,
 * and how a script name becomes a class name. Each test wires a context to the shared out and err
 * writers. run calls executeScript with a new read-only environment and reads out as soon as the
 * call returns, while execute starts a background task. The host data is schema s1 "Compounds" and
 * a data tree t1 "Tree" whose root entity has 3 rows and one child.
 */
package com.im.ijc.groovy.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.UIBackgroundRunnerRO;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFScript;
import com.im.df.api.ddl.DFVertex;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.codehaus.groovy.control.CompilationFailedException;
import org.junit.Test;
import org.openide.util.NbBundle;

public class ScriptContextTest {

	private final DFSchema schema = new DFSchema("s1", "Compounds");
	private final StringWriter out = new StringWriter();
	private final StringWriter err = new StringWriter();

	private <C extends AbstractScriptContext> C wire(final C context) {
		context.setOut(new PrintWriter(out, true));
		context.setErr(new PrintWriter(err, true));
		return context;
	}

	private String run(final AbstractScriptContext context, final String code, final String scriptName) {
		wire(context).executeScript(code, scriptName, new DFEnvironmentRO());
		return out.toString();
	}

	private DFDataTree dataTree() {
		final DFEntity entity = new DFEntity(schema);
		entity.getRows().addAll(List.of(1, 2, 3));
		final DFVertex root = new DFVertex(entity);
		root.getEdges().getItems().add(new DFVertex(new DFEntity(schema)));
		return new DFDataTree("t1", "Tree", root);
	}

	private static DFScript greeter(final String who) {
		return new DFScript("util.Greeter", "package util\nclass Greeter { static greet(n) { \"" + who + " greets $n\" } }");
	}

	@Test
	public void schemaScriptPrintsToOut() {
		final String out = run(new SchemaScriptContext(schema),
				"class Inner { static void hi() { println 'inner' } }\n"
						+ "println \"$schema.name ${env.getClass().simpleName}\"\nInner.hi()",
				"demo.First");
		// Script output is framed by a header and a blank line before it, and a blank line and a
		// timing line after it. env is the environment passed in, here a DFEnvironmentRO, and
		// classes declared in the script can be used.
		assertTrue(out, out.matches("(?s)Executing Groovy script 'demo.First'\n\nCompounds DFEnvironmentRO\ninner\n"
				+ "\nScript demo.First execution took \\d+ ms\n"));
	}

	@Test
	public void dataTreeScriptsComeBeforeTheSchemasOnes() {
		final DFDataTree tree = dataTree();
		schema.getScripts().getItems().add(greeter("schema"));
		tree.getScripts().getItems().add(greeter("tree"));
		// Both parents define util.Greeter and the tree's version wins, so a data tree's scripts
		// are searched before its schema's.
		assertTrue(run(new DataTreeScriptContext(tree), "println dataTree.name + ': ' + util.Greeter.greet('Ann')", "x")
				.contains("\nTree: tree greets Ann\n"));
	}

	@Test
	public void backgroundScriptIsCancelledThroughItsFeedback() throws InterruptedException {
		// execute returns while the endless loop runs, and its task is then found under the bundle
		// name built from the script name.
		wire(new SchemaScriptContext(schema)).execute("while (true) {}", "loop");
		final UIBackgroundRunnerRO runner = UIBackgroundRunnerRO
				.findRunning(NbBundle.getMessage(AbstractScriptContext.class, "MSG_RunningScript", "loop"));
		assertNotNull(runner);
		// Cancelling the feedback stops the loop. The timing line is still printed and nothing
		// reaches err. The wait allows at most 100 × 50 ms, that is 5 s.
		runner.getEnvironment().getFeedback().cancel();
		for (int i = 0; i < 100 && !out.toString().contains("execution took"); i++) {
			Thread.sleep(50);
		}
		assertTrue(out.toString().contains("Script loop execution took"));
		assertEquals("", err.toString());
	}

	@Test
	public void storedScriptsAreLoadedByName() {
		schema.getScripts().getItems().add(greeter("schema"));
		assertTrue(run(new SchemaScriptContext(schema), "println util.Greeter.greet('Ann')", "x")
				.contains("\nschema greets Ann\n"));
		// A missing stored class is a compilation failure that propagates out of executeScript
		// instead of going to err.
		assertThrows(CompilationFailedException.class, () -> run(new SchemaScriptContext(schema), "new util.Missing()", "y"));
	}

	@Test
	public void demoScriptsRunOnTheHostsData() {
		final SchemaScriptContext schemaContext = new SchemaScriptContext(schema);
		final DataTreeScriptContext treeContext = new DataTreeScriptContext(dataTree());
		run(schemaContext, schemaContext.getDemoScript(), schemaContext.getScriptName());
		final String out = run(treeContext, treeContext.getDemoScript(), treeContext.getScriptName());
		// The schema demo prints the schema's name and id. The tree demo adds the schema name, the
		// root's child count of 1 and the root entity's 3 rows.
		assertTrue(out, out.contains("name=Compounds\nid=s1\n"));
		assertTrue(out, out.contains("name=Tree\nid=t1\nschema = Compounds\nDataTree has 1 children\nEntity has 3 rows\n"));
		assertEquals("", err.toString());
	}

	@Test
	public void defaultScriptNamesComeFromTheBundle() {
		assertEquals(NbBundle.getMessage(SchemaScriptContext.class, "LBL_SchemaScript") + ".groovy",
				new SchemaScriptContext(schema).getScriptName());
		assertEquals(NbBundle.getMessage(SchemaScriptContext.class, "LBL_DataTreeScript") + ".groovy",
				new DataTreeScriptContext(dataTree()).getScriptName());
	}

	@Test
	public void classesRunTheirMainOrAreNotExecutable() {
		// A class with a static main is run through that method.
		assertTrue(run(new SchemaScriptContext(schema), "class Main { static void main() { println 'main ran' } }", "m")
				.contains("\nmain ran\n"));
		// An instance main does not count, so the class is reported on err as not executable.
		run(new SchemaScriptContext(schema), "class NoMain { void main() {} }", "n");
		assertEquals(NbBundle.getMessage(AbstractScriptContext.class, "MSG_scriptNotExecutable", "n") + "\n",
				err.toString());
	}

	@Test
	public void scriptErrorsShowOnlyTheScriptsFrames() {
		run(new SchemaScriptContext(schema), "def f() {\n throw new IllegalStateException('boom')\n}\nf()", "demo.First");
		assertEquals("java.lang.IllegalStateException: boom\n    at First(f:2)\n    at First(<self>:4)\n", err.toString());
	}

	@Test
	public void duplicateClassEndsTheRun() {
		// A duplicate class still ends the run with the timing line.
		assertTrue(run(new SchemaScriptContext(schema), "class A {}\nclass A {}", "d").contains("Script d execution took"));
	}

	@Test
	public void classNameIsTheLastSegmentAsAnIdentifier() {
		// Only the last dotted segment is used, and the space becomes an underscore.
		assertEquals("My_Script", AbstractScriptContext.className("a.b.My Script"));
		// A leading digit gets an underscore in front.
		assertEquals("_abc", AbstractScriptContext.className("1abc"));
		// A last segment that is only a space gives null rather than an underscore.
		assertNull(AbstractScriptContext.className("a. "));
		// A surrogate pair is kept whole, whether it comes last or first.
		assertEquals("x\uD835\uDC9C", AbstractScriptContext.className("x\uD835\uDC9C"));
		assertEquals("\uD835\uDC9Cx", AbstractScriptContext.className("\uD835\uDC9Cx"));
	}
}
