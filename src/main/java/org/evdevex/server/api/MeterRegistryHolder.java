package org.evdevex.server.api;

import com.codahale.metrics.MetricRegistry;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.braledex.monitoring.api.instrument.Counter;
import org.braledex.monitoring.api.instrument.DistributionSummary;
import org.braledex.monitoring.api.instrument.Gauge;
import org.braledex.monitoring.api.instrument.Measurement;
import org.braledex.monitoring.api.instrument.Meter;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.monitoring.api.instrument.Tag;
import org.braledex.monitoring.api.instrument.Timer;
import org.braledex.monitoring.api.instrument.config.MeterFilter;
import org.braledex.monitoring.api.instrument.histogram.HistogramConfig;
import org.braledex.monitoring.api.instrument.histogram.pause.PauseDetector;
import org.braledex.opendj.ldap.GeneralizedTime;
import org.braledex.opendj.ldap.schema.AttributeType;
import org.braledex.opendj.ldap.schema.CoreSchema;
import org.braledex.opendj.ldap.schema.Schema;

/**
 * Add extra features to the vanilla {@link MeterRegistry}:
 * <ul>
 *     <li>defaults the base name of the {@link Meter}s owned by the holder.</li>
 *     <li>raise error when calling a {@link MeterRegistry} method that can potentially generate invalid meters.</li>
 *     <li>maintains a record of the latest {@link Meter}s added to the holder.</li>
 *     <li>maintains an API to de-register all the {@link Meter}s owned by this holder.</li>
 *     <li>maintains backward compatibility with legacy API that also assumes that {@link Meter}s are backed by LDAP
 *     schema attributes whose name are derived from the {@link Meter}'s name.</li>
 * </ul>
 */
public final class MeterRegistryHolder implements MeterRegistry {

  // Counters that are also exported with their legacy name, besides the one with the "-total" suffix.
  private static final Set<String> LEGACY_COUNTER_NAMES = Set.of(
      "abandoned-requests",
      "replayed-updates-conflicts-resolved",
      "replayed-updates-conflicts-unresolved",
      "replayed-internal-updates",
      "updates-already-in-progress"
  );

  private static final String TOTAL_COUNTER_SUFFIX = "-total";
  /**
   * This is a double, so duration division keeps the fraction. For example, 1,500,000,000 ns
   * becomes 1.5 seconds.
   */
  private static final double NS_IN_ONE_SECOND = TimeUnit.SECONDS.toNanos(1);
  private static final String DURATION_SYNTAX_OID = "1.3.6.1.4.1.36733.2.1.3.4";
  private static final String BYTES_SYNTAX_OID = "1.3.6.1.4.1.36733.2.1.3.5";
  public static final String TAG_ATTRIBUTE_NAME = "ldap-attribute-name";
  private static final String PREFIX_ATTRIBUTE_NAME = "ds-mon-";

  private final MeterRegistry registry;
  /** Prefix for meter's dimensional name, made of letters, digits, colons (:) and underscores (_). */
  private final String dimensionalNamePrefix;
  /** Prefix for meter's hierarchical name. */
  private String hierarchicalNamePrefix;

  private record OpenMetricsAndLegacyCounter(Counter legacyNamedCounter, Counter counter) implements Counter {
    @Override
    public void increment(double v) {
      // Both counters receive every increment. Reads come from the "-total" counter only.
      this.legacyNamedCounter.increment(v);
      this.counter.increment(v);
    }

    @Override
    public double count() {
      return this.counter.count();
    }

    @Override
    public Id getId() {
      // Only the wrapped counters have ids. addToLdapMeters stores the legacy-named counter rather
      // than this record, so getId is not reached through ldapMeters.
      throw new UnsupportedOperationException(
          "This should never be called on a " + getClass().getSimpleName() + " object," +
              " but rather on its 'counter' and 'legacyNamedCounter' fields");
    }
  }

  /** Gauge that only surfaces a value as an LDAP attribute: it has a fake id and cannot be measured. */
  private static final class DescribableObjectGauge<V> implements com.codahale.metrics.Gauge<V>, Meter {
    /**
     * Every instance shares this id, and measure() throws, so these gauges exist only to surface a
     * value through getLdapMeters.
     */
    private static final Id FAKE_ID = new Id("fake", Collections.emptyList(), null, null, null, null);
    private final Supplier<V> valueSupplier;

