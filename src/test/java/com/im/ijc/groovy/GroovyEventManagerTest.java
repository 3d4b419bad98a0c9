/*
 * Checks the Groovy plug-in's scripting services: that both factories are registered in the
 * default lookup, that a script handler reports parse and validation errors and calls named
 * closures, and that an event manager chooses hooks by event source. Every test uses one context
 * whose bindings expose a schema and a factor of 10, and whose class path is that schema. Events
 * come from Widget sources whose id and display name are the same string, and each event carries a
 * single flag property. It also pins the order the scriptable comparator gives and the message it
 * throws on a null display name.
 */
package com.im.ijc.groovy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFScriptParent;
import com.im.ijc.scripting.api.ScriptContext;
import com.im.ijc.scripting.api.ScriptHook;
import com.im.ijc.scripting.api.Scriptable;
import com.im.ijc.scripting.api.ScriptableEvent;
import com.im.ijc.scripting.api.ScriptingEventManager;
import com.im.ijc.scripting.spi.ScriptHandler;
import com.im.ijc.scripting.spi.ScriptHandlerFactory;
import com.im.ijc.scripting.spi.ScriptingEventManagerFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.openide.util.Lookup;

public class GroovyEventManagerTest {

    private final ScriptContext context = context(new DFSchema("s1", "Compounds"));

    /**
     * It is static and package-visible so that IJCCategoryTest can build the same bindings over
     * its own schema.
     */
    static ScriptContext context(DFSchema schema) {
        return new ScriptContext() {
            @Override
            public Map<String, ?> getBindings() {
                // The factor of 10 is what turns add(2, 3) into 50 below.
                return ImmutableMap.of("schema", schema, "factor", 10);
            }

            @Override
            public List<? extends DFScriptParent> getClassPath() {
                return ImmutableList.of(schema);
            }
        };
    }

    private static final class Widget implements Scriptable {

        private final String id;
        private final String displayName;

