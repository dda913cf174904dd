/*
 * Supplies a component's current health status on request.
 */
package org.evdevex.server.monitors;

public interface HealthStatusProvider {

  HealthStatus getHealthStatus();

}
