/*
 * Stand-in for the maker's utility library (org.braledex.util), which cannot be had: lets a lambda
 * that throws a checked exception stand where a java.util.function.Consumer is expected; the checked
 * exception passes through unchanged.
 */
package org.braledex.util;

/** Adapters from the throwing consumer to java.util.function. */
public final class LambdaExceptionUtils {
    private LambdaExceptionUtils() {
    }

    /** Returns a java.util.function.Consumer that rethrows what the given consumer throws. */
    public static <T, E extends Exception> java.util.function.Consumer<T> rethrowConsumer(Consumer<T, E> consumer)
            throws E {
        return t -> {
            try {
                consumer.accept(t);
            } catch (Exception e) {
                throw LambdaExceptionUtils.<RuntimeException>sneakyThrow(e);
            }
        };
    }

    /** Returns the function as a java.util.function.Function which throws what the function throws. */
    public static <T, R, E extends Exception> java.util.function.Function<T, R> rethrowFunction(
            Function<T, R, E> function) throws E {
        return t -> {
            try {
                return function.apply(t);
            } catch (Exception e) {
                throw LambdaExceptionUtils.<RuntimeException>sneakyThrow(e);
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <E extends Exception> E sneakyThrow(Exception e) throws E {
        throw (E) e;
    }
}