    private DescribableObjectGauge(Supplier<V> valueSupplier) {
      this.valueSupplier = valueSupplier;
    }

    @Override
    public V getValue() {
      return valueSupplier.get();
    }

    @Override
    public Id getId() {
      return FAKE_ID;
    }

    public Iterable<Measurement> measure() {
      throw new UnsupportedOperationException();
    }
  }

  /** These tags will be appended on every registered {@link Meter}.*/
  private final List<Tag> additionalTags = new ArrayList<>();
  /** Guarded by the meters lock. */
  private final Map<String, Meter> ldapMeters = new LinkedHashMap<>();
  /** Guarded by the meters lock. */
  private final List<Meter> nonLdapGauges = new ArrayList<>();
  /** This lock is used to synchronize both ldapMeters and nonLdapGauges together.  */
  private final Lock metersSharedLock;
  /** This lock is used to synchronize both ldapMeters and nonLdapGauges together.  */
  private final Lock metersExclusiveLock;

  /**
   * Creates a new holder instance that delegates calls to the provided registry.
   *
   * @param hierarchicalNameAndDimensionalPrefix Prefix to apply for meter names (aiding in organizing metric hierarchies
   *                    when searching). A metric name is of the format:
   *                    <ul>
   *                    <li>&lt;context&gt;.&lt;facet&gt; (&#65279;e.g. "ldap.extended.operations")
   *                    <li>&lt;context&gt;.&lt;facet&gt;.&lt;key&gt;  (&#65279;e.g. "backend.userRoot.write")
   *                    </ul>
   * @param registry   The delegate for this registry.
   */
  public MeterRegistryHolder(String hierarchicalNameAndDimensionalPrefix, MeterRegistry registry) {
    this.registry = registry;
    // Both prefixes are lower-cased with the ROOT locale so that the result does not depend on the
    // default locale.
    final String lowerCaseName = hierarchicalNameAndDimensionalPrefix.toLowerCase(Locale.ROOT);
    this.dimensionalNamePrefix = toDimensionalName(lowerCaseName);
    this.hierarchicalNamePrefix = lowerCaseName;
    // The read lock guards snapshots, and the write lock guards every change to ldapMeters and
    // nonLdapGauges.
    ReadWriteLock metersLock = new ReentrantReadWriteLock();
    this.metersSharedLock = metersLock.readLock();
    this.metersExclusiveLock = metersLock.writeLock();
  }

  private String toDimensionalName(String lowerCaseName) {
    // An empty prefix stays empty. MetricRegistry.name skips empty parts, so no leading separator
    // is produced.
    if (lowerCaseName.isEmpty()) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    boolean firstChar = true;
    for (int i = 0; i < lowerCaseName.length(); i++) {
      char c = lowerCaseName.charAt(i);
      // Letters, underscore and colon are kept. A digit is kept only after the first position, and
      // anything else becomes '_'. For example, "backend.userroot" becomes "backend_userroot" and
      // "1abc" becomes "_abc".
      if (('a' <= c && c <= 'z') ||
          ('A' <= c && c <= 'Z') ||
          c == '_' ||
          c == ':') {
        sb.append(c);
      } else if (!firstChar && ('0' <= c && c <= '9')) {
        sb.append(c);
      } else {
        sb.append('_');
      }
      firstChar = false;
    }
    return sb.toString();
  }

  /**
   * Changes the prefix in front of the meter's hierarchical name.
   * Hierarchical naming is used when searching for a meter as it facilitates organizing metric hierarchies.
   *
   * @param hierarchicalNamePrefix Hierarchical name prefix that will be used by all the registry's meters.
   * It follows this hierarchical structure: &lt;context&gt;.&lt;facet&gt; (&#65279;e.g. "backend") or
   * &lt;context&gt;.&lt;facet&gt;.&lt;key&gt;  (&#65279;e.g. "backend.userRoot")
   * @return Current builder with hierarchical name prefix updated.
   */
  public MeterRegistryHolder hierarchicalNamePrefix(String hierarchicalNamePrefix) {
    // Only the hierarchical prefix can be changed after construction. The dimensional prefix stays
    // as set by the constructor, and already registered meters keep their old names.
    this.hierarchicalNamePrefix = hierarchicalNamePrefix.toLowerCase(Locale.ROOT);
    return this;
  }

