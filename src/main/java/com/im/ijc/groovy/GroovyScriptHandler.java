/*
 * Compiles one Groovy script with a shared configuration, runs its body to collect the closures it
 * defines, and later calls those closures by name. validateScript must run before hasClosure or
 * callClosureByName, because it creates the binding they read. Each validateScript call recompiles
 * the script and replaces that binding. Scripts and closures run with the IJCCategory methods in
 * scope, and a closure may be sent to the Swing event thread while the caller waits for its
 * result. Text written to out and err goes to writers over a null stream.
 */
package com.im.ijc.groovy;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteStreams;
import com.im.commons.base.ThreadContext;
import com.im.df.api.support.CalculationsScriptBaseClass;
import com.im.ijc.groovy.impl.PrintlnCustomizer;
import com.im.ijc.groovy.impl.ScriptDbResourceLoader;
import com.im.ijc.scripting.api.ScriptContext;
import com.im.ijc.scripting.spi.ScriptHandler;

import groovy.lang.Binding;
import groovy.lang.Closure;
import groovy.lang.GroovyClassLoader;
import groovy.lang.Script;
import groovy.transform.ThreadInterrupt;

import java.awt.EventQueue;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.customizers.ASTTransformationCustomizer;
import org.codehaus.groovy.control.customizers.ImportCustomizer;
import org.codehaus.groovy.runtime.GroovyCategorySupport;
import org.openide.util.Lookup;

public class GroovyScriptHandler implements ScriptHandler {
    
    // categories applied while the script and its closures run
    public static final List<Class> CATEGORIES = ImmutableList.<Class>of(IJCCategory.class);
            
    private static final Logger LOG = Logger.getLogger(GroovyScriptHandler.class.getName());

    /**
     * Packages star-imported into every compiled script, so scripts can name their classes without
     * import statements.
     */
    private static final String[] DEFAULT_IJC_API_IMPORTS = new String[]{
        "com.im.df.api",
        "com.im.df.api.capabilities",
        "com.im.df.api.chem",
        "com.im.df.api.ddl",
        "com.im.df.api.dml",
        "com.im.df.api.dml.calculated",
        "com.im.df.api.support",
        "com.im.df.api.util",
        "com.im.commons.progress",
    };

    private final String script;
    private final ScriptContext context;
    protected final String scriptName;
    /**
     * Memoized, so the class loader and its compiler configuration are built on the first parse
     * and reused by every later parse of this handler.
     */
    private final Supplier<GroovyClassLoader> groovyClassLoader = Suppliers.memoize(new ClassLoaderInitializer());
    /**
     * Replaced by each validateScript and read by closure calls; it is volatile so a binding set
     * on one thread is visible on another.
     */
    private volatile Binding binding;
    private volatile boolean logExecutionTime = true;
    private final PrintWriter out = new PrintWriter(ByteStreams.nullOutputStream());
    private final PrintWriter err = new PrintWriter(ByteStreams.nullOutputStream());

    public GroovyScriptHandler(String script, String scriptName, ScriptContext context) {
        this.script = Preconditions.checkNotNull(script, "script");
        this.scriptName = Preconditions.checkNotNull(scriptName, "scriptName");
        this.context = Preconditions.checkNotNull(context, "context");
    }

    public void setLogExecutionTime(boolean logExecutionTime) {
        this.logExecutionTime = logExecutionTime;
    }

    @Override
    public Optional<String> parseScript() {
        try {
            // Only compiles; unlike validateScript, it does not run the script body.
            groovyClassLoader.get().parseClass(script);
        } catch (Exception ex) {
            return logAndCreateMessage(ex);
        } catch (ClassFormatError cfe) {
            return logAndCreateMessage(cfe);
        }
        return Optional.absent();
    }

    @Override
    public Optional<String> validateScript() {
        try {
            Class<Script> scriptClass = groovyClassLoader.get().parseClass(script);
            
            // A fresh script instance comes from the no-argument constructor, and its binding
            // becomes the table of variables and closures for later calls.
            final Script scriptInst = scriptClass.getDeclaredConstructor().newInstance();
            binding = scriptInst.getBinding();
            // Context bindings are copied first, so the out and err set below replace any context
            // entries with those names.
            for (Map.Entry<? extends String, ? extends Object> b : context.getBindings().entrySet()) {
                binding.setVariable(b.getKey(), b.getValue());
            }
            binding.setVariable("out", getOut());
            binding.setVariable("err", getErr());
            
            // The body is wrapped in a closure because GroovyCategorySupport.use takes a closure.
            // Running the body is what assigns the script's closures into the binding.
            final Closure<Void> closure = new Closure<Void>(scriptInst) {
                @Override
                public Void call() {
                    ((Script) getDelegate()).run();
                    return null;
                }
            };
            ThreadContext.callInContext(new Callable<Void>() {
                @Override
                public Void call(){
                    GroovyCategorySupport.use(CATEGORIES, closure);
                    return null;
                }            
            }, ImmutableMap.<String, Object>of("out", getOut()));
                    
            LOG.log(Level.FINE, "Successfully validated script: {0}", script);
        } catch (Exception ex) {
            return logAndCreateMessage(ex);
        } catch (ClassFormatError cfe) {
            return logAndCreateMessage(cfe);
        }
        return Optional.absent();
    }

