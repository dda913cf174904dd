/*
 * Exposes JVM runtime information as monitoring gauges: system properties, launch arguments,
 * supported TLS settings, CPU count, class loading, garbage collection, memory usage and thread
 * states. bindTo creates a registry with an empty name and fills it through helper methods that
 * read the platform management beans. Gauge values are computed on each read, but the set of
 * collectors, memory pools and thread states is fixed when bindTo runs. The monitor entry sits
 * under the monitor root as cn=jvm.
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
 * This class defines a Monitor Provider that will take a snapshot of statistics for the JVM's memory, garbage
 * collection, and threads, and then make them available to the rest of the server as a set of name-value pairs.  In
 * particular, the information reported will include:
 * <ul>
 * <li>The number of currently-allocated bytes of memory in the heap.</li>
 * <li>The maximum number of bytes allowed for use in the heap.</li>
 * <li>A breakdown of the information above for each individual heap segment (e.g., young generation versus old
 * generation), and for the non-heap pools (e.g., metaspace).</li>
 * <li>The garbage collectors used to trigger garbage collection, and the cumulative garbage collection activity
 * reported by each of them.</li>
 * <li>The number of threads used by the JVM, categorized by state.</li>
 * </ul>
 */
public class JvmMonitorProvider extends MonitorProvider {

  @Override
  public void bindTo(MeterRegistry parent) {
    registry = new MeterRegistryHolder("", parent);
    registry.monitoringGauge("jvm-java-version", () -> System.getProperty("java.version"));
    registry.monitoringGauge("jvm-java-vendor", () -> System.getProperty("java.vendor"));
    registry.monitoringGauge("jvm-java-home", () -> System.getProperty("java.home"));
    registry.monitoringGauge("jvm-version", () -> System.getProperty("java.vm.version"));
    registry.monitoringGauge("jvm-vendor", () -> System.getProperty("java.vm.vendor"));
    registry.monitoringGauge("jvm-architecture", JvmMonitorProvider::getJvmArchitecture);
    registry.monitoringGauge("jvm-arguments", JvmMonitorProvider::getJvmArguments);
    registry.monitoringGauge("jvm-supported-tls-protocols", SslOptions::supportedProtocols);
    registry.monitoringGauge("jvm-supported-tls-ciphers", SslOptions::supportedCipherSuites);
    registry.monitoringGauge("jvm-class-path", () -> System.getProperty("java.class.path"));
    registry.doubleGauge("jvm-available-cpus", Runtime.getRuntime()::availableProcessors);

    addClassLoadingGauges(registry);
    addGarbageCollectorGauges(registry);
    addMemoryGauges(registry);
    addThreadStateGauges(registry);
  }

  /**
   * Wraps each argument in double quotes and separates the arguments with one space. For example,
   * -Xmx1g and -Dx=y give "-Xmx1g" "-Dx=y", and an empty list gives just a pair of quotes.
   */
  private static String getJvmArguments() {
    return ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
        .collect(Collectors.joining("\" \"", "\"", "\""));
  }

  /**
   * sun.arch.data.model is a vendor-specific property and may be absent. A value of 64 yields
   * 64-bit, while null or unknown in any letter case yields unknown.
   */
  private static String getJvmArchitecture() {
    String architecture = System.getProperty("sun.arch.data.model");
    return architecture == null || "unknown".equalsIgnoreCase(architecture) ? "unknown" : architecture + "-bit";
  }

  @Override
  protected Dn computeMonitorInstanceDn() {
    return ConfigConstants.DN_MONITOR_ROOT.child("cn", "jvm");
  }

  @Override
  protected void addMonitorObjectClassNames(Attribute objectClassAttribute) {
    objectClassAttribute.add("ds-monitor-jvm", CoreSchema.getExtensibleObjectObjectClass().getNameOrOid());
  }

  /**
   * Turns runs of whitespace in collector and pool names into single hyphens.
   */
  private static final Pattern WHITESPACE = Pattern.compile("[\\s]+");
  /**
   * Matches a lowercase letter followed by an uppercase one, so that a hyphen can be inserted
   * between them.
   */
  private static final Pattern CAMEL_CASE = Pattern.compile("([a-z])([A-Z])");
  /**
   * A depth of zero makes getThreadInfo return thread state without any stack frames, which keeps
   * each thread-count read lighter.
   */
  private static final int STACK_TRACE_DEPTH = 0;

  private static void addClassLoadingGauges(MeterRegistryHolder registry) {
    ClassLoadingMXBean mxBean = ManagementFactory.getClassLoadingMXBean();

    registry.doubleGauge("jvm-classes-loaded", mxBean::getTotalLoadedClassCount);
    registry.doubleGauge("jvm-classes-unloaded", mxBean::getUnloadedClassCount);
  }