  /**
   * Adds a tag that will be applied to every meter registered in this registry. For instance,
   * we might want add those {@link Tag}s that a {@link MeterRegistry} does not require add itself to the {@link Meter}.
   *
   * @param key   Key for the new tag.
   * @param value Value for the new tag.
   * @return Current builder with the extra tag added.
   */
  public MeterRegistryHolder tag(String key, String value) {
    this.additionalTags.add(Tag.of(key, value));
    return this;
  }

  /**
   * Provides a {@link Counter} backed by the meter (unless already registered in a different registry).
   *
   * @param id The provided id will be renamed with the suffix "-total" if not present.
   * @return The registered {@link Counter}, either newly created or previously registered.
   */
  @Override
  public Counter counter(Meter.Id id) {
    final String name = id.getName();
    if (LEGACY_COUNTER_NAMES.contains(name)) {
      // The counter with the legacy name is surfaced as an LDAP attribute, while the counter with the "-total"
      // suffix is only registered in the delegate registry. Both are incremented together.
      return new OpenMetricsAndLegacyCounter(
          addToLdapMeters(id, registry.counter(enrich(id))),
          addToNonLdapMeters(registry.counter(enrich(idWithNames(id, name + TOTAL_COUNTER_SUFFIX, id.getHierarchicalName() + TOTAL_COUNTER_SUFFIX), name)))
      );
    }
    // A name without the suffix gets "-total" appended, and its hierarchical name is kept. For
    // example, "requests" becomes "requests-total". The schema lookup in enrich and the LDAP
    // attribute still use the original name, here "ds-mon-requests".
    final Meter.Id newId = name.endsWith(TOTAL_COUNTER_SUFFIX) ?
        id :
        idWithNames(id, name + TOTAL_COUNTER_SUFFIX, id.getHierarchicalName());
    return addToLdapMeters(id, registry.counter(enrich(newId, name)));
  }

  private <M extends Meter> M addToNonLdapMeters(M meter) {
    metersExclusiveLock.lock();
    try {
      nonLdapGauges.add(meter);
    } finally {
      metersExclusiveLock.unlock();
    }
    return meter;
  }

  private static Meter.Id idWithNames(Meter.Id id, String name, String hierarchicalName) {
    return new Meter.Id(name, id.getTags(), id.getBaseUnit(), id.getDescription(), hierarchicalName, id.getType());
  }

  private Meter.Id enrich(Meter.Id id) {
    return enrich(id, id.getName());
  }

  private Meter.Id enrich(Meter.Id id, String attrNameToLookFor) {
    final AttributeType attrType = Schema.getDefaultSchema().getAttributeType(getAttributeName(id, attrNameToLookFor));
    // The schema lookup uses the "ldap-attribute-name" tag when present, otherwise "ds-mon-" plus
    // the given name. JVM garbage collector and memory pool names may fall through as
    // placeholders.
    if (attrType.isPlaceHolder() && !attributeTypesToDocument(attrType)) {
      // Every exposed metric must be documented by an attribute type defined in the schema.
      throw noPlaceHolderAllowed(attrType);
    } else if (id.getDescription() != null) {
      // The description always comes from the attribute type, never from the id.
      throw shouldHaveDescription(attrType);
    }

    return new Meter.Id(
        // Dimensional name.
        toDimensionalName(MetricRegistry.name(dimensionalNamePrefix, id.getName().toLowerCase(Locale.ROOT))),
        enrichAndFilterTags(id),
        // The unit is inferred for values that represent durations or sizes.
        getBaseUnit(attrType, id.getBaseUnit()),
        // The description is taken from the attribute type.
        attrType.getDescription(),
        // Dot-separated path for the Meter name that aids in organizing metric hierarchies when searching.
        MetricRegistry.name(hierarchicalNamePrefix, id.getHierarchicalName().toLowerCase(Locale.ROOT)).replaceAll(" ", "-"),
        id.getType());
  }

  private IllegalArgumentException noPlaceHolderAllowed(AttributeType attrType) {
    return new IllegalArgumentException("For attribute type '" + attrType.getNameOrOid()
        + "': An attribute type should be defined in the schema");
  }

  private IllegalArgumentException shouldHaveDescription(AttributeType attrType) {
    return new IllegalArgumentException("For attribute type '" + attrType.getNameOrOid()
        + "': The description should not be directly set by a developer."
        + " It must be added to the attribute type's description and it will be automatically used here");
  }

