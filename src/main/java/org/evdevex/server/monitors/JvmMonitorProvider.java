/*
 * Publishes facts about the running JVM as gauges, read from system properties, the platform
 * MXBeans, TLS options and a deadlock detector. bindTo builds one registry holder and hands it to
 * four helpers that add class-loading, garbage-collector, memory and thread gauges. Every gauge
 * keeps a supplier, so values are read each time a gauge is sampled. The set of collectors and
 * memory pools, however, is fixed when bindTo runs. Collector and pool names become parts of
 * metric names through the shared ILLEGAL_CHARS pattern, with CAMEL_CASE also applied to collector
 * names.
 */
package org.evdevex.server.monitors;

import com.codahale.metrics.jvm.ThreadDeadlockDetector;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.opendj.ldap.Attribute;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.schema.CoreSchema;
import org.braledex.opendj.security.SslOptions;
import org.evdevex.server.api.MeterRegistryHolder;
import org.evdevex.server.api.MonitorProvider;
import org.evdevex.server.config.ConfigConstants;

/**
 * The goal of this class is to monitor the server's jvm thanks to
 * MXBeans and export the info as Monitoring attributes.
 */
public final class JvmMonitorProvider extends MonitorProvider {

    @Override
    public void bindTo(final MeterRegistry parent) {
        // The prefix is empty, so each metric name spells out its own "jvm-" start.
        registry = new MeterRegistryHolder("", parent);

        // String Metrics.
        registry.monitoringGauge("jvm-java-version", () -> System.getProperty("java.version"));
        registry.monitoringGauge("jvm-java-vendor", () -> System.getProperty("java.vendor"));
        registry.monitoringGauge("jvm-java-home", () -> System.getProperty("java.home"));
        registry.monitoringGauge("jvm-version", () -> System.getProperty("java.vm.version"));
        registry.monitoringGauge("jvm-vendor", () -> System.getProperty("java.vm.vendor"));
        registry.monitoringGauge("jvm-architecture",
                JvmMonitorProvider::getJvmArchitecture);
        registry.monitoringGauge("jvm-arguments", JvmMonitorProvider::getJvmArguments);
        registry.monitoringGauge("jvm-supported-tls-protocols", SslOptions::supportedProtocols);
        registry.monitoringGauge("jvm-supported-tls-ciphers", SslOptions::supportedCipherSuites);
        registry.monitoringGauge("jvm-class-path", () -> System.getProperty("java.class.path"));

        // Number Metrics.
        registry.doubleGauge("jvm-available-cpus", Runtime.getRuntime()::availableProcessors);

        addClassLoadingGauges(registry);
        addGarbageCollectorGauges(registry);
        addMemoryGauges(registry);
        addThreadStateGauges(registry);
    }

    /**
     * Quotes each JVM input argument and separates them by a space. For example, [-Xmx1g, -Dx=y]
     * gives "-Xmx1g" "-Dx=y", and an empty list gives just the two quote characters.
     */
    private static String getJvmArguments() {
        return ManagementFactory.getRuntimeMXBean().getInputArguments()
                .stream().collect(Collectors.joining("\" \"", "\"", "\""));
    }

    /**
     * The property may be absent; a null value or "unknown" in any letter case both give
     * "unknown", while "64" gives "64-bit".
     */
    private static String getJvmArchitecture() {
        final String architecture = System.getProperty("sun.arch.data.model");
        return architecture != null && !"unknown".equalsIgnoreCase(architecture)
                ? architecture + "-bit" : "unknown";
    }

    @Override
    protected Dn computeMonitorInstanceDn() {
        return ConfigConstants.DN_MONITOR_ROOT.child("cn", "jvm");
    }

    @Override
    protected void addMonitorObjectClassNames(final Attribute objectClassAttribute) {
        // Adding extensibleObject lets the monitor entry carry attributes outside the
        // ds-monitor-jvm class.
        objectClassAttribute.add("ds-monitor-jvm", CoreSchema.getExtensibleObjectObjectClass().getNameOrOid());
    }

    /**
     * A whole run of whitespace or apostrophes collapses to one hyphen.
     */
    private static final Pattern ILLEGAL_CHARS = Pattern.compile("[\\s']+");
    /**
     * Matches a lowercase letter directly followed by an uppercase one, so a hyphen can be put
     * between them.
     */
    private static final Pattern CAMEL_CASE = Pattern.compile("([a-z])([A-Z])");
    /**
     * Depth zero makes getThreadInfo skip stack frames; only the thread state is read.
     */
    private static final int STACK_TRACE_DEPTH = 0;

    private static void addClassLoadingGauges(final MeterRegistryHolder registry) {
        final ClassLoadingMXBean mxBean = ManagementFactory.getClassLoadingMXBean();

        registry.doubleGauge("jvm-classes-loaded", mxBean::getTotalLoadedClassCount);
        registry.doubleGauge("jvm-classes-unloaded", mxBean::getUnloadedClassCount);
    }


    private static void addGarbageCollectorGauges(final MeterRegistryHolder registry) {
        final String metricPrefix = "jvm-garbage-collector-";
        for (final GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            // For example, "PS MarkSweep" becomes "PS-MarkSweep" here, then "PS-Mark-Sweep" after
            // the camel-case split, and finally "ps-mark-sweep".
            final String intermediate = ILLEGAL_CHARS.matcher(gc.getName()).replaceAll("-");
            final String name = CAMEL_CASE.matcher(intermediate).replaceAll("$1-$2").toLowerCase(Locale.ROOT);
            registry.doubleGauge(metricPrefix + name + "-count", gc::getCollectionCount);
            // getCollectionTime reports milliseconds, and the JDK returns -1 when a collector does
            // not track it.
            registry.durationGauge(metricPrefix + name + "-time",
                    () -> Duration.ofMillis(gc.getCollectionTime()));
        }
    }

