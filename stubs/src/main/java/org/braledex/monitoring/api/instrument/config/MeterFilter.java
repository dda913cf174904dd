/*
 * Stand-in for the maker's monitoring API (org.braledex.monitoring.config), which cannot be had: chooses meters.
 */
package org.braledex.monitoring.api.instrument.config;

import java.util.function.Predicate;

import org.braledex.monitoring.api.instrument.Meter;

/** Accepts or denies meters by their id. */
public interface MeterFilter {
    /** Returns whether the meter of the id is accepted. */
    boolean accept(Meter.Id id);

    /** Returns a filter that denies the ids the predicate matches. */
    static MeterFilter deny(Predicate<Meter.Id> predicate) {
        return id -> !predicate.test(id);
    }
}