  private boolean attributeTypesToDocument(AttributeType attrType) {
    final String attrName = attrType.getNameOrOid();
    // JVM garbage collector and memory pool metrics are accepted without a schema definition.
    return attrName.startsWith("ds-mon-jvm-garbage-collector-") || attrName.startsWith("ds-mon-jvm-memory-pools-");
  }

  private static String getAttributeName(Meter.Id id, String attrNameToLookFor) {
    // The tag takes precedence over the name passed by the caller.
    final String attrName = id.getTag(TAG_ATTRIBUTE_NAME);
    return getAttributeName(attrName != null ? attrName : attrNameToLookFor);
  }

  /** Returns a LDAP attribute name based on the provided name. */
  public static String getAttributeName(String meterName) {
    // For example, "requests" gives "ds-mon-requests".
    return PREFIX_ATTRIBUTE_NAME + meterName;
  }

  private Iterable<Tag> enrichAndFilterTags(Meter.Id id) {
    // additionalTags are read at enrich time, so a tag added later does not affect meters that are
    // already registered.
    final List<Tag> results = new ArrayList<>(additionalTags);
    for (Tag tag : id.getTags()) {
      if (!TAG_ATTRIBUTE_NAME.equals(tag.getKey())) {
        // The LDAP attribute name tag is for internal use only.
        results.add(tag);
      }
    }
    return results;
  }

  private String getBaseUnit(AttributeType attrType, String baseUnit) {
    final String syntaxOid = attrType.getSyntax().getOid();
    // Bytes is checked first. Memory pool attributes are always reported in bytes whatever their
    // syntax.
    if (syntaxOid.equals(BYTES_SYNTAX_OID) || isSizeUsedByMemoryPools(attrType.getNameOrOid())) {
      return throwIfBaseUnitSet(baseUnit, "bytes", attrType);
    } else if (syntaxOid.equals(DURATION_SYNTAX_OID)
            || syntaxOid.equals(CoreSchema.getGeneralizedTimeSyntax().getOid()) // Standard GeneralizedTime
            // Time spent by the JVM garbage collector.
            || isTimeSpentInGarbageCollector(attrType.getNameOrOid())) {
      return throwIfBaseUnitSet(baseUnit, "seconds", attrType);
    }
    // For every other syntax, the id's own base unit, possibly null, is passed through.
    return baseUnit;
  }

  private boolean isSizeUsedByMemoryPools(String attrName) {
    return attrName.startsWith("ds-mon-jvm-memory-pools-");
  }

  private boolean isTimeSpentInGarbageCollector(String attrName) {
    return attrName.startsWith("ds-mon-jvm-garbage-collector-")
            && attrName.endsWith("-time");
  }

  private String throwIfBaseUnitSet(String baseUnitSetOnId, String inferredBaseUnit, AttributeType attrType) {
    // An id may not set a base unit when the unit is inferred from the syntax or name. Otherwise
    // the inferred unit is returned.
    if (baseUnitSetOnId != null) {
      throw new IllegalArgumentException("For attribute type '" + attrType.getNameOrOid()
          + "': No need to set the base unit '" + baseUnitSetOnId
          + "' since it is inferred to be '" + inferredBaseUnit + "'"
          + " because it is using syntax " + attrType.getSyntax().getOid());
    }
    return inferredBaseUnit;
  }

  /** Observation of a boolean value that gets registered as a {@link Gauge}. */
  public void booleanGauge(String name, Supplier<Boolean> valueFunction) {
    // True maps to 1.0 and false to 0.0.
    objectGauge(name, valueFunction, b -> b ? 1.0 : 0.0);
  }

  /** Observation of a boolean value that gets registered as a {@link Gauge}. */
  public void booleanGauge(String name, String ldapAttributeName, Supplier<Boolean> valueFunction) {
    objectGauge(name, ldapAttributeName, valueFunction, b -> b ? 1.0 : 0.0);
  }

  /** Observation of a {@link GeneralizedTime} value that gets registered as a {@link Gauge}. */
  public void dateTimeGauge(String name, Supplier<GeneralizedTime> valueFunction) {
    // Milliseconds are divided by 1000.0, so sub-second precision is kept as a fraction. For
    // example, 1,500 ms becomes 1.5.
    objectGauge(name, valueFunction, time -> time.getTimeInMillis() / 1000.0);
  }

