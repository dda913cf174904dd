/*
 * Publishes metrics for one local backend and keeps one child monitor per base DN that reports
 * entry counts. bindTo registers backend-level gauges, rebuilds the base DN monitors and then
 * calls a hook for subclass metrics. The child monitors are only created in bindTo and reach the
 * server's monitor registry through registerBaseDnMonitors. updateBaseDnMonitors replaces them
 * when base DNs change. Subclasses supply their type name and extra metrics through overridable
 * methods, while bindTo and the DN computation are final.
 */
package org.evdevex.server.monitors;

import java.util.HashSet;
import java.util.Set;
import java.util.function.DoubleSupplier;

import org.braledex.i18n.slf4j.LocalizedLogger;
import org.braledex.monitoring.api.instrument.Gauge;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.opendj.ldap.Attribute;
import org.braledex.opendj.ldap.Dn;
import org.evdevex.server.api.LocalBackend;
import org.evdevex.server.api.MeterRegistryHolder;
import org.evdevex.server.api.MonitorProvider;
import org.evdevex.server.config.ConfigConstants;
import org.evdevex.server.core.DirectoryServer;

/** This monitor collects and manages information related to a local backend. */
public class LocalBackendMonitor<B extends LocalBackend<?>> extends MonitorProvider {

  private final static LocalizedLogger logger = LocalizedLogger.getLoggerForThisClass();

  private final B backend;

  /**
   * Nested monitor for one base DN. It takes its DN and registry naming from the enclosing backend
   * monitor and reads its count from the supplier it is given.
   */
  private final class BaseDnEntryCountMonitor extends MonitorProvider {
    private final Dn baseDn;
    private final DoubleSupplier baseDnEntryCountSupplier;

    private BaseDnEntryCountMonitor(Dn dn, DoubleSupplier baseDnEntryCountSupplier) {
      this.baseDn = dn;
      this.baseDnEntryCountSupplier = baseDnEntryCountSupplier;
    }

    @Override
    protected Dn computeMonitorInstanceDn() {
      // Places the entry one level below the backend's monitor entry, keyed by the base DN.
      return LocalBackendMonitor.this.computeMonitorInstanceDn().child("ds-mon-base-dn", baseDn);
    }

    @Override
    protected void addMonitorObjectClassNames(Attribute ocAttr) {
      ocAttr.add("ds-monitor-base-dn");
    }

    @Override
    public void bindTo(MeterRegistry parent) {
      // Reuses the backend's registry naming and adds a base-dn tag, so per-DN gauges can be told
      // apart.
      registry = newMetricRegistryHolder(parent).tag("base-dn", baseDn.toString());
      Gauge.doubleGauge("entry-count", baseDnEntryCountSupplier)
          .hierarchicalName(baseDn + ".entry-count")
          .tag("ldap-attribute-name", "base-dn-entry-count")
          .register(registry);
    }
  }

  /**
   * Current base DN monitors. They are rebuilt by refreshBackendEntryCountMonitors and walked by
   * the register and deregister methods.
   */
  private final Set<BaseDnEntryCountMonitor> baseMonitors = new HashSet<>();

  /**
   * Creates a new local backend monitor.
   *
   * @param backend
   *          The local backend to be monitored.
   */
  public LocalBackendMonitor(B backend) {
    this.backend = backend;
  }

  @Override
  protected final Dn computeMonitorInstanceDn() {
    return ConfigConstants.DN_MONITOR_ROOT
        .child("cn", "backends")
        .child("ds-cfg-backend-id", backend.getBackendID());
  }

  @Override
  protected void addMonitorObjectClassNames(Attribute ocAttr) {
    ocAttr.add("ds-monitor-backend");
  }

  @Override
  public final void bindTo(MeterRegistry parent) {
    registry = newMetricRegistryHolder(parent);
    registry.booleanGauge("is-private", "backend-is-private", this::isPrivateBackend);
    registry.monitoringGauge("backend-entry-count", backend::getEntryCount);
    registry.monitoringGauge("backend-writability-mode", backend::getWritabilityMode);

    refreshBackendEntryCountMonitors();
    addAdditionalMetrics();
  }

  private MeterRegistryHolder newMetricRegistryHolder(MeterRegistry parent) {
    String backendId = backend.getBackendID();
    String backendType = getBackendType();
    // For backend id userRoot of the default type, the hierarchical prefix is
    // backend.local.userRoot and the tags are backend=userRoot and type=local.
    return new MeterRegistryHolder("backend", parent)
        .hierarchicalNamePrefix(String.join(".", "backend", backendType, backendId))
        .tag("backend", backendId)
        .tag("type", backendType);
  }

  private boolean isPrivateBackend() {
    return !backend.isPublicBackend();
  }

  private void refreshBackendEntryCountMonitors() {
    baseMonitors.clear();

    Set<Dn> baseDNs = backend.getBaseDNs();
    // With a single base DN, the backend's total entry count is that DN's count, so it is used
    // directly instead of a per-DN lookup.
    if (baseDNs.size() == 1) {
      baseMonitors.add(new BaseDnEntryCountMonitor(baseDNs.iterator().next(), backend::getEntryCount));
    } else {
      for (Dn dn : baseDNs) {
        baseMonitors.add(new BaseDnEntryCountMonitor(dn, () -> getEntriesInBaseDn(dn)));
      }
    }
  }

  private long getEntriesInBaseDn(Dn baseDn) {
    try {
      return backend.getNumberOfEntriesInBaseDN(baseDn);
    } catch (Exception ex) {
      logger.traceException(ex);
      return -1;
    }
  }

  protected String getBackendType() {
    return "local";
  }

  protected void addAdditionalMetrics() {}

  protected final B getLocalBackend() {
    return backend;
  }

  /** Register all base DN monitors present in this backend. */
  public final void registerBaseDnMonitors() {
    baseMonitors.forEach(DirectoryServer::registerMonitorProvider);
  }

  /** Deregister all monitors registered in {@link #registerBaseDnMonitors()}. */
  public final void deregisterBaseDnMonitors() {
    baseMonitors.forEach(DirectoryServer::deregisterMonitorProvider);
  }

  /** Recreate and re-register the baseDN monitors. */
  public final void updateBaseDnMonitors() {
    // Deregistering must happen before the refresh clears the set. Otherwise the old monitors
    // would stay registered with no reference left to remove them.
    deregisterBaseDnMonitors();
    refreshBackendEntryCountMonitors();
    registerBaseDnMonitors();
  }
}
