package org.evdevex.server.monitors;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.DoubleSupplier;

import org.braledex.monitoring.api.instrument.Gauge;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.opendj.ldap.Attribute;
import org.braledex.opendj.ldap.Dn;
import org.evdevex.server.api.LocalBackend;
import org.evdevex.server.api.MeterRegistryHolder;
import org.evdevex.server.api.MonitorProvider;
import org.evdevex.server.config.ConfigConstants;
import org.evdevex.server.core.ServerContext;
import org.evdevex.server.loggers.ServerLoggers;

/**
 * This class defines a monitor provider that expose various elements to Monitoring
 * attributes for a generic local backend.
 * @param <B> The local backend type to monitor.
 */
public class LocalBackendMonitor<B extends LocalBackend<?>>
        extends MonitorProvider
{
    /** Data about base dn. */
    public record BaseDnMonitorData(String backendType, String backendId, Dn baseDn)
    {
        /**
         * Computes monitor instance dn for a backend.
         *
         * @return the monitor instance dn for a backend.
         */
        public Dn monitorInstanceDn()
        {
            // The base DN is not part of this DN, so every BaseDnMonitorData of one backend yields
            // the same entry. Base-dn monitors add their own child RDN below it.
            return ConfigConstants.DN_MONITOR_ROOT.child("cn", "backends")
                        .child("ds-cfg-backend-id", backendId);
        }

        private MeterRegistryHolder newMetricRegistryHolderNoBaseDn(MeterRegistry parent)
        {
            // Used for the backend-level registry, where there is no base DN. It omits both the
            // base_dn tag and the base DN prefix element.
            return new MeterRegistryHolder("backend", parent)
                    .hierarchicalNamePrefix(String.join(".", "backend", backendType, backendId))
                    .tag("type", backendType)
                    .tag("backend", backendId);
        }

        /**
         * Instantiates a {@link MeterRegistryHolder} appropriately configured.
         *
         * @param parent The parent {@code MeterRegistry} associated with the server.
         * @param additionalHierarchicalNamePrefixElements If any, register the gauge as
         *                     a hierarchical metric. The hierarchy is prefixed with an
         *                     initial string built after each element in
         *                     {@code additionalHierarchicalNamePrefixElements} given
         *                     as a {@link String} joined with the {@code .} character.
         * @return A {@link MeterRegistryHolder} object allowing to define new gauges.
         */
        public MeterRegistryHolder newMetricRegistryHolder(MeterRegistry parent,
                String... additionalHierarchicalNamePrefixElements)
        {
            // baseDn must be non-null here, because toString is called on it. For example, type
            // "local", id "userRoot", base DN "dc=example,dc=com" and extra element "db" give the
            // prefix "backend.local.userRoot.dc=example,dc=com.db".
            final ArrayList<String> prefixElements =
                    new ArrayList<>(List.of("backend", backendType, backendId, baseDn.toString()));
            prefixElements.addAll(List.of(additionalHierarchicalNamePrefixElements));
            return new MeterRegistryHolder("backend", parent)
                    .hierarchicalNamePrefix(String.join(".", prefixElements.toArray(String[]::new)))
                    .tag("type", backendType)
                    .tag("backend", backendId)
                    .tag("base_dn", baseDn.toString());
        }
    }

    /**
     * This is an inner class, so its entry hangs under the enclosing backend monitor's entry as
     * ds-mon-base-dn=<base DN>.
     */
    private final class  BaseDnEntryCountMonitor extends MonitorProvider
    {
        private final Dn baseDn;
        private final DoubleSupplier baseDnEntryCountSupplier;

        private BaseDnEntryCountMonitor(Dn baseDn, DoubleSupplier baseDnEntryCountSupplier)
        {
            this.baseDn = baseDn;
            this.baseDnEntryCountSupplier = baseDnEntryCountSupplier;
        }

        @Override
        protected Dn computeMonitorInstanceDn()
        {
            return LocalBackendMonitor.this.computeMonitorInstanceDn()
                    .child("ds-mon-base-dn", baseDn);
        }

        @Override
        protected void addMonitorObjectClassNames(final Attribute ocAttr)
        {
            ocAttr.add("ds-monitor-base-dn");
        }

        @Override
        public void bindTo(MeterRegistry parent)
        {
            // Uses the outer monitor's data to get base-dn tags. The base DN here comes from the
            // backend's base DN set.
            registry = getBaseDnMonitorData(baseDn).newMetricRegistryHolder(parent);

            Gauge.doubleGauge("entry-count", baseDnEntryCountSupplier)
                    .tag("ldap-attribute-name", "base-dn-entry-count")
                    .register(registry);
        }
    }

    private final B backend;
    private final ServerContext serverContext;
    /**
     * Holds the current per-base-DN monitors. refreshBackendEntryCountMonitors replaces its
     * contents, and they reach serverContext only through registerBaseDnMonitors.
     */
    private final Set<LocalBackendMonitor<B>.BaseDnEntryCountMonitor> baseMonitors =
            new HashSet<>();

    /**
     * Creates a new instance of this local backend monitor using the
     * provided information.
     *
     * @param backend        The local backend to monitor.
     * @param serverContext  The server context.
     */
    public LocalBackendMonitor(B backend, ServerContext serverContext)
    {
        this.backend = backend;
        this.serverContext = serverContext;
    }

    @Override
    protected final Dn computeMonitorInstanceDn()
    {
        // null is accepted because monitorInstanceDn never reads the base DN.
        return getBaseDnMonitorData(null).monitorInstanceDn();
    }

    /**
     * Appends the object classes that should be included in the monitor entry.
     * Here, may be implemented by child classes.
     * @param ocAttr the attribute to append the object classes.
     */
    @Override
    protected void addMonitorObjectClassNames(final Attribute ocAttr)
    {
        ocAttr.add("ds-monitor-backend");
    }

    @Override
    public final void bindTo(MeterRegistry parent)
    {
        // No base DN applies at backend level, hence the variant without base_dn.
        registry = getBaseDnMonitorData(null).newMetricRegistryHolderNoBaseDn(parent);

        registry.booleanGauge("is-private", "backend-is-private", this::isPrivateBackend);
        registry.monitoringGauge("backend-entry-count", backend::getEntryCount);
        registry.monitoringGauge("backend-writability-mode", backend::getWritabilityMode);

        refreshBackendEntryCountMonitors();
        // Call this only when the baseMonitors is known.
        // Child class can then link this to its master monitor entry instance.
        addAdditionalMetrics();
    }

    /**
     * Computes some basic data about a base dn.
     *
     * @param baseDn the base dn or {@code null}.
     * @return Some basic data about a base dn
     */
    public final BaseDnMonitorData getBaseDnMonitorData(Dn baseDn)
    {
        return new BaseDnMonitorData(getBackendType(), backend.getBackendID(), baseDn);
    }

    private boolean isPrivateBackend()
    {
        return !backend.isPublicBackend();
    }

    private void refreshBackendEntryCountMonitors()
    {
        // Clears the set without deregistering anything. Callers that registered the old monitors
        // must deregister them first, as updateBaseDnMonitors does.
        baseMonitors.clear();
        final Set<Dn> baseDNs = backend.getBaseDNs();
        // With exactly one base DN, the backend-wide entry count is used instead of a per-DN
        // query. With no base DNs, the loop adds nothing.
        if (baseDNs.size() == 1)
        {
            baseMonitors.add(new BaseDnEntryCountMonitor(baseDNs.iterator().next(),
                    backend::getEntryCount));
        }
        else
        {
            for (final Dn dn : baseDNs)
            {
                // dn is captured per iteration, so each gauge queries its own base DN.
                baseMonitors.add(new BaseDnEntryCountMonitor(dn, () -> getEntriesInBaseDn(dn)));
            }
        }
    }

    private long getEntriesInBaseDn(Dn baseDn)
    {
        try
        {
            // A failure is logged at debug level and reported as -1, so a gauge read does not
            // throw.
            return backend.getNumberOfEntriesInBaseDN(baseDn);
        }
        catch(Exception ex)
        {
            ServerLoggers.BACKEND.debugException(ex);
            // TODO: figure out a more suitable error behavior.
            return -1;
        }
    }

    /**
     * Retrieves the simple name of the backend type for this backend.
     *
     * @return  The simple name of the backend type for this backend.
     */
    protected String getBackendType()
    {
        // Used as the "type" tag and the second prefix element. Subclasses override it.
        return "local";
    }

    /** Called at the end of the bind method. */
    protected void addAdditionalMetrics()
    {
        // Does nothing by default (should be overridden in subclasses).
    }

    /**
     * Retrieves the Local Backend instance for this monitor.
     *
     * @return  The Local Backend instance for this monitor.
     */
    protected final B getLocalBackend()
    {
        return backend;
    }

    /**
     * Registers all the base dn monitors to the monitor provider.
     */
    public final void registerBaseDnMonitors()
    {
        // Does nothing until bindTo or updateBaseDnMonitors has filled baseMonitors.
        baseMonitors.forEach(serverContext::registerMonitorProvider);
    }

    /**
     * Deregisters all the base dn monitors from the monitor provider.
     */
    public final void deregisterBaseDnMonitors()
    {
        baseMonitors.forEach(serverContext::deregisterMonitorProvider);
    }

    /**
     * Updates all the base dn monitors.
     * For each registered base dn monitor, first deregister the barebone
     * baseMonitor and then refresh.
     */
    public final void updateBaseDnMonitors()
    {
        // Order matters: deregistering after the refresh would target the new set, leaving the old
        // monitors registered.
        deregisterBaseDnMonitors();
        refreshBackendEntryCountMonitors();
        registerBaseDnMonitors();
    }
}
