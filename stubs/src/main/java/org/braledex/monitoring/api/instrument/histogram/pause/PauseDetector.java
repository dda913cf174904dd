/*
 * Stand-in for the maker's monitoring API (org.braledex.monitoring.histogram.pause), which cannot be had: detects pauses of the JVM.
 */
package org.braledex.monitoring.api.instrument.histogram.pause;

/** A pause detector. */
public interface PauseDetector {
}
