/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: common
 * functions.
 */
package org.braledex.opendj.ldap;

/** Common functions. */
public final class Functions {
    /** A consumer that does nothing, usable as either kind of consumer. */
    private static final class EmptyConsumer
            implements org.braledex.util.Consumer<Object, RuntimeException>, java.util.function.Consumer<Object> {
        @Override
        public void accept(Object value) {
        }
    }

    private static final EmptyConsumer EMPTY_CONSUMER = new EmptyConsumer();

    private Functions() {
    }

    /**
     * Returns a consumer that does nothing. The object is both an org.braledex.util.Consumer and a
     * java.util.function.Consumer, so it may be cast to either.
     */
    @SuppressWarnings("unchecked")
    public static <T> org.braledex.util.Consumer<T, RuntimeException> emptyConsumer() {
        return (org.braledex.util.Consumer<T, RuntimeException>) (Object) EMPTY_CONSUMER;
    }

    /** Returns its argument. */
    public static <T> T identity(T value) {
        return value;
    }
}
