/*
 * Stand-in for the maker's i18n logging library (org.braledex.i18n.slf4j), which cannot be had:
 * the loggers of the maker's libraries, by subject.
 */
package org.braledex.i18n.slf4j;

/** Loggers by subject. */
public final class Loggers {
    /** Protocol handling. */
    public static final LocalizedLogger PROTOCOL = new LocalizedLogger("org.braledex.protocol");
    /** Security: keys, secrets and tokens. */
    public static final LocalizedLogger SECURITY = new LocalizedLogger("org.braledex.security");

    private Loggers() {
    }
}