  /** Observation of a {@link GeneralizedTime} value that gets registered as a {@link Gauge}. */
  public void dateTimeGauge(String name, String ldapAttributeName, Supplier<GeneralizedTime> valueFunction) {
    objectGauge(name, ldapAttributeName, valueFunction, time -> time.getTimeInMillis() / 1000.0);
  }

  /** Observation of a {@link Duration} value that gets registered as a {@link Gauge}. */
  public void durationGauge(String name, Supplier<Duration> valueFunction) {
    objectGauge(name, valueFunction, duration -> duration.toNanos() / NS_IN_ONE_SECOND);
  }

  /** Observation of a double value that gets registered as a {@link Gauge}. */
  public void doubleGauge(String name, DoubleSupplier valueFunction) {
    Gauge.doubleGauge(name, valueFunction).register(this);
  }

  /** Observation of a {@link Number} value that gets registered as a {@link Gauge}. */
  public <V extends Number> void numberGauge(String name, Supplier<V> valueFunction) {
    objectGauge(name, valueFunction, Number::doubleValue);
  }

  /** Observation of an object value that gets registered as a {@link Gauge}. */
  private <V> void objectGauge(String name, Supplier<V> valueFunction, ToDoubleFunction<V> toDoubleFunction) {
    objectGauge(name, name, valueFunction, toDoubleFunction);
  }

  /** Observation of an object value that gets registered as a {@link Gauge}. */
  private <V> void objectGauge(String name, String ldapName, Supplier<V> valueFunction, ToDoubleFunction<V> toDoubleFunction) {
    // The attribute-name tag is added only when the LDAP name differs from the meter name.
    // enrichAndFilterTags strips it again before the id reaches the delegate.
    final List<Tag> tags = ldapName.equals(name)
        ? Collections.emptyList()
        : Collections.singletonList(Tag.of(TAG_ATTRIBUTE_NAME, ldapName));
    // enrich runs before anything is registered, so a schema or description error throws before
    // the delegate or nonLdapGauges is touched.
    final Meter.Id id = enrich(new Meter.Id(name, tags, null, null, null, Meter.Type.GAUGE));
    addToNonLdapMeters(registry.gauge(
            id, null, (ignored) -> toDoubleFunction.applyAsDouble(valueFunction.get())));
    // The value is surfaced twice: once as a numeric gauge in the delegate and once as a
    // DescribableObjectGauge keyed by the LDAP name.
    monitoringGauge(ldapName, valueFunction);
  }

  /** Observation of an {@link Enum} value that gets registered as a set of {@link Gauge}s. */
  public <T extends Enum<T>> void stateSet(String name, Supplier<T> stateSupplier) {
    // The enum type comes from the current state, so the supplier must return a non-null value at
    // registration. One gauge is registered per constant and reads 1.0 only for the constant
    // currently returned. For example, name "status" with prefix "replication" and constant NORMAL
    // gives the hierarchical name "replication.status.is.NORMAL".
    for (Enum<?> label : stateSupplier.get().getDeclaringClass().getEnumConstants()) {
      // These gauges go straight to the delegate registry without enrich, so no schema lookup or
      // tag filtering happens here. Only additionalTags and the state tag are attached.
      addToNonLdapMeters(Gauge.builder(toDimensionalName(MetricRegistry.name(dimensionalNamePrefix, name)), null,
          (ignored) -> label.equals(stateSupplier.get()) ? 1.0 : 0.0
      ).tag(name, label.name()).tags(additionalTags).hierarchicalName(MetricRegistry.name(hierarchicalNamePrefix, name, "is", label.name()))
          .register(this.registry));
    }
    monitoringGauge(name, stateSupplier);
  }

  /** This monitoring gauge just makes sure that the observable value is surfaced as an LDAP attribute. */
  public <V> void monitoringGauge(String name, Supplier<V> valueFunction) {
    addToLdapMeters0(name, new DescribableObjectGauge<>(valueFunction));
  }

