/*
 * Compiles and runs user Groovy code for a container supplied by a subclass, sending script output
 * and failures to two writers. execute hands executeScript to a background runner and starts a
 * separate thread that polls the runner and interrupts it on cancel. executeScript builds a
 * GroovyClassLoader whose resource loader searches the subclass's classpath containers, then
 * parses the code under a class name derived from the script name. It binds out, err, env and the
 * subclass variables, picks a launcher closure, and runs it under GroovyScriptHandler.CATEGORIES
 * with "out" set in the thread context. setOut must be called before executeScript, because the
 * script's output is written to out with no null check.
 */
package com.im.ijc.groovy.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.im.commons.base.ThreadContext;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.Task;
import com.im.commons.progress.UIBackgroundRunnerRO;
import com.im.df.api.ddl.DFScriptParent;
import com.im.ijc.groovy.GroovyScriptHandler;

import groovy.lang.Binding;
import groovy.lang.Closure;
import groovy.lang.GroovyClassLoader;
import groovy.lang.Script;
import groovy.transform.ThreadInterrupt;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.customizers.ASTTransformationCustomizer;
import org.codehaus.groovy.control.customizers.ImportCustomizer;
import org.codehaus.groovy.runtime.GroovyCategorySupport;
import org.codehaus.groovy.runtime.StackTraceUtils;
import org.openide.util.Exceptions;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.springframework.util.StopWatch;

/**
 * Base class for Groovy script contexts.
 *
 */
public abstract class AbstractScriptContext {

	private static final Logger LOG = Logger.getLogger(AbstractScriptContext.class.getName());

	/**
	 * Star-imported into every compiled script, so scripts can name these API types without their
	 * own import statements.
	 */
	private static final String[] DEFAULT_IJC_API_IMPORTS = { "com.im.df.api", "com.im.df.api.capabilities",
			"com.im.df.api.chem", "com.im.df.api.ddl", "com.im.df.api.dml", "com.im.df.api.dml.calculated",
			"com.im.df.api.support", "com.im.df.api.util", "com.im.commons.progress", };

	/**
	 * Group 1 captures the class name and stops at whitespace or a colon, so "...definition of
	 * class Foo: ..." yields "Foo".
	 */
	private static final Pattern PATTERN_DUPLICATE_CLASS_ERROR = Pattern
			.compile("Invalid duplicate class definition of class\\s([^\\s:]+)", Pattern.CASE_INSENSITIVE);

	private PrintWriter out, err;

	/**
	 * Every class loader this context creates shares this configuration, so the customizers added
	 * in the constructor apply to every compilation.
	 */
	private final CompilerConfiguration groovyConfig = new CompilerConfiguration();

	protected static final String GROOVY_EXT = ".groovy";

	public AbstractScriptContext() {
		final ImportCustomizer importCustomizer = new ImportCustomizer();
		importCustomizer.addStarImports(DEFAULT_IJC_API_IMPORTS);
		// ThreadInterrupt adds interrupt checks to the compiled code, which is what lets
		// runner.interrupt() in waitFinished stop a running script.
		final ASTTransformationCustomizer astCustomizer = new ASTTransformationCustomizer(ThreadInterrupt.class);
		groovyConfig.addCompilationCustomizers(importCustomizer, astCustomizer, new PrintlnCustomizer());
	}

	/**
	 * Sets the writer that will receive everything written to the "out" variable
	 * from the script.
	 */
	public void setOut(final PrintWriter out) {
		this.out = out;
	}

	/**
	 * Sets the writer that will receive everything written to the "err" variable
	 * from the script plus the stack traces of uncaught exceptions.
	 */
	public void setErr(final PrintWriter err) {
		this.err = err;
	}

	/**
	 * Returns the container for the scripts of this context.
	 */
	public abstract DFScriptParent getParent();

	/**
	 * Returns the list of {@link DFScriptParent} elements that should be available
	 * to the script, from higher priority to lower priority.
	 */
	protected abstract List<? extends DFScriptParent> getClassPath();

