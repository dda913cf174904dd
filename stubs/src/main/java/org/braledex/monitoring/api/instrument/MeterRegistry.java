/*
 * Stand-in for the maker's monitoring API (org.braledex.monitoring), which cannot be had: a registry of meters.
 */
package org.braledex.monitoring.api.instrument;

import java.util.List;
import java.util.function.ToDoubleFunction;

import org.braledex.monitoring.api.instrument.config.MeterFilter;
import org.braledex.monitoring.api.instrument.histogram.HistogramConfig;
import org.braledex.monitoring.api.instrument.histogram.pause.PauseDetector;

/** Creates and holds meters. */
public interface MeterRegistry {
    /** The configuration of a registry. */
    interface Config {
    }

    /** Less common meters. */
    interface More {
    }

    Counter counter(Meter.Id id);

    <T> Gauge gauge(Meter.Id id, T obj, ToDoubleFunction<T> valueFunction);

    Timer timer(Meter.Id id, HistogramConfig histogramConfig, PauseDetector pauseDetectorOverride);

    DistributionSummary summary(Meter.Id id, HistogramConfig histogramConfig);

    /** Removes the meters that the filter denies. */
    void deregisterMatching(MeterFilter filter);

    Config config();

    List<Meter> getMeters();
}
