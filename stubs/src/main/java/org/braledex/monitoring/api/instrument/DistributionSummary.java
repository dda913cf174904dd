/*
 * Stand-in for the maker's monitoring API (org.braledex.monitoring), which cannot be had: a summary of the sizes of events.
 */
package org.braledex.monitoring.api.instrument;

import java.util.List;

/** A summary of the sizes of events. */
public interface DistributionSummary extends Meter {
    /** Records an event of the amount. */
    void record(double amount);

    long count();

    static Builder builder(String name) {
        return new Builder(name);
    }

    /** Builds a distributionsummary, then registers it. */
    final class Builder {
        private final String name;

        private Builder(String name) {
            this.name = name;
        }

        public DistributionSummary register(MeterRegistry registry) {
            return registry.summary(new Meter.Id(name, List.of(), null, null, null, Type.DISTRIBUTION_SUMMARY), null);
        }
    }
}
