/*
 * Stand-in for the maker's utility library (org.braledex.util.time), which cannot be had: a length
 * of time in a unit.
 */
package org.braledex.util.time;

import java.util.concurrent.TimeUnit;

/** A length of time. */
public final class Duration {
    private final long value;
    private final TimeUnit unit;

    private Duration(long value, TimeUnit unit) {
        this.value = value;
        this.unit = unit;
    }

    /** Returns the length of time of value units. */
    public static Duration duration(long value, TimeUnit unit) {
        return new Duration(value, unit);
    }

    /** Returns this length in the unit, rounded down. */
    public long to(TimeUnit targetUnit) {
        return targetUnit.convert(value, unit);
    }
}
