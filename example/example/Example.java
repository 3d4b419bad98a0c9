/* The host's part, done as the host application would, so that the plug-in can be started. */
package example;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.im.commons.progress.UIBackgroundRunnerRO;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFScript;
import com.im.df.api.ddl.DFScriptParent;
import com.im.df.api.ddl.DFVertex;
import com.im.ijc.groovy.impl.AbstractScriptContext;
import com.im.ijc.groovy.impl.DataTreeScriptContext;
import com.im.ijc.groovy.impl.SchemaScriptContext;
import com.im.ijc.scripting.api.ScriptContext;
import com.im.ijc.scripting.api.ScriptHook;
import com.im.ijc.scripting.api.Scriptable;
import com.im.ijc.scripting.api.ScriptableEvent;
import com.im.ijc.scripting.api.ScriptingEventManager;
import com.im.ijc.scripting.spi.ScriptingEventManagerFactory;

import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.openide.util.Lookup;
import org.openide.util.NbBundle;

/**
 * Builds a small schema, an entity and a data tree in memory, runs Groovy scripts against them
 * through the plug-in's script contexts, then sends one event through an event manager that it
 * finds by lookup.
 */
public final class Example {

    public static void main(String[] args) throws Exception {
        DFSchema schema = new DFSchema("schema-1", "Sample schema");
        // The script is stored under the schema, so scripts whose class path includes the schema
        // can use util.Greeter by that name, as the stored-script tests show.
        schema.getScripts().getItems().add(new DFScript("util.Greeter",
                "package util\nclass Greeter {\n    static String greet(String name) { \"Hello, $name!\" }\n}\n"));
        DFEntity compounds = new DFEntity(schema);
        // The data-tree demo script counts these three rows and the two children added below. The
        // test tree, with one child, prints "DataTree has 1 children", so here it reports 2
        // children and 3 rows.
        compounds.getRows().addAll(List.of("aspirin", "caffeine", "ethanol"));
        DFVertex root = new DFVertex(compounds);
        root.getEdges().getItems().add(new DFVertex(new DFEntity(schema)));
        root.getEdges().getItems().add(new DFVertex(new DFEntity(schema)));
        DFDataTree dataTree = new DFDataTree("tree-1", "Compounds", root);

        SchemaScriptContext schemaContext = new SchemaScriptContext(schema);
        // With a path argument, only that file's text runs, under the schema context, named after
        // its file name. Without one, both demo scripts run, the schema's first.
        if (args.length > 0) {
            run(schemaContext, Files.readString(Path.of(args[0])), Path.of(args[0]).getFileName().toString());
        } else {
            run(schemaContext, schemaContext.getDemoScript(), schemaContext.getScriptName());
            DataTreeScriptContext treeContext = new DataTreeScriptContext(dataTree);
            run(treeContext, treeContext.getDemoScript(), treeContext.getScriptName());
        }

        // The bindings expose the schema to hook code as the variable schema. The class path lets
        // hooks resolve the schema's stored scripts.
        ScriptContext eventContext = new ScriptContext() {
            @Override
            public Map<String, ?> getBindings() {
                return ImmutableMap.of("schema", schema);
            }

            @Override
            public List<? extends DFScriptParent> getClassPath() {
                return ImmutableList.of(schema);
            }
        };
        // This hook has a null source, which makes it the shared hook. Any source without a hook
        // of its own falls back to it.
        ScriptingEventManager manager = Lookup.getDefault().lookup(ScriptingEventManagerFactory.class).newManager(
                ImmutableList.of(new ScriptHook(null, "buttonPressed = { event -> event.button == 'OK' }")),
                "Sample form", eventContext);
        Scriptable button = new Scriptable() {
            @Override
            public String getID() {
                return "okButton";
            }

            @Override
            public String getDisplayName() {
                return "OK";
            }
        };
        // okButton has no hook of its own, so the shared closure decides. It reads button from the
        // event's property map, which is OK here.
        boolean result = manager.handleEvent(new ScriptableEvent(button, "buttonPressed", ImmutableMap.of("button", "OK")));
        System.out.println("Event buttonPressed handled: " + result);
    }

    /** Runs the script in the background as the host does, with out and err on the console, and waits for it. */
    private static void run(AbstractScriptContext context, String code, String scriptName) throws InterruptedException {
        // Autoflush acts only on println, printf and format, so the flushes at the end push out
        // any text printed without a newline.
        PrintWriter out = new PrintWriter(System.out, true);
        PrintWriter err = new PrintWriter(System.err, true);
        context.setOut(out);
        context.setErr(err);
        // execute starts the script on a background task and returns before the script ends. The
        // wait below keeps the two demo runs from overlapping and keeps main from moving on while
        // output is still being written.
        context.execute(code, scriptName);
        // This name must match the one the context gives its background task, built from the same
        // bundle key and script name. Otherwise the loop finds nothing and returns at once.
        String taskName = NbBundle.getMessage(AbstractScriptContext.class, "MSG_RunningScript", scriptName);
        // The loop polls every 20 ms until no running task has that name.
        while (UIBackgroundRunnerRO.findRunning(taskName) != null) {
            Thread.sleep(20);
        }
        out.flush();
        err.flush();
    }
}
