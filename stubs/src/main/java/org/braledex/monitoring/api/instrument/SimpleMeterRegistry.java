/*
 * Stand-in for the maker's monitoring API (org.braledex.monitoring), which cannot be had: the
 * registry that holds its meters in memory, the one the server keeps.
 */
package org.braledex.monitoring.api.instrument;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.DoubleAdder;
import java.util.function.ToDoubleFunction;

import org.braledex.monitoring.api.instrument.config.MeterFilter;
import org.braledex.monitoring.api.instrument.histogram.HistogramConfig;
import org.braledex.monitoring.api.instrument.histogram.pause.PauseDetector;

/** Meters in memory; registering an id twice returns the meter registered first. */
public final class SimpleMeterRegistry implements MeterRegistry {
    private final Map<Meter.Id, Meter> meters = new ConcurrentHashMap<>();

    @Override
    public Counter counter(Meter.Id id) {
        DoubleAdder count = new DoubleAdder();
        return (Counter) meters.computeIfAbsent(id, i -> new Counter() {
            @Override
            public void increment(double amount) {
                count.add(amount);
            }

            @Override
            public double count() {
                return count.sum();
            }

            @Override
            public Id getId() {
                return i;
            }
        });
    }

    @Override
    public <T> Gauge gauge(Meter.Id id, T obj, ToDoubleFunction<T> valueFunction) {
        return (Gauge) meters.computeIfAbsent(id, i -> new Gauge() {
            @Override
            public double value() {
                return valueFunction.applyAsDouble(obj);
            }

            @Override
            public Id getId() {
                return i;
            }
        });
    }

    @Override
    public Timer timer(Meter.Id id, HistogramConfig histogramConfig, PauseDetector pauseDetectorOverride) {
        // This stub ignores the histogram settings and the pause detector, and each timer keeps
        // only a count, dropping the duration of each event, while the library's timers also total
        // the time.
        AtomicLong count = new AtomicLong();
        return (Timer) meters.computeIfAbsent(id, i -> new Timer() {
            @Override
            public void record(Duration duration) {
                count.incrementAndGet();
            }

            @Override
            public long count() {
                return count.get();
            }

            @Override
            public Id getId() {
                return i;
            }
        });
    }

    @Override
    public DistributionSummary summary(Meter.Id id, HistogramConfig histogramConfig) {
        AtomicLong count = new AtomicLong();
        return (DistributionSummary) meters.computeIfAbsent(id, i -> new DistributionSummary() {
            @Override
            public void record(double amount) {
                // The amount is ignored in this stub, which counts events only, while the
                // library's summaries also total the amounts.
                count.incrementAndGet();
            }

            @Override
            public long count() {
                return count.get();
            }

            @Override
            public Id getId() {
                return i;
            }
        });
    }

    @Override
    public void deregisterMatching(MeterFilter filter) {
        meters.keySet().removeIf(id -> !filter.accept(id));
    }

    @Override
    public Config config() {
        return new Config() {
        };
    }

    @Override
    public List<Meter> getMeters() {
        return List.copyOf(meters.values());
    }
}