	/** Sets the script variables. */
	protected abstract void bindVariables(final Binding binding);

	/**
	 * Returns the default name of the script.
	 */
	public abstract String getScriptName();

	/** Gets demo script to show to beginners. */
	public String getDemoScript() {
		return "";
	}

	/**
	 * Executes the given script code with a name in a background task.
	 */
	public void execute(final String code, final String scriptName) {
		LOG.info("Creating script executor");
		LOG.info("Executing script");
		final String taskName = NbBundle.getMessage(AbstractScriptContext.class, "MSG_RunningScript", scriptName);
		// The runner's phase1 runs the script with the runner's own environment as "env".
		UIBackgroundRunnerRO scriptRunner = new UIBackgroundRunnerRO(taskName, true) {

			@Override
			public void phase1InRequestProcessor() {
				executeScript(code, scriptName, getEnvironment());
			}

		};
		// The wait runs on a new thread so execute returns at once; that thread starts the runner
		// and watches for user cancellation.
		new Thread(new Runnable() {

			@Override
			public void run() {
				waitFinished(scriptRunner);
			}

		}).start();
	}

	/**
	 * Executes the given script code. All messages will be printed to the
	 * {@link #out} writer.
	 * 
	 * @param code
	 *            The code of the script.
	 * @param scriptName
	 *            The name of the script.
	 * @param env
	 *            The environment bound to the "env" variable of the script.
	 */
	public void executeScript(final String code, final String scriptName, final DFEnvironmentRO env) {
		// A null argument throws NullPointerException before anything is written to out.
		Preconditions.checkNotNull(code, "code");
		Preconditions.checkNotNull(scriptName, "scriptName");
		Preconditions.checkNotNull(env, "env");
		out.write("Executing Groovy script '" + scriptName + "'\n\n");
		// Each phase is timed separately; the finally block reports the total even after an early
		// return or an exception.
		final StopWatch clock = new StopWatch();
		try {
			LOG.info("Groovy script action performed");
			clock.start("Creating GroovyClassLoader");
			// The script's own imports resolve against the subclass's containers, in priority
			// order.
			final ScriptDbResourceLoader dbResources = new ScriptDbResourceLoader(getClassPath());
			final ClassLoader classLoader = Lookup.getDefault().lookup(ClassLoader.class);
			final GroovyClassLoader gcl = new GroovyClassLoader(classLoader, groovyConfig);
			gcl.setResourceLoader(dbResources);
			clock.stop();
			clock.start("Parsing");
			final Class<?> cls;
			try {
				// A blank last segment gives null, and Groovy then chooses the class name itself.
				final String className = className(scriptName);
				cls = className == null ? gcl.parseClass(code) : gcl.parseClass(code, className);
			} catch (final CompilationFailedException cfe) {
				// A duplicate class definition is logged as a warning with a localized message and
				// the script is not run; any other compile failure propagates to the caller after
				// the timing line is written.
				final Matcher m = PATTERN_DUPLICATE_CLASS_ERROR.matcher(cfe.getMessage());
				if (m.find() && m.groupCount() == 1) {
					final CompilationFailedException cfe1 = Exceptions
							.attachLocalizedMessage(cfe,
									NbBundle.getMessage(AbstractScriptContext.class,
											"MSG_duplicateClassDefinition", m.group(1)));
					LOG.log(Level.WARNING, null, cfe1);
					return;
				} else {
					throw cfe;
				}
			}
			clock.stop();
			clock.start("Binding variables");
			final Binding binding = new Binding();
			// The reserved names are bound first, so a subclass that binds the same name in
			// bindVariables replaces them.
			binding.setVariable("out", out);
			binding.setVariable("err", err);
			binding.setVariable("env", env);
			bindVariables(binding);
			clock.stop();
			clock.start("Initializing");
			final Closure<Void> launcher = getClassLauncher(scriptName, cls, binding);
			clock.stop();
			clock.start("Running");
			try {
				// "out" is put in the thread context so the println method added by
				// PrintlnCustomizer finds this writer through ThreadContext.getCurrent().
				ThreadContext.callInContext(new Callable<Void>() {

					@Override
					public Void call() {
						GroovyCategorySupport.use(GroovyScriptHandler.CATEGORIES, launcher);
						return null;
					}

				}, ImmutableMap.of("out", out));
			} catch (final ThreadDeath td) {
				throw td;
			} catch (final Throwable t) {
				// An interruption from a cancelled run is only logged, not printed as a failure.
				if (t instanceof InterruptedException) {
					LOG.log(Level.WARNING, "Script {0} execution was interrupted.", scriptName);
				} else {
					// The number of frames to hide is the sanitized depth of this method's own
					// stack plus five, which trims the frames below the script code from the
					// printed trace.
					printSanitizedStackTrace(StackTraceUtils.sanitize(t),
							StackTraceUtils.sanitize(new Exception()).getStackTrace().length + 5, scriptName);
				}
			}
			clock.stop();
			LOG.info(clock.prettyPrint());
		} finally {
			out.write("\nScript " + scriptName + " execution took " + clock.getTotalTimeMillis() + " ms\n");
		}
	}