  /**
   * Provides a {@link Gauge} backed by the meter (unless already registered in a different registry).
   *
   * @param id             The identifier used to name the gauge.
   * @param obj            An object from which the value function will extract its state.
   * @param valueFunction  A function that returns the current value of the gauge.
   * @param <T>            The type of the state object from which the gauge value is extracted.
   * @return The registered {@link Gauge}, either newly created or previously registered.
   */
  @Override
  public <T> Gauge gauge(Meter.Id id, T obj, ToDoubleFunction<T> valueFunction) {
    return addToLdapMeters(id, registry.gauge(enrich(id), obj, valueFunction));
  }

  /**
   * Provides a {@link Gauge} backed by the meter (unless already registered in a different registry).
   *
   * @param name The identifier used to name the gauge.
   * @param number A number from which the value function will extract its state.
   * @return The registered {@link Gauge}, either newly created or previously registered.
   */
  public Gauge gauge(String name, Number number) {
    return Gauge.builder(name, number, Number::doubleValue).register(this);
  }


  /**
   * Provides a {@link Counter} backed by the meter (unless already registered in a different registry).
   *
   * @param name The identifier used to name the counter.
   * @return The registered {@link Counter}, either newly created or previously registered.
   */
  public Counter counter(String name) {
    return Counter.builder(name).register(this);
  }

  /**
   * Provides a {@link Timer} backed by the meter (unless already registered in a different registry).
   *
   * @param name The identifier used to name the timer.
   *
   * @return The registered {@link Timer}, either newly created or previously registered.
   */
  public Timer timer(String name) {
    return Timer.builder(name).register(this);
  }

  /**
   * Provides a {@link Timer} backed by the meter (unless already registered in a different registry).
   *
   * @param id                  The identifier used to name the timer.
   * @param histogramConfig     The configuration that governs the type of histogram the timer will track.
   * @param pauseDetectorOverride A pause detector override to correct for coordinated omission. This always overrides
   *                              the registry's configured pause detector.
   *
   * @return The registered {@link Timer}, either newly created or previously registered.
   */
  @Override
  public Timer timer(Meter.Id id, HistogramConfig histogramConfig, PauseDetector pauseDetectorOverride) {
    return addToLdapMeters(id, registry.timer(enrich(id), histogramConfig, pauseDetectorOverride));
  }

  /**
   * Provides a {@link DistributionSummary} backed by the meter (unless already registered in a different registry).
   *
   * @param name The identifier used to name the summary.
   * @return The registered {@link DistributionSummary}, either newly created or previously registered.
   */
  public DistributionSummary summary(String name) {
    return DistributionSummary.builder(name).register(this);
  }

  /**
   * Provides a {@link DistributionSummary} backed by the meter (unless already registered in a different registry).
   *
   * @param id                  The identifier used to name the summary.
   * @param histogramConfig     The configuration that governs the type of histogram the summary will track.
   * @return The registered {@link DistributionSummary}, either newly created or previously registered.
   */
  @Override
  public DistributionSummary summary(Meter.Id id, HistogramConfig histogramConfig) {
    return addToLdapMeters(id, registry.summary(enrich(id), histogramConfig));
  }

  /**
   * Not implemented since we do not need this method on the class, but the developer should call
   * {@link #counter(Meter.Id)}, {@link #gauge(Meter.Id, Object, ToDoubleFunction)}, etc. instead and should be able
   * to be backed with the above validation and meter caching.
   */
  public Meter register(Meter.Id id, Meter.Type type, Iterable<Measurement> measurements) {
    // Meters must be created through the typed methods so that enrich validation and LDAP tracking
    // always apply.
    throw new UnsupportedOperationException();
  }

  /**
   * Not implemented since we do not need this method on the class, but keep it in case a developer calls it.
   */
  @Override
  public void deregisterMatching(MeterFilter filter) {
    throw new UnsupportedOperationException();
  }

  /**
   * Returns a {@link Config} instance for this registry. Behavior will mirror the config on
   * the registry that is wrapped by this instance.
   */
  @Override
  public Config config() {
    // Configuration is shared with the delegate rather than copied.
    return registry.config();
  }

  /**
   * Not implemented since we do not need this method on the class, but keep it in case a developer calls it.
   */
  public More more() {
    throw new UnsupportedOperationException();
  }

  /**
   * Returns the {@link Meter}s owned by this holder that are surfaced as LDAP attributes.
   */
  @Override
  public List<Meter> getMeters() {
    metersSharedLock.lock();
    try {
      // This returns a snapshot taken under the read lock, so later registrations do not change
      // the returned list.
      return List.copyOf(ldapMeters.values());
    } finally {
      metersSharedLock.unlock();
    }
  }

