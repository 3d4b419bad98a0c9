/*
 * Routes scripting events to Groovy closures defined in script hooks. There is one hook per
 * scriptable ID, plus hooks with a null ID that apply to every source. Each hook's script is
 * compiled lazily into a GroovyScriptHandler, which is cached by scriptable ID until that hook is
 * replaced or removed. handleEvent looks for a closure named after the event type, trying the
 * hooks of the event's source before the null-ID hooks, and returns the verdict of the first
 * closure it finds. The nested comparator orders scriptables by display name, then by ID.
 */
package com.im.ijc.groovy;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.im.ijc.scripting.api.ScriptContext;
import com.im.ijc.scripting.api.ScriptHook;
import com.im.ijc.scripting.api.Scriptable;
import com.im.ijc.scripting.api.ScriptableEvent;
import com.im.ijc.scripting.api.ScriptablesProvider;
import com.im.ijc.scripting.api.ScriptingEventManager;
import com.im.ijc.scripting.spi.ScriptHandlerFactory;

import groovy.lang.Binding;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

import org.openide.util.Lookup;

public class GroovyEventManager extends ScriptingEventManager {

    private static final Logger LOG = Logger.getLogger(GroovyEventManager.class.getName());
    
    private ScriptablesProvider scriptablesProvider;
    /**
     * Mutable copy of the initial hooks; scriptChanged and removeScriptHooks edit it in place, and
     * getScriptHooks returns this same set.
     */
    private final Set<ScriptHook> scriptHooks;
    private final String name;
    /**
     * Handler cache keyed by scriptable ID, where a null key holds the handler of a global hook.
     */
    private final Map<String, GroovyScriptHandler> handlers = Maps.newHashMap();

    GroovyEventManager(Iterable<ScriptHook> initialHooks, String name, ScriptContext context) {
        super(context);
        this.scriptHooks = Sets.newHashSet(initialHooks);
        this.name = name;
    }

    @Override
    public JComponent getUIRepresentation() {
        return null;
    }

    @Override
    public void setScriptablesProvider(ScriptablesProvider scriptablesProvider) {
        this.scriptablesProvider = scriptablesProvider;
    }

    @Override
    public boolean handleEvent(final ScriptableEvent event) {

        // priority is of the specific script, so go through them first
        final Iterable<? extends ScriptHook> hooks = Iterables.concat(
                Iterables.filter(getScriptHooks(), scriptHookPredicate(event.getEventSource().getID())),
                Iterables.filter(getScriptHooks(), scriptHookPredicate(null)));


        final String method = event.getType();
        // The first hook whose script defines the closure decides the result, and hooks without it
        // are skipped. For example, if a source hook lacks "onClick" and a global hook defines it,
        // the global closure runs.
        for (ScriptHook h : hooks) {
            GroovyScriptHandler gsh = getHandler(h);

            // validateScript compiles and runs the script body on every event, which refreshes the
            // binding that hasClosure reads. A broken script stops the loop at the first hook
            // reached and still reports the event as handled.
            Optional<String> error = gsh.validateScript();                
            if (error.isPresent()) {
                String errMsg = "Errors occurred during script validation:\n" + error.get();
                LOG.info(errMsg);
                gsh.clearScreen();
                gsh.printErr(errMsg);
                return true;
            } else {
                if (gsh.hasClosure(method)) {
                    Object result = gsh.callClosureByName(method, true, new Binding(event.getProperties())).orNull();
                    // A closure result that is not a Boolean counts as handled (true); this
                    // includes null and a failed call.
                    return result instanceof Boolean ? (Boolean) result : true;
                }
            }
        }
        LOG.log(Level.FINE, "No '{0}' with the given name", method);                
        return false; // not found
    }

    @Override
    public Iterable<ScriptHook> getScriptHooks() {
        return scriptHooks;
    }

    @Override
    public void removeScriptHooks(Iterable<String> eventSourceIds) {
        // Only the first hook with each ID is removed, and the cached handler for that ID is
        // discarded even when no hook matched.
        for (String id : eventSourceIds) {
            for (Iterator<ScriptHook> it = scriptHooks.iterator(); it.hasNext();) {
                ScriptHook scriptHook = it.next();
                if (Objects.equal(scriptHook.getScriptableID(), id)) {
                    it.remove();
                    break;
                }
            }
            handlers.remove(id);
        }
    }

    ScriptablesProvider getScriptableProvider() {
        return scriptablesProvider;
    }

    @Override
    public void scriptChanged(String sourceId, String script) {
        ScriptHook newHook = new ScriptHook(sourceId, script);
        // Removing every hook with this ID before adding keeps at most one hook per source;
        // checkState throws if the set still holds an equal hook.
        Iterables.removeIf(scriptHooks, scriptHookPredicate(sourceId));
        Preconditions.checkState(scriptHooks.add(newHook));
        // Dropping the cached handler makes the next event compile the new script.
        handlers.remove(sourceId);
        firePropertyChange("scriptHooks", null, null);
    }

    @Override
    public String getScript(String sourceId) {
        ScriptHook hook = Iterables.find(scriptHooks, scriptHookPredicate(sourceId), null);
        return hook == null ? null : hook.getScript();
    }

    private GroovyScriptHandler getHandler(ScriptHook h) {
        GroovyScriptHandler gsh = handlers.get(h.getScriptableID());
        if (gsh == null) {
            // The factory found through Lookup must produce GroovyScriptHandler instances, because
            // the result is cast.
            ScriptHandlerFactory factory = Lookup.getDefault().lookup(ScriptHandlerFactory.class);
            gsh = (GroovyScriptHandler) factory.newHandler(h.getScript(), name, getScriptContext());
            gsh.clearScreen();            
            handlers.put(h.getScriptableID(), gsh);
        }
        return gsh;
    }

    private static Predicate<ScriptHook> scriptHookPredicate(final String sourceId) {
        return new Predicate<ScriptHook>() {

            @Override
            public boolean apply(ScriptHook hook) {
                // Null-safe equality, so a null sourceId selects the global hooks with a null ID.
                return Objects.equal(hook.getScriptableID(), sourceId);
            }
        };
    }

    public static final Comparator<Scriptable> SCRIPTABLE_COMPARATOR = new Comparator<Scriptable>() {

        @Override
        public int compare(Scriptable o1, Scriptable o2) {
            // Both display names must be non-null; a null one fails at once with the offending
            // scriptable in the message.
            Preconditions.checkNotNull(o1.getDisplayName(), "o1 = %s", o1);
            Preconditions.checkNotNull(o2.getDisplayName(), "o2 = %s", o2);
            // IDs break ties with null treated as empty, so ("A", null) sorts before ("A", "x").
            return ComparisonChain.start()
                    .compare(o1.getDisplayName(), o2.getDisplayName())
                    .compare(Strings.nullToEmpty(o1.getID()), Strings.nullToEmpty(o2.getID()))
                    .result();
        }
    };

}