	/**
	 * Prints the throwable, then its frames except the last nElementsToHide. Reflection frames are
	 * skipped, and frames from the default script file are shown under scriptName. The last shown
	 * frame is labelled <self>. For example, 30 frames with 25 hidden prints indices 0 to 4, and
	 * index 4 is labelled <self>. Hiding more frames than exist throws IllegalArgumentException.
	 */
	private void printSanitizedStackTrace(final Throwable t, final int nElementsToHide, final String scriptName) {
		err.println(t);
		final StackTraceElement[] trace = t.getStackTrace();
		Preconditions.checkArgument(nElementsToHide <= trace.length, nElementsToHide + " > " + trace.length);
		final int tracesToShow = trace.length - nElementsToHide;
		for (int i = 0; i < tracesToShow; i++) {
			final StackTraceElement stackTraceElement = trace[i];
			if (!stackTraceElement.getClassName().startsWith("jdk.internal.reflect.")) {
				final String className;
				final String fileName = stackTraceElement.getFileName();
				if (fileName != null && fileName.equals(getScriptName())) {
					className = scriptName;
				} else {
					className = stackTraceElement.getClassName();
				}
				final String methodName = i + 1 == tracesToShow ? "<self>" : stackTraceElement.getMethodName();
				err.println(
						"    at " + className + "(" + methodName + ":" + stackTraceElement.getLineNumber() + ")");
			}
		}
	}

	/**
	 * Polls every 200 ms. It stops when the task finishes or this thread is interrupted; when the
	 * user cancels, it interrupts the runner first and then stops.
	 */
	private static void waitFinished(final UIBackgroundRunnerRO runner) {
		final Task t = runner.start();
		while (!t.isFinished()) {
			try {
				if (t.waitFinished(200)) {
					break;
				}
			} catch (final InterruptedException e) {
				break;
			}
			if (runner.getEnvironment().getFeedback().isCancelled()) {
				runner.interrupt();
				break;
			}
		}
	}

	/**
	 * Return the last dot-separated segment of {@code ijcScriptName} with all the
	 * invalid {@linkplain Character#isJavaIdentifierPart(int) Java identifier part}
	 * characters replaced with an undescore ({@code _}).
	 */
	@VisibleForTesting
	static String className(final String ijcScriptName) {
		// Takes the text after the last dot and trims it, so "lib.My Script-1" becomes
		// "My_Script_1" and "a.1abc" becomes "_abc". A name ending in a dot or made only of blanks
		// yields null.
		final String simpleName = Iterables.getLast(Splitter.on('.').split(ijcScriptName), "").trim();
		if (simpleName.isEmpty()) {
			return null;
		}
		final StringBuilder javaIdentifier = new StringBuilder(simpleName.length());
		int cp = simpleName.codePointAt(0);
		if (Character.isJavaIdentifierStart(cp)) {
			javaIdentifier.appendCodePoint(cp);
		} else {
			// An invalid first character is replaced as well
			javaIdentifier.append('_');
		}
		// The index advances by the width of each code point, so a surrogate pair is tested and
		// copied as one character.
		for (int i = Character.charCount(cp); i < simpleName.length(); i += Character.charCount(cp)) {
			cp = simpleName.codePointAt(i);
			if (Character.isJavaIdentifierPart(cp)) {
				javaIdentifier.appendCodePoint(cp);
			} else {
				javaIdentifier.append('_');
			}
		}
		return javaIdentifier.toString();
	}