        Widget(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        @Override
        public String getID() {
            return id;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public String toString() {
            return "Widget " + id;
        }
    }

    /**
     * The event's only property is flag, which hook closures read as e.flag.
     */
    private static boolean fire(ScriptingEventManager manager, String source, String type, Object flag) {
        return manager.handleEvent(new ScriptableEvent(new Widget(source, source), type, ImmutableMap.of("flag", flag)));
    }

    @Test
    public void factoriesAreFoundThroughTheDefaultLookup() {
        assertTrue(Lookup.getDefault().lookup(ScriptHandlerFactory.class) instanceof GroovyScriptHandlerFactory);
        assertTrue(Lookup.getDefault().lookup(ScriptingEventManagerFactory.class) instanceof GroovyEventManagerFactory);
    }

    @Test
    public void handlerParsesValidatesAndCallsClosures() {
        ScriptHandlerFactory factory = Lookup.getDefault().lookup(ScriptHandlerFactory.class);
        // A present Optional means a problem: the unclosed brace fails parsing. Validation runs
        // the script body, so a top-level throw is reported by its exception class name.
        assertTrue(factory.newHandler("add = {", "broken", context).parseScript().isPresent());
        assertEquals("java.lang.RuntimeException",
                factory.newHandler("throw new RuntimeException()", "bare", context).validateScript().get());

        ScriptHandler handler = factory.newHandler("add = { x, y -> (x + y) * factor }", "add", context);
        assertFalse(handler.parseScript().isPresent());
        assertFalse(handler.validateScript().isPresent());
        assertTrue(handler.hasClosure("add"));
        // The result is (2 + 3) * 10 = 50. Both values of the boolean argument give the same
        // result.
        assertEquals(50, handler.callClosureByName("add", false, 2, 3).get());
        assertEquals(50, handler.callClosureByName("add", true, 2, 3).get());

        StringWriter err = new StringWriter();
        // Overriding getErr captures the error output of the closure below in the test's
        // StringWriter.
        GroovyScriptHandler failing = new GroovyScriptHandler("fail = { throw new IllegalStateException('boom') }",
                "failing", context) {
            private final PrintWriter errWriter = new PrintWriter(err, true);

            @Override
            public PrintWriter getErr() {
                return errWriter;
            }
        };
        // Validation runs the body, which only assigns the closure; the throw happens in the call
        // below.
        failing.validateScript();
        // A closure that throws gives an empty Optional and writes its exception to getErr instead
        // of passing it to the caller.
        assertFalse(failing.callClosureByName("fail", false).isPresent());
        assertTrue(err.toString(), err.toString().contains("IllegalStateException: boom"));
    }

    @Test
    public void eventsRunTheSourcesHookBeforeTheSharedOne() {
        ScriptingEventManager manager = Lookup.getDefault().lookup(ScriptingEventManagerFactory.class).newManager(
                ImmutableList.of(new ScriptHook("a", "pressed = { e -> e.flag }"),
                        new ScriptHook(null, "pressed = { e -> 'shared' }"),
                        new ScriptHook("broken", "pressed = {"),
                        new ScriptHook("throws", "throw new RuntimeException()")),
                "form", context);
        // Source a's own closure decides the result. Flag false gives false, even though the
        // shared closure would return the truthy 'shared'.
        assertFalse(fire(manager, "a", "pressed", false));
        assertTrue(fire(manager, "a", "pressed", true));
        // Source b has no hook, so the shared closure answers, and its non-empty string counts as
        // true.
        assertTrue(fire(manager, "b", "pressed", false));
        // No hook defines a closure named released, so the event gives false.
        assertFalse(fire(manager, "b", "released", false));
        // A hook that fails to parse, or throws while its script runs, leaves its source to the
        // shared hook, which again answers true.
        assertTrue(fire(manager, "broken", "pressed", false));
        assertTrue(fire(manager, "throws", "pressed", false));
    }

    @Test
    public void hooksAreReplacedAndRemoved() {
        ScriptingEventManager manager = new GroovyEventManagerFactory().newManager(
                ImmutableList.of(new ScriptHook("a", "pressed = { e -> false }")), "form", context);
        assertFalse(fire(manager, "a", "pressed", true));
        List<String> changes = new ArrayList<>();
        manager.addPropertyChangeListener(e -> changes.add(e.getPropertyName()));
        // Replacing a's script fires exactly one property change, named scriptHooks.
        manager.scriptChanged("a", "pressed = { e -> e.flag }");
        assertEquals(ImmutableList.of("scriptHooks"), changes);
        assertEquals("pressed = { e -> e.flag }", manager.getScript("a"));
        assertTrue(fire(manager, "a", "pressed", true));
        // The replacement leaves one hook for a rather than adding a second one.
        assertEquals(1, Iterables.size(manager.getScriptHooks()));
        manager.removeScriptHooks(ImmutableList.of("a"));
        assertNull(manager.getScript("a"));
        assertTrue(Iterables.isEmpty(manager.getScriptHooks()));
        // With a removed and no shared hook, the event gives false even though flag is true.
        assertFalse(fire(manager, "a", "pressed", true));
    }

    @Test
    public void scriptablesAreOrderedByDisplayNameThenId() {
        Widget b = new Widget("1", "B");
        Widget a2 = new Widget("2", "A");
        Widget aNull = new Widget(null, "A");
        List<Widget> widgets = Arrays.asList(b, a2, aNull);
        // Display name is compared first, so both A widgets come before B. Among the A widgets the
        // null id sorts before "2".
        widgets.sort(GroovyEventManager.SCRIPTABLE_COMPARATOR);
        assertEquals(Arrays.asList(aNull, a2, b), widgets);
        // A null display name on the second argument throws an NPE whose message names it as o2,
        // together with its toString.
        NullPointerException npe = assertThrows(NullPointerException.class,
                () -> GroovyEventManager.SCRIPTABLE_COMPARATOR.compare(b, new Widget("x", null)));
        assertEquals("o2 = Widget x", npe.getMessage());
    }
}
