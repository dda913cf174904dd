package org.evdevex.server.api;

import java.time.Duration;
import java.util.Collection;
import java.util.Map;

import org.braledex.monitoring.api.instrument.Counter;
import org.braledex.monitoring.api.instrument.DistributionSummary;
import org.braledex.monitoring.api.instrument.Gauge;
import org.braledex.monitoring.api.instrument.Meter;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.monitoring.api.instrument.Timer;
import org.braledex.opendj.ldap.Attribute;
import org.braledex.opendj.ldap.Ava;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.LinkedAttribute;
import org.braledex.opendj.ldap.LinkedHashMapEntry;

/**
 * Publishes monitoring data: its meters, bound to the server's registry, and the entry below
 * cn=monitor that shows their values.
 */
public abstract class MonitorProvider
{
  /** The meters of this provider, set by {@link #bindTo}. */
  protected MeterRegistryHolder registry;

  /** Registers this provider's meters in the parent registry. */
  public abstract void bindTo(MeterRegistry parent);

  /** Returns the name of this provider's monitor entry. */
  protected abstract Dn computeMonitorInstanceDn();

  /** Adds the object classes of this provider's monitor entry, beside top and ds-monitor. */
  protected void addMonitorObjectClassNames(Attribute objectClassAttribute)
  {
  }

  public final Dn getMonitorInstanceDn()
  {
    return computeMonitorInstanceDn();
  }

  /** Removes this provider's meters from the parent registry. */
  public void deregister()
  {
    if (registry != null)
    {
      registry.deregisterAll();
    }
  }

  /** Returns the monitor entry: its object classes, its RDN and the current value of each meter. */
  public final Entry getMonitorEntry()
  {
    final Entry entry = new LinkedHashMapEntry(getMonitorInstanceDn());
    final Attribute objectClasses = new LinkedAttribute("objectClass", "top", "ds-monitor");
    addMonitorObjectClassNames(objectClasses);
    entry.addAttribute(objectClasses);
    for (final Ava ava : entry.getName().rdn())
    {
      entry.addAttribute(ava.getAttributeType().getNameOrOid(), ava.getAttributeValue());
    }
    if (registry != null)
    {
      for (final Map.Entry<String, Meter> meter : registry.getLdapMeters().entrySet())
      {
        addValues(entry, meter.getKey(), valueOf(meter.getValue()));
      }
    }
    return entry;
  }

  private static Object valueOf(final Meter meter)
  {
    if (meter instanceof com.codahale.metrics.Gauge)
    {
      return ((com.codahale.metrics.Gauge<?>) meter).getValue();
    }
    else if (meter instanceof Gauge)
    {
      return ((Gauge) meter).value();
    }
    else if (meter instanceof Counter)
    {
      return ((Counter) meter).count();
    }
    else if (meter instanceof Timer)
    {
      return ((Timer) meter).count();
    }
    return meter instanceof DistributionSummary ? ((DistributionSummary) meter).count() : null;
  }

  private static void addValues(final Entry entry, final String attribute, final Object value)
  {
    if (value instanceof Collection)
    {
      ((Collection<?>) value).forEach(v -> addValues(entry, attribute, v));
    }
    else if (value instanceof Double && !((Double) value).isInfinite() && (Double) value == Math.rint((Double) value))
    {
      entry.addAttribute(attribute, ((Double) value).longValue());
    }
    else if (value instanceof Duration)
    {
      entry.addAttribute(attribute, ((Duration) value).toMillis());
    }
    else if (value != null)
    {
      entry.addAttribute(attribute, value);
    }
  }
}
