/*
 * Base for HTTP authorization mechanisms. Final methods expose the filter and condition of the
 * subclass's delegate, instances sort by an integer priority, and toString shows the first RDN of
 * the configuration DN.
 */
package org.evdevex.server.protocols.http.authz;

import com.braledex.opendj.util.StaticUtils;

import org.braledex.http.Filter;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.rest2ldap.authz.ConditionalFilters;

/** Wrapper for delegate filter of a single HTTP Authorization configuration. */
public abstract class HttpAuthorizationMechanism implements ConditionalFilters.ConditionalFilter,
    Comparable<HttpAuthorizationMechanism>
{
  private final Dn configDN;
  private final int priority;

  /**
   * Shared by the subclasses so that bind and read failures wrapped by RxJava are reported with
   * their original cause.
   */
  static LdapException unwrapRxException(final Exception e)
  {
    // Uses the cause of exceptions wrapped by RxJava
    return LdapException.newLdapException(StaticUtils.isRxWrapperException(e) ? e.getCause() : e);
  }

  public HttpAuthorizationMechanism(Dn configDN, int priority)
  {
    this.configDN = configDN;
    this.priority = priority;
  }

  @Override
  public final Filter getFilter()
  {
    return getDelegate().getFilter();
  }

  @Override
  public final ConditionalFilters.Condition getCondition()
  {
    return getDelegate().getCondition();
  }

  @Override
  public final int compareTo(HttpAuthorizationMechanism other)
  {
    // Ascending order: a priority of 50 sorts before 500, and Integer.compare stays correct even
    // for Integer.MAX_VALUE.
    return Integer.compare(this.priority, other.priority);
  }

  abstract ConditionalFilters.ConditionalFilter getDelegate();

  @Override
  public String toString()
  {
    return configDN.rdn(0).toString(); // only the first RDN of the configuration DN
  }
}
