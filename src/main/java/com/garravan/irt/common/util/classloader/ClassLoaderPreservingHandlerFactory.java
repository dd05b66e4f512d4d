package com.garravan.irt.common.util.classloader;

import java.util.function.Function;

/**
 * Wraps handlers that run on pool threads (parallel streams, the common fork-join pool) so that
 * they see the context class loader of the thread that created them; pool threads otherwise
 * carry the system class loader, which can't load the application's classes.
 */
public final class ClassLoaderPreservingHandlerFactory {

    private ClassLoaderPreservingHandlerFactory() {
    }

    public static <T, R> Function<T, R> createFunction(Function<T, R> function) {
        ClassLoader callerClassLoader = Thread.currentThread().getContextClassLoader();
        return argument -> {
            Thread thread = Thread.currentThread();
            ClassLoader previousClassLoader = thread.getContextClassLoader();
            thread.setContextClassLoader(callerClassLoader);
            try {
                return function.apply(argument);
            } finally {
                thread.setContextClassLoader(previousClassLoader);
            }
        };
    }
}
