package org.evdevex.server.api;

import java.util.List;

import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.LdapException;

/**
 * Maps an identity, such as the user name of an HTTP request, to the entry of that user.
 *
 * @param <C> the configuration of the mapper
 */
public abstract class IdentityMapper<C>
{
  /**
   * Returns the entry the id maps to, or null when it maps to none.
   *
   * @throws LdapException if the entries cannot be searched, or the id maps to several
   */
  public abstract Entry getEntryForID(String id) throws LdapException;

  /**
   * Returns the entry that the first of the mappers maps the id to, or null when none does.
   *
   * @throws LdapException if a mapper fails
   */
  public static Entry getEntryForID(final String id, final List<IdentityMapper<?>> mappers) throws LdapException
  {
    for (final IdentityMapper<?> mapper : mappers)
    {
      final Entry entry = mapper.getEntryForID(id);
      if (entry != null)
      {
        return entry;
      }
    }
    return null;
  }
}