    private Optional<String> logAndCreateMessage(Throwable t) {
        // The level check avoids building the message string when FINE is off.
        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, "Problem when evaluating script " + script, t);
        }
        // An exception without a message is reported by its own text.
        return Optional.of(Optional.fromNullable(t.getMessage()).or(t.toString()));
    }

    @Override
    public boolean hasClosure(String closureName) {
        // Checks only that the name is bound to some value; callClosureByName then casts that
        // value to Closure.
        return binding.getVariables().containsKey(closureName);
    }

    @Override
    public Optional<Object> callClosureByName(String closureName, boolean runInEDT, Object... args) {
        Preconditions.checkState(binding != null, "validateScript() was not called yet?");

        if (!hasClosure(closureName)) {
            // Absent here means no such variable. A closure that returns null or fails also gives
            // absent, because its result goes through fromNullable.
            return Optional.absent();
        }
        LOG.log(Level.FINE, "About to perform {0}", closureName);
        Closure<?> closure = (Closure<?>) binding.getVariable(closureName);
        return Optional.fromNullable(callClosure(closure, closureName, runInEDT, args));
    }

    private Object callClosure(final Closure<?> closure, final String closureName, final boolean runInEDT, final Object... args) {
        LOG.log(Level.FINE, "About to perform {0}", closure);
        Callable<Object> callable = ThreadContext.contextAware(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                long start = System.currentTimeMillis();
                try {
                    // The target closure becomes the delegate of a wrapper closure, so it can be
                    // handed to GroovyCategorySupport.use together with the arguments.
                    Closure<Object> c = new Closure<Object>(closure) {
                        @Override
                        public Object call() {
                            return ((Closure) getDelegate()).call(args);
                        }
                    };
                    return GroovyCategorySupport.use(CATEGORIES, c);
                } catch (ThreadDeath td) {
                    throw td;
                } catch (Throwable t) {
                    return logAndReturnNull(closureName, t);
                } finally {
                    // The duration is logged whether the closure returned or failed.
                    if (logExecutionTime) {
                        long delta = System.currentTimeMillis() - start;
                        LOG.log(Level.INFO, "Script {0} execution took {1} ms\n", new Object[]{closureName, delta});
                    }
                }
            }
        });
        final FutureTask<Object> futureTask = new FutureTask<Object>(callable);
        ThreadContext.runInContext(new Runnable() {
            @Override
            public void run() {
                // On the event thread the task runs inline, because queuing it and then blocking
                // in get() below would wait on the very thread that must run it. Other threads
                // queue the task with invokeLater.
                if (runInEDT && !EventQueue.isDispatchThread()) {
                    EventQueue.invokeLater(futureTask);
                } else {
                    futureTask.run();
                }
            }
        }, ImmutableMap.<String, Object>of("out", getOut()));
        try {
            // Blocks until the task has run. ExecutionException is rare because the task catches
            // Throwable itself; an interrupted wait yields null.
            return futureTask.get();
        } catch (InterruptedException | ExecutionException ex) {
            return logAndReturnNull(closureName, ex);
        }
    }

    private Object logAndReturnNull(String closureName, Throwable t) {
        getErr().println("Calling closure '" + closureName + "' in script '" + scriptName + "' failed:");
        t.printStackTrace(getErr());
        return null;
    }

    void printErr(String string) {
        getErr().write(string);
    }

    public PrintWriter getOut() {
        return out;
    }

    public PrintWriter getErr() {
        return err;
    }

    /**
     * Does nothing here; GroovyEventManager calls it when a handler is created and before printing
     * validation errors.
     */
    public void clearScreen() {
    }

    private final class ClassLoaderInitializer implements Supplier<GroovyClassLoader> {

        @Override
        public GroovyClassLoader get() {

            CompilerConfiguration groovyConfig = new CompilerConfiguration();

            groovyConfig.setScriptBaseClass(CalculationsScriptBaseClass.class.getName());
            ImportCustomizer importCustomizer = new ImportCustomizer();
            importCustomizer.addStarImports(DEFAULT_IJC_API_IMPORTS);

            // The ThreadInterrupt transform adds interrupt checks to the compiled code, so a
            // running script stops once its thread is interrupted.
            ASTTransformationCustomizer astCustomizer = new ASTTransformationCustomizer(ThreadInterrupt.class);

            groovyConfig.addCompilationCustomizers(importCustomizer, astCustomizer, new PrintlnCustomizer());

            // The parent class loader comes from Lookup, and compiled scripts extend
            // CalculationsScriptBaseClass.
            ClassLoader classLoader = Lookup.getDefault().lookup(ClassLoader.class);

            GroovyClassLoader newGCL = new GroovyClassLoader(classLoader, groovyConfig);
            newGCL.setResourceLoader(new ScriptDbResourceLoader(context.getClassPath()));
            return newGCL;
        }
    }
}