	/**
	 * A Script subclass gets a ScriptLauncher, and a class with a public static no-argument main
	 * gets a MainClassLauncher. Anything else, including a reflection failure such as a missing
	 * no-argument constructor or a main that takes parameters, gets NotExecutable, and the
	 * exception is logged at FINE.
	 */
	private static Closure<Void> getClassLauncher(final String scriptName, final Class<?> cls, final Binding binding) {
		try {
			if (Script.class.isAssignableFrom(cls)) {
				final Script script = (Script) cls.getDeclaredConstructor().newInstance();
				return new ScriptLauncher(script, binding);
			} else {
				final Method mainMethod = cls.getDeclaredMethod("main");
				if (Modifier.isStatic(mainMethod.getModifiers()) && Modifier.isPublic(mainMethod.getModifiers())) {
					return new MainClassLauncher(mainMethod);
				}
			}
		} catch (final Exception e) {
			LOG.log(Level.FINE, null, e);
		}
		return new NotExecutable(scriptName, (PrintWriter) binding.getVariable("err"));
	}

	/**
	 * Keeps the script as the closure's owner and reads it back through getDelegate. The binding
	 * is set right before run, and any throwable is rethrown unchanged so executeScript reports
	 * the script's own exception.
	 */
	private static final class ScriptLauncher extends Closure<Void> {

		private final Binding binding;

		public ScriptLauncher(final Script script, final Binding binding) {
			super(script);
			this.binding = Preconditions.checkNotNull(binding, "binding");
		}

		@Override
		public Void call() {
			try {
				final Script script = (Script) getDelegate();
				script.setBinding(binding);
				script.run();
			} catch (final Throwable t) {
				sneakyThrow(t);
			}
			return null;
		}

	}

	private static final class MainClassLauncher extends Closure<Void> {

		private final Method mainMethod;

		public MainClassLauncher(final Method mainMethod) {
			super(null);
			this.mainMethod = Preconditions.checkNotNull(mainMethod, "mainMethod");
		}

		@Override
		public Void call() {
			try {
				// Invoked with a null target because only static main methods reach this launcher.
				mainMethod.invoke(null);
			} catch (final InvocationTargetException ite) {
				// Unwraps the reflection wrapper so the exception thrown by main is what gets
				// reported.
				sneakyThrow(ite.getCause());
			} catch (final Throwable t) {
				sneakyThrow(t);
			}
			return null;
		}

	}

	/**
	 * Used in place of running code: calling it prints a localized "not executable" message to the
	 * script's err writer.
	 */
	private static final class NotExecutable extends Closure<Void> {

		private final String scriptName;

		private final PrintWriter pw;

		public NotExecutable(final String scriptName, final PrintWriter pw) {
			super(null);
			this.scriptName = Preconditions.checkNotNull(scriptName, "scriptName");
			this.pw = Preconditions.checkNotNull(pw, "pw");
		}

		@Override
		public Void call() {
			final String msg = NbBundle.getMessage(AbstractScriptContext.class, "MSG_scriptNotExecutable", scriptName);
			pw.println(msg);
			return null;
		}

	}

	/**
	 * The unchecked cast is erased at runtime, so any throwable, checked or not, leaves call() as
	 * is, even though call() declares no exceptions.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> T sneakyThrow(final Throwable t) throws T {
		throw (T) t;
	}

}
