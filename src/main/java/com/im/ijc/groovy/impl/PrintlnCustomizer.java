/*
 * Adds to each compiled class, at the canonicalization phase, a synthetic println(Object) method.
 * The method prints to the PrintWriter stored under "out" in the current ThreadContext, or to
 * System.out when that value is null. executeScript runs scripts inside
 * ThreadContext.callInContext with "out" set to its writer, so println calls that resolve to this
 * generated method reach that writer. The method is static for top-level and static nested
 * classes, and an instance method for inner classes.
 */
package com.im.ijc.groovy.impl;

import com.im.commons.base.ThreadContext;

import java.io.PrintWriter;
import java.lang.reflect.Modifier;

import org.codehaus.groovy.ast.ClassHelper;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.InnerClassNode;
import org.codehaus.groovy.ast.Parameter;
import org.codehaus.groovy.ast.expr.ArgumentListExpression;
import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.FieldExpression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.ast.expr.StaticMethodCallExpression;
import org.codehaus.groovy.ast.expr.VariableExpression;
import org.codehaus.groovy.ast.stmt.BlockStatement;
import org.codehaus.groovy.ast.stmt.ExpressionStatement;
import org.codehaus.groovy.ast.stmt.IfStatement;
import org.codehaus.groovy.ast.tools.GeneralUtils;
import org.codehaus.groovy.classgen.GeneratorContext;
import org.codehaus.groovy.control.CompilePhase;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.control.customizers.CompilationCustomizer;

public final class PrintlnCustomizer extends CompilationCustomizer {

	public PrintlnCustomizer() {
		super(CompilePhase.CANONICALIZATION);
	}

	@Override
	public void call(final SourceUnit source, final GeneratorContext context, final ClassNode classNode) {
		// Annotation definitions, arrays and interfaces are skipped, since they cannot take a
		// concrete method body.
		if (classNode.isAnnotationDefinition() || classNode.isArray() || classNode.isInterface()) {
			return;
		}
		final BlockStatement body = new BlockStatement();
		
		final ClassNode threadContextType = ClassHelper.make(ThreadContext.class);
		final StaticMethodCallExpression getCurrent = new StaticMethodCallExpression(threadContextType, "getCurrent",
				ArgumentListExpression.EMPTY_ARGUMENTS);
		final MethodCallExpression getProperty = new MethodCallExpression(getCurrent, "getProperty", new ConstantExpression("out"));
		
		// The generated method prints the message to ThreadContext.getCurrent().getProperty("out").
		// If "out" is not set, the message goes to System.out.
		final VariableExpression out = new VariableExpression("out", ClassHelper.make(PrintWriter.class));
		body.addStatement(GeneralUtils.declS(out, getProperty));
		final BlockStatement outBlock = new BlockStatement();
		// "message" refers to the method's single parameter declared below; the names must match.
		final MethodCallExpression println = new MethodCallExpression(out, "println", new VariableExpression("message"));
		outBlock.addStatement(new ExpressionStatement(println));
		final BlockStatement soutBlock = new BlockStatement();
		final ClassNode systemType = ClassHelper.make(System.class);
		final FieldExpression outField = new FieldExpression(systemType.getField("out"));
		final MethodCallExpression soutPrintln = new MethodCallExpression(outField, "println",
				new VariableExpression("message"));
		soutBlock.addStatement(new ExpressionStatement(soutPrintln));
		// The null check on the local chooses the context writer or the System.out fallback at
		// each call.
		body.addStatement(new IfStatement(GeneralUtils.notNullX(out), outBlock, soutBlock));
		
		// The method is static only in top-level classes and static nested classes
		final boolean useStatic = Modifier.isStatic(classNode.getModifiers()) || !(classNode instanceof InnerClassNode);
		// The method is public and returns void, and it takes one Object so any value can be
		// printed.
		classNode.addSyntheticMethod("println", Modifier.PUBLIC + (useStatic ? Modifier.STATIC : 0),
				ClassHelper.VOID_TYPE, new Parameter[] { new Parameter(ClassHelper.OBJECT_TYPE, "message") },
				ClassNode.EMPTY_ARRAY, body);
	}

}
