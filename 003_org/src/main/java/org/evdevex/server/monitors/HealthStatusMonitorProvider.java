/*
 * Publishes a server health status as gauges under a health-status registry. Its monitor entry is
 * named cn=health status and sits below the monitor root.
 */
package org.evdevex.server.monitors;

import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.opendj.ldap.Attribute;
import org.braledex.opendj.ldap.Dn;
import org.evdevex.server.api.MeterRegistryHolder;
import org.evdevex.server.api.MonitorProvider;
import org.evdevex.server.config.ConfigConstants;

/** A monitor provider exposing the health status of the server. */
public class HealthStatusMonitorProvider extends MonitorProvider {

  private final HealthStatusProvider healthStatusProvider;

  /**
   * The provider is not queried here but on every gauge read.
   */
  public HealthStatusMonitorProvider(HealthStatusProvider healthStatusProvider) {
    this.healthStatusProvider = healthStatusProvider;
  }

  @Override
  public void bindTo(MeterRegistry parent) {
    registry = new MeterRegistryHolder("health-status", parent);
    // Each gauge asks the provider for a fresh status when it is read. The four values therefore
    // come from separate calls and may reflect different moments if the status changes in between.
    registry.booleanGauge("alive", () -> healthStatusProvider.getHealthStatus().isAlive());
    registry.booleanGauge("healthy", () -> healthStatusProvider.getHealthStatus().isHealthy());
    registry.monitoringGauge("alive-errors", () -> healthStatusProvider.getHealthStatus().getAliveErrors());
    registry.monitoringGauge("healthy-errors", () -> healthStatusProvider.getHealthStatus().getHealthyErrors());
  }

  @Override
  protected Dn computeMonitorInstanceDn() {
    return ConfigConstants.DN_MONITOR_ROOT.child("cn", "health status");
  }

  @Override
  protected void addMonitorObjectClassNames(Attribute objectClassAttribute) {
    objectClassAttribute.add("ds-monitor-health-status");
  }
}
