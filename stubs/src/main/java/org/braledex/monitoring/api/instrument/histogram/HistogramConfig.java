/*
 * Stand-in for the maker's monitoring API (org.braledex.monitoring.histogram), which cannot be had: the histogram settings of a timer or a summary.
 */
package org.braledex.monitoring.api.instrument.histogram;

/** Histogram settings; this stand-in keeps counts only. */
public final class HistogramConfig {
}
