/*
 * Stand-in for the maker's monitoring API (org.braledex.monitoring), which cannot be had: a timer of events.
 */
package org.braledex.monitoring.api.instrument;

import java.time.Duration;
import java.util.List;

/** A timer of events. */
public interface Timer extends Meter {
    /** Records an event of the duration. */
    void record(Duration duration);

    long count();

    static Builder builder(String name) {
        return new Builder(name);
    }

    /** Builds a timer, then registers it. */
    final class Builder {
        private final String name;

        private Builder(String name) {
            this.name = name;
        }

        public Timer register(MeterRegistry registry) {
            return registry.timer(new Meter.Id(name, List.of(), null, null, null, Type.TIMER), null, null);
        }
    }
}
