/*
 * Stand-in for the maker's monitoring API (org.braledex.monitoring), which cannot be had: a key and a value that qualify a meter.
 */
package org.braledex.monitoring.api.instrument;

/** A tag of a meter. */
public record Tag(String getKey, String getValue) {
    public static Tag of(String key, String value) {
        return new Tag(key, value);
    }
}