  private <M extends Meter> M addToLdapMeters(Meter.Id id, M meter) {
    String name = id.getTag(TAG_ATTRIBUTE_NAME);
    // An empty attribute-name tag is treated like a missing one, and the meter's own name is used.
    if (name == null || name.isEmpty()) {
      name = id.getName();
    }
    return addToLdapMeters0(name, meter);
  }

  private <M extends Meter> M addToLdapMeters0(String name, M meter) {
    // Names must be given without the "ds-mon-" prefix, because it is always added below. Without
    // this check the result would carry the prefix twice.
    if (name.startsWith(PREFIX_ATTRIBUTE_NAME)) {
      throw new IllegalArgumentException("The metric '" + name + "' should not start with '" + PREFIX_ATTRIBUTE_NAME
              + "'. please rename it to '" + name.substring(PREFIX_ATTRIBUTE_NAME.length()) + "'");
    }
    // For example, "backend_userRoot.entries" becomes "ds-mon-backend-user-root-entries". A second
    // meter with the same resulting name replaces the first in ldapMeters.
    name = getAttributeName(generateSafeName(name));
    metersExclusiveLock.lock();
    try {
      ldapMeters.put(name, meter);
    } finally {
      metersExclusiveLock.unlock();
    }
    return meter;
  }

  /**
   * Generates a meter name compatible with what is done in DS.
   *
   * @param name Meter name that needs to comply with our format.
   * @return Renamed meter name that is compatible with the LDAP attribute type used to document the metric and
   * the code that creates this metric below.
   */
  private static String generateSafeName(String name) {
    final StringBuilder builder = new StringBuilder(name.length());
    boolean lastWasUppercase = false;
    boolean lastWasDash = false;
    for (int i = 0; i < name.length(); i++) {
      final char c = name.charAt(i);
      if (Character.isLetter(c) && Character.isUpperCase(c)) {
        // Convert the upper case character to lower case and prepend a dash.
        final char lowerCaseCharacter = Character.toLowerCase(c);
        // No dash is added at the start, after a dash, or inside a run of capitals. For example,
        // "LDAPConnections" becomes "ldapconnections" and "userRoot" becomes "user-root".
        if (!builder.isEmpty() && !lastWasUppercase && !lastWasDash) {
          // Consecutive upper case characters are not separated by dashes.
          builder.append('-');
        }
        builder.append(lowerCaseCharacter);
        lastWasUppercase = true;
        lastWasDash = false;
      } else if (Character.isLetter(c) || Character.isDigit(c)) {
        builder.append(c);
        lastWasUppercase = false;
        lastWasDash = false;
      } else if (c == ' ' || c == '_' || c == '-' || c == '.') {
        if (!lastWasDash) {
          builder.append('-');
        }
        lastWasUppercase = false;
        lastWasDash = true;
      }
    }
    return builder.toString();
  }

  /** Returns all the {@link Meter}s owned by this holder that will be surfaced as an LDAP attribute. */
  public Map<String, Meter> getLdapMeters() {
    metersSharedLock.lock();
    try {
      // This returns a read-only copy that keeps insertion order and is detached from later
      // changes.
      return Collections.unmodifiableMap(new LinkedHashMap<>(ldapMeters));
    } finally {
      metersSharedLock.unlock();
    }
  }

  /**
   * Deregisters all the {@link Meter}s owned by this holder.
   */
  public void deregisterAll() {
    this.metersExclusiveLock.lock();
    try {
      // Ids are collected into a set so that repeated ids, such as the shared fake id of every
      // DescribableObjectGauge, collapse to one.
      final Set<Meter.Id> ids = Stream.concat(ldapMeters.values().stream(), nonLdapGauges.stream())
          .map(Meter::getId)
          .collect(Collectors.toSet());
      // When nothing is owned, the delegate is not called at all.
      if (!ids.isEmpty()) {
        registry.deregisterMatching(MeterFilter.deny(ids::contains));
      }
      // Both collections are cleared under the same exclusive lock that built the id set. A
      // registration running concurrently therefore lands either before the deregistration or
      // after the clear.
      this.ldapMeters.clear();
      nonLdapGauges.clear();
    } finally {
      this.metersExclusiveLock.unlock();
    }
  }
}
