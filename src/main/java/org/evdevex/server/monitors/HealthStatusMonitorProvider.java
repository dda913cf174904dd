package org.evdevex.server.monitors;

import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.opendj.ldap.Attribute;
import org.braledex.opendj.ldap.Dn;
import org.evdevex.server.api.MeterRegistryHolder;
import org.evdevex.server.api.MonitorProvider;
import org.evdevex.server.config.ConfigConstants;

/**
 * The class is a monitor provider that displays {@link HealthStatus}.
 *
 *  <p>The way the health status is provided (including dependencies) is abstracted
 *  thanks to {@link HealthStatusProvider}.
 */
public final class HealthStatusMonitorProvider extends MonitorProvider {
    /**
     * The provider is asked again on every gauge read, so the status it returns may be set or
     * replaced after bindTo.
     */
    private final HealthStatusProvider healthStatusProvider;

    /**
     * Instantiates an HealthStatus provider.
     *
     * @param healthStatusProvider The provider of the health status instance
     *  that this monitor will display. It is to be noted that it allows to set the
     *  actual health status instance lazily.
     */
    public HealthStatusMonitorProvider(HealthStatusProvider healthStatusProvider) {
        this.healthStatusProvider = healthStatusProvider;
    }

    @Override
    public void bindTo(MeterRegistry parent) {
        registry = new MeterRegistryHolder("health-status",
                parent);
        // Each of the four gauges calls getHealthStatus on its own. Their values therefore come
        // from separate calls rather than from one shared snapshot.
        registry.booleanGauge("alive",
                () -> healthStatusProvider.getHealthStatus().isAlive());
        registry.booleanGauge("healthy",
                () -> healthStatusProvider.getHealthStatus().isHealthy());
        registry.monitoringGauge("alive-errors",
                () -> healthStatusProvider.getHealthStatus().aliveErrors());
        registry.monitoringGauge("healthy-errors",
                () -> healthStatusProvider.getHealthStatus().healthyErrors());
    }

    @Override
    protected Dn computeMonitorInstanceDn() {
        return ConfigConstants.DN_MONITOR_ROOT.child("cn", "health status");
    }

    @Override
    protected void addMonitorObjectClassNames(final Attribute objectClassAttribute) {
        objectClassAttribute.add("ds-monitor-health-status");
    }
}