  private static void addGarbageCollectorGauges(MeterRegistryHolder registry) {
    String metricPrefix = "jvm-garbage-collector-";

    // A collector named G1 Young Generation becomes G1-Young-Generation, and PS MarkSweep becomes
    // PS-Mark-Sweep, giving gauges such as jvm-garbage-collector-PS-Mark-Sweep-count. Letter case
    // is kept.
    for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
      String intermediate = WHITESPACE.matcher(gc.getName()).replaceAll("-");
      String name = CAMEL_CASE.matcher(intermediate).replaceAll("$1-$2");

      registry.doubleGauge("jvm-garbage-collector-" + name + "-count", gc::getCollectionCount);
      // getCollectionTime reports milliseconds, so the value is wrapped as a Duration for the
      // duration gauge.
      registry.durationGauge("jvm-garbage-collector-" + name + "-time", () -> Duration.ofMillis(gc.getCollectionTime()));
    }
  }

  private static void addMemoryGauges(MeterRegistryHolder registry) {
    String metricPrefix = "jvm-memory-";

    MemoryMXBean mxBean = ManagementFactory.getMemoryMXBean();
    List<MemoryPoolMXBean> memoryPools = ManagementFactory.getMemoryPoolMXBeans();

    // Totals add heap and non-heap figures from separate usage snapshots taken on each read. The
    // reserved gauges here and below report committed memory.
    registry.doubleGauge("jvm-memory-init", () -> mxBean.getHeapMemoryUsage().getInit() + mxBean.getNonHeapMemoryUsage().getInit());
    registry.doubleGauge("jvm-memory-used", () -> mxBean.getHeapMemoryUsage().getUsed() + mxBean.getNonHeapMemoryUsage().getUsed());
    registry.doubleGauge("jvm-memory-max", () -> mxBean.getHeapMemoryUsage().getMax() + mxBean.getNonHeapMemoryUsage().getMax());
    registry.doubleGauge("jvm-memory-reserved", () -> mxBean.getHeapMemoryUsage().getCommitted() + mxBean.getNonHeapMemoryUsage().getCommitted());

    registry.doubleGauge("jvm-memory-heap-init", () -> mxBean.getHeapMemoryUsage().getInit());
    registry.doubleGauge("jvm-memory-heap-used", () -> mxBean.getHeapMemoryUsage().getUsed());
    registry.doubleGauge("jvm-memory-heap-max", () -> mxBean.getHeapMemoryUsage().getMax());
    registry.doubleGauge("jvm-memory-heap-reserved", () -> mxBean.getHeapMemoryUsage().getCommitted());

    registry.doubleGauge("jvm-memory-non-heap-init", () -> mxBean.getNonHeapMemoryUsage().getInit());
    registry.doubleGauge("jvm-memory-non-heap-used", () -> mxBean.getNonHeapMemoryUsage().getUsed());
    registry.doubleGauge("jvm-memory-non-heap-max", () -> mxBean.getNonHeapMemoryUsage().getMax());
    registry.doubleGauge("jvm-memory-non-heap-reserved", () -> mxBean.getNonHeapMemoryUsage().getCommitted());

    for (MemoryPoolMXBean pool : memoryPools) {
      // Pool names only have whitespace replaced, with no camel-case split. A pool named
      // Metaspace, for example, gives jvm-memory-pools-Metaspace-used and similar gauges.
      String poolName = "pools-" + WHITESPACE.matcher(pool.getName()).replaceAll("-");
      String prefix = metricPrefix + poolName;

      registry.doubleGauge(prefix + "-max", () -> pool.getUsage().getMax());
      registry.doubleGauge(prefix + "-used", () -> pool.getUsage().getUsed());
      registry.doubleGauge(prefix + "-reserved", () -> pool.getUsage().getCommitted());
      // getCollectionUsage returns null for pools that do not support it, so the after-GC gauge is
      // registered only for pools that report it. The lambda calls getCollectionUsage again on
      // each read.
      if (pool.getCollectionUsage() != null) {
        registry.doubleGauge(prefix + "-used-after-gc", () -> pool.getCollectionUsage().getUsed());
      }
      registry.doubleGauge(prefix + "-init", () -> pool.getUsage().getInit());
    }
  }

  private static void addThreadStateGauges(MeterRegistryHolder registry) {
    String metricPrefix = "jvm-threads-";

    ThreadMXBean threads = ManagementFactory.getThreadMXBean();
    ThreadDeadlockDetector deadlockDetector = new ThreadDeadlockDetector();

    // Registers one gauge per Thread.State value. TIMED_WAITING, for instance, becomes
    // jvm-threads-timed-waiting-count.
    for (Thread.State state : Thread.State.values()) {
      String normalizedState = state.toString().toLowerCase(Locale.ROOT).replace("_", "-");
      registry.doubleGauge("jvm-threads-" + normalizedState + "-count",
          () -> getThreadCount(threads, state));
    }

    registry.doubleGauge("jvm-threads-count", threads::getThreadCount);
    registry.doubleGauge("jvm-threads-daemon-count", threads::getDaemonThreadCount);
    // Both deadlock gauges ask the detector afresh on every read, so the count and the details
    // come from separate checks.
    registry.doubleGauge("jvm-threads-deadlock-count", () -> deadlockDetector.getDeadlockedThreads().size());
    registry.monitoringGauge("jvm-threads-deadlocks", deadlockDetector::getDeadlockedThreads);
  }

  private static long getThreadCount(ThreadMXBean threads, Thread.State state) {
    // Each read of a per-state gauge takes a snapshot of all threads. Entries are null for threads
    // that ended between fetching the IDs and fetching their info, so nulls are filtered out
    // before counting.
    ThreadInfo[] allThreads = threads.getThreadInfo(threads.getAllThreadIds(), STACK_TRACE_DEPTH);
    return Arrays.stream(allThreads).filter(Objects::nonNull).filter(info -> info.getThreadState() == state).count();
  }
}
