package org.evdevex.server.api;

import java.util.function.Consumer;

import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.server.config.server.BackendCfg;
import org.evdevex.server.core.ModifyOperation;
import org.evdevex.server.types.WritabilityMode;

/**
 * A backend whose data the server holds itself, in the instance.
 *
 * @param <C> the configuration of the backend
 */
public abstract class LocalBackend<C extends BackendCfg> extends Backend<C>
{
  /** Operations that a local backend may support. */
  public enum BackendOperation
  {
    /** The backend's files can be backed up. */
    BACKUP,
    /** The backend can be restored while the server runs. */
    ONLINE_RESTORE
  }

  /** Returns whether this backend supports the operation. */
  public abstract boolean supports(BackendOperation backendOperation);

  /** Returns the number of entries of this backend. */
  public abstract long getEntryCount();

  /**
   * Returns the number of entries at and below the base DN.
   *
   * @throws LdapException if the base DN is not one of this backend
   */
  public abstract long getNumberOfEntriesInBaseDN(Dn baseDn) throws LdapException;

  /**
   * Returns the entry of the name, or null when this backend does not hold it.
   *
   * @throws LdapException if it cannot be read
   */
  public abstract Entry getEntry(Dn name) throws LdapException;

  /**
   * Hands the consumer a sample of the entries at and below the base DN, the same ones on every
   * call for the same data.
   *
   * @throws LdapException if they cannot be read
   */
  public abstract void sampleEntries(Consumer<Entry> consumer, Dn baseDn) throws LdapException;

  /**
   * Replaces an entry by another of the same name, as the modify operation describes.
   *
   * @throws LdapException if the entry cannot be written
   */
  public abstract void replaceEntry(Entry oldEntry, Entry newEntry, ModifyOperation modifyOperation)
      throws LdapException;

  /** Returns whether this backend takes changes. */
  public WritabilityMode getWritabilityMode()
  {
    return WritabilityMode.ENABLED;
  }
}