    private static void addMemoryGauges(final MeterRegistryHolder registry) {
        final String metricPrefix = "jvm-memory-";
        final MemoryMXBean mxBean = ManagementFactory.getMemoryMXBean();
        final List<MemoryPoolMXBean> memoryPools = ManagementFactory.getMemoryPoolMXBeans();

        registry.doubleGauge(metricPrefix + "init", () -> mxBean.getHeapMemoryUsage().getInit()
                + mxBean.getNonHeapMemoryUsage().getInit());
        registry.doubleGauge(metricPrefix + "used", () -> mxBean.getHeapMemoryUsage().getUsed()
                + mxBean.getNonHeapMemoryUsage().getUsed());
        registry.doubleGauge(metricPrefix + "max", () -> mxBean.getHeapMemoryUsage().getMax()
                + mxBean.getNonHeapMemoryUsage().getMax());
        // "reserved" publishes the committed size, summed over heap and non-heap.
        registry.doubleGauge(metricPrefix + "reserved", () -> mxBean.getHeapMemoryUsage().getCommitted()
                + mxBean.getNonHeapMemoryUsage().getCommitted());
        registry.doubleGauge(metricPrefix + "heap-init", () -> mxBean.getHeapMemoryUsage().getInit());
        registry.doubleGauge(metricPrefix + "heap-used", () -> mxBean.getHeapMemoryUsage().getUsed());
        registry.doubleGauge(metricPrefix + "heap-max", () -> mxBean.getHeapMemoryUsage().getMax());
        registry.doubleGauge(metricPrefix + "heap-reserved", () -> mxBean.getHeapMemoryUsage().getCommitted());
        registry.doubleGauge(metricPrefix + "non-heap-init", () -> mxBean.getNonHeapMemoryUsage().getInit());
        registry.doubleGauge(metricPrefix + "non-heap-used", () -> mxBean.getNonHeapMemoryUsage().getUsed());
        registry.doubleGauge(metricPrefix + "non-heap-max", () -> mxBean.getNonHeapMemoryUsage().getMax());
        registry.doubleGauge(metricPrefix + "non-heap-reserved",
                () -> mxBean.getNonHeapMemoryUsage().getCommitted());

        // Only pools that exist at bind time get gauges; each gauge captures its own pool bean.
        for (final MemoryPoolMXBean pool : memoryPools) {
            final String prefix = metricPrefix + "pools-" + getPoolName(pool.getName());
            registry.doubleGauge(prefix + "-max", () -> pool.getUsage().getMax());
            registry.doubleGauge(prefix + "-used", () -> pool.getUsage().getUsed());
            registry.doubleGauge(prefix + "-reserved", () -> pool.getUsage().getCommitted());
            // The JDK returns null collection usage for pools that do not support it, and the
            // -used-after-gc gauge is then left out.
            if (pool.getCollectionUsage() != null) {
                registry.doubleGauge(prefix + "-used-after-gc", () -> pool.getCollectionUsage().getUsed());
            }
            registry.doubleGauge(prefix + "-init", () -> pool.getUsage().getInit());
        }
    }

    /**
     * Unlike collector names, pool names get no camel-case split. For example, "Compressed Class
     * Space" becomes "compressed-class-space".
     */
    static String getPoolName(final String poolName) {
        final String tmp = ILLEGAL_CHARS.matcher(poolName).replaceAll("-");
        final int lastCharIndex = tmp.length() - 1;
        // Only one trailing hyphen can exist, because a run was already collapsed. A leading
        // hyphen is kept.
        final boolean needsTrimming = tmp.charAt(lastCharIndex) == '-';
        final String result = needsTrimming ? tmp.substring(0, lastCharIndex) : tmp;
        return result.toLowerCase(Locale.ROOT);
    }

    private static void addThreadStateGauges(final MeterRegistryHolder registry) {
        final String metricPrefix = "jvm-threads-";
        final ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        // One detector is shared by both deadlock gauges, and each sample runs detection again.
        final ThreadDeadlockDetector deadlockDetector = new ThreadDeadlockDetector();

        for (final Thread.State state : Thread.State.values()) {
            // For example, TIMED_WAITING gives the metric "jvm-threads-timed-waiting-count".
            final String normalizedState = state.toString().toLowerCase(Locale.ROOT).replace("_", "-");
            registry.doubleGauge(metricPrefix + normalizedState + "-count",
                    () -> getThreadCount(threads, state));
        }

        registry.doubleGauge(metricPrefix + "count", threads::getThreadCount);
        registry.doubleGauge(metricPrefix + "daemon-count", threads::getDaemonThreadCount);
        registry.doubleGauge(metricPrefix + "deadlock-count",
                () -> deadlockDetector.getDeadlockedThreads().size());
        registry.monitoringGauge(metricPrefix + "deadlocks",
                deadlockDetector::getDeadlockedThreads);
    }

    private static long getThreadCount(final ThreadMXBean threads, final Thread.State state) {
        // Each sample takes a fresh snapshot of all threads, so every per-state gauge does its own
        // full scan.
        final ThreadInfo[] allThreads = threads.getThreadInfo(threads.getAllThreadIds(), STACK_TRACE_DEPTH);
        // getThreadInfo returns null entries for threads that ended after their ids were listed,
        // so these are dropped before counting.
        return Arrays.stream(allThreads).filter(Objects::nonNull)
                .filter(info -> info.getThreadState() == state)
                .count();
    }

}
