/*
 * Stand-in for the maker's configuration framework (org.braledex.opendj.config), which cannot be
 * had: a property whose value cannot be read, such as an expression that cannot be resolved.
 */
package org.braledex.opendj.config;

/** A property value that cannot be read. */
public final class PropertyException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public PropertyException(String message, Throwable cause) {
        super(message, cause);
    }
}
