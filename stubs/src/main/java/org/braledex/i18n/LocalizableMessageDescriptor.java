/*
 * Stand-in for the maker's i18n library (org.braledex.i18n), which cannot be had: a message
 * descriptor names a key of a catalog's resource bundle, and get(...) formats the bundle's text for
 * that key (printf style) with the arguments given.
 */
package org.braledex.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

/** Describes a message of a catalog: its resource bundle, key and number of arguments. */
public abstract class LocalizableMessageDescriptor {
    private final Class<?> owner;
    private final String resourceName;
    private final String key;
    private final int ordinal;

    LocalizableMessageDescriptor(Class<?> owner, String resourceName, String key, int ordinal) {
        this.owner = owner;
        this.resourceName = resourceName;
        this.key = key;
        this.ordinal = ordinal;
    }

    /** Returns the key of this message in its resource bundle. */
    public String key() {
        return key;
    }

    /** Returns the bundle's text for this message's key in the given locale. */
    String pattern(Locale locale) {
        return ResourceBundle.getBundle(resourceName, locale, owner.getClassLoader()).getString(key);
    }

    LocalizableMessage message(Object... args) {
        return new LocalizableMessage(this, key, args);
    }

    /** A message with no argument. */
    public static final class Arg0 extends LocalizableMessageDescriptor {
        public Arg0(Class<?> owner, String resourceName, String key, int ordinal) {
            super(owner, resourceName, key, ordinal);
        }

        public LocalizableMessage get() {
            return message();
        }
    }

    /** A message with any number of arguments. */
    public static final class ArgN extends LocalizableMessageDescriptor {
        public ArgN(Class<?> owner, String resourceName, String key, int ordinal) {
            super(owner, resourceName, key, ordinal);
        }

        public LocalizableMessage get(Object... args) {
            return message(args);
        }
    }

    /** A message with 1 argument. */
    public static final class Arg1<T1> extends LocalizableMessageDescriptor {
        public Arg1(Class<?> owner, String resourceName, String key, int ordinal) {
            super(owner, resourceName, key, ordinal);
        }

        public LocalizableMessage get(T1 a1) {
            return message(a1);
        }
    }

    /** A message with 2 arguments. */
    public static final class Arg2<T1, T2> extends LocalizableMessageDescriptor {
        public Arg2(Class<?> owner, String resourceName, String key, int ordinal) {
            super(owner, resourceName, key, ordinal);
        }

        public LocalizableMessage get(T1 a1, T2 a2) {
            return message(a1, a2);
        }
    }

    /** A message with 3 arguments. */
    public static final class Arg3<T1, T2, T3> extends LocalizableMessageDescriptor {
        public Arg3(Class<?> owner, String resourceName, String key, int ordinal) {
            super(owner, resourceName, key, ordinal);
        }

        public LocalizableMessage get(T1 a1, T2 a2, T3 a3) {
            return message(a1, a2, a3);
        }
    }

    /** A message with 4 arguments. */
    public static final class Arg4<T1, T2, T3, T4> extends LocalizableMessageDescriptor {
        public Arg4(Class<?> owner, String resourceName, String key, int ordinal) {
            super(owner, resourceName, key, ordinal);
        }

        public LocalizableMessage get(T1 a1, T2 a2, T3 a3, T4 a4) {
            return message(a1, a2, a3, a4);
        }
    }

    /** A message with 5 arguments. */
    public static final class Arg5<T1, T2, T3, T4, T5> extends LocalizableMessageDescriptor {
        public Arg5(Class<?> owner, String resourceName, String key, int ordinal) {
            super(owner, resourceName, key, ordinal);
        }

        public LocalizableMessage get(T1 a1, T2 a2, T3 a3, T4 a4, T5 a5) {
            return message(a1, a2, a3, a4, a5);
        }
    }

    /** A message with 6 arguments. */
    public static final class Arg6<T1, T2, T3, T4, T5, T6> extends LocalizableMessageDescriptor {
        public Arg6(Class<?> owner, String resourceName, String key, int ordinal) {
            super(owner, resourceName, key, ordinal);
        }

        public LocalizableMessage get(T1 a1, T2 a2, T3 a3, T4 a4, T5 a5, T6 a6) {
            return message(a1, a2, a3, a4, a5, a6);
        }
    }

    /** A message with 7 arguments. */
    public static final class Arg7<T1, T2, T3, T4, T5, T6, T7> extends LocalizableMessageDescriptor {
        public Arg7(Class<?> owner, String resourceName, String key, int ordinal) {
            super(owner, resourceName, key, ordinal);
        }

        public LocalizableMessage get(T1 a1, T2 a2, T3 a3, T4 a4, T5 a5, T6 a6, T7 a7) {
            return message(a1, a2, a3, a4, a5, a6, a7);
        }
    }
}
