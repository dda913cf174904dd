/*
 * Stand-in for the maker's monitoring API (org.braledex.monitoring), which cannot be had: a counter, a count that only grows.
 */
package org.braledex.monitoring.api.instrument;

import java.util.List;

/** A counter, a count that only grows. */
public interface Counter extends Meter {
    void increment(double amount);

    default void increment() {
        increment(1);
    }

    double count();

    static Builder builder(String name) {
        return new Builder(name);
    }

    /** Builds a counter, then registers it. */
    final class Builder {
        private final String name;

        private Builder(String name) {
            this.name = name;
        }

        public Counter register(MeterRegistry registry) {
            return registry.counter(new Meter.Id(name, List.of(), null, null, null, Type.COUNTER));
        }
    }
}
