/*
 * Stand-in for the maker's monitoring API (org.braledex.monitoring), which cannot be had: one sampled value of a meter.
 */
package org.braledex.monitoring.api.instrument;

/** A sampled value. */
public record Measurement(double getValue) {
}
