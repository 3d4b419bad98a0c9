/*
 * Checks schema.withLock as Groovy code sees it. The closure gets a read-write environment, its
 * value is returned, and the lock is freed afterwards, even when the closure throws. run executes
 * code through a SchemaScriptContext and fails the test if anything reaches err. Further cases
 * cover a lock held by another thread, which withLock outlasts by retrying, and a schema locked
 * forever, which is refused at once.
 */
package com.im.ijc.groovy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFLock;
import com.im.df.api.ddl.DFSchema;
import com.im.ijc.groovy.impl.SchemaScriptContext;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

public class IJCCategoryTest {

    private final DFSchema schema = new DFSchema("s1", "Compounds");
    private final StringWriter err = new StringWriter();

    private String run(String code) {
        StringWriter out = new StringWriter();
        SchemaScriptContext context = new SchemaScriptContext(schema);
        context.setOut(new PrintWriter(out, true));
        context.setErr(new PrintWriter(err, true));
        context.executeScript(code, "lock", new DFEnvironmentRO());
        assertEquals("", err.toString());
        return out.toString();
    }

    @Test
    public void closureRunsUnderTheLockWhichIsThenFreed() {
        // Each obtainLock('check') succeeds only if withLock released the lock, because the
        // schema's obtainLock throws while the lock is held. The feedback is finished both after a
        // normal return and after a throw.
        assertTrue(run("def seen\n"
                + "assert schema.withLock { e -> seen = e; 42 } == 42\n"
                + "assert seen instanceof DFEnvironmentRW && seen.feedback.finished\n"
                + "schema.obtainLock('check').release()\n"
                + "try { schema.withLock('reason') { e -> seen = e; throw new IllegalStateException() } } "
                + "catch (IllegalStateException expected) { println 'thrown' }\n"
                + "assert seen.feedback.finished\n"
                + "schema.obtainLock('check').release()\n").contains("\nthrown\n"));

        // withLock also works inside a handler closure whose bindings come from
        // GroovyEventManagerTest.context, not from a script context.
        GroovyScriptHandler handler = new GroovyScriptHandler("lockIt = { schema.withLock { 7 } }", "h",
                GroovyEventManagerTest.context(schema));
        handler.validateScript();
        assertEquals(7, handler.callClosureByName("lockIt", false).get());
    }

    @Test
    public void heldLockIsRetriedUntilFreed() {
        DFLock held = schema.obtainLock("other");
        // The lock is freed after 300 ms, while the script is already waiting for it.
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            held.release();
        }).start();
        assertTrue(run("println schema.withLock { 'obtained' }").contains("\nobtained\n"));
    }

    @Test
    public void lockedForeverFailsAtOnce() {
        // A schema locked forever is refused without retrying. The script asserts that the refusal
        // took under a second.
        schema.setLockedForever(true);
        assertTrue(run("def start = System.currentTimeMillis()\n"
                + "try { schema.withLock { } } catch (AlreadyLockedException e) { println 'refused' }\n"
                + "assert System.currentTimeMillis() - start < 1000").contains("\nrefused\n"));
    }
}
