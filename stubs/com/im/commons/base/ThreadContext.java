/* Stand-in for the host application's API: properties that belong to the current thread. */
package com.im.commons.base;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public final class ThreadContext {

    private static final ThreadLocal<ThreadContext> CURRENT = ThreadLocal.withInitial(() -> new ThreadContext(ImmutableMap.of()));

    private final Map<String, ?> properties;

    private ThreadContext(Map<String, ?> properties) {
        this.properties = properties;
    }

    public static ThreadContext getCurrent() {
        return CURRENT.get();
    }

    /** Returns the property, or null when it is not set. */
    public Object getProperty(String name) {
        return properties.get(name);
    }

    /** Calls the callable with the properties on top of the current ones, then restores them. */
    public static <T> T callInContext(Callable<T> callable, Map<String, ?> properties) throws Exception {
        ThreadContext old = CURRENT.get();
        Map<String, Object> merged = new HashMap<>(old.properties);
        merged.putAll(properties);
        CURRENT.set(new ThreadContext(merged));
        try {
            return callable.call();
        } finally {
            CURRENT.set(old);
        }
    }

    public static void runInContext(Runnable runnable, Map<String, ?> properties) {
        try {
            callInContext(() -> {
                runnable.run();
                return null;
            }, properties);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Returns a callable that runs with the properties that are current here added to those where it runs. */
    public static <T> Callable<T> contextAware(Callable<T> callable) {
        Map<String, ?> captured = getCurrent().properties;
        return () -> callInContext(callable, captured);
    }
}
