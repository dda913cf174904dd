/*
 * Stand-in for the maker's monitoring API (org.braledex.monitoring), which cannot be had: a gauge, a value read when asked for.
 */
package org.braledex.monitoring.api.instrument;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleSupplier;
import java.util.function.ToDoubleFunction;

/** A gauge. */
public interface Gauge extends Meter {
    double value();

    static Builder<DoubleSupplier> doubleGauge(String name, DoubleSupplier supplier) {
        return new Builder<>(name, supplier, DoubleSupplier::getAsDouble);
    }

    static <T> Builder<T> builder(String name, T obj, ToDoubleFunction<T> valueFunction) {
        return new Builder<>(name, obj, valueFunction);
    }

    /** Builds a gauge, then registers it. */
    final class Builder<T> {
        private final String name;
        private final T obj;
        private final ToDoubleFunction<T> valueFunction;
        private final List<Tag> tags = new ArrayList<>();
        private String hierarchicalName;

        private Builder(String name, T obj, ToDoubleFunction<T> valueFunction) {
            this.name = name;
            this.obj = obj;
            this.valueFunction = valueFunction;
        }

        public Builder<T> tag(String key, String value) {
            tags.add(Tag.of(key, value));
            return this;
        }

        public Builder<T> tags(Iterable<Tag> tags) {
            tags.forEach(this.tags::add);
            return this;
        }

        public Builder<T> hierarchicalName(String hierarchicalName) {
            this.hierarchicalName = hierarchicalName;
            return this;
        }

        public Gauge register(MeterRegistry registry) {
            return registry.gauge(new Meter.Id(name, tags, null, null, hierarchicalName, Type.GAUGE), obj,
                    valueFunction);
        }
    }
}
