package org.evdevex.server.discovery;

import java.util.Collection;
import java.util.List;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.server.config.server.ServiceDiscoveryMechanismCfg;
import org.evdevex.server.core.ServerContext;

/**
 * Finds the servers that serve a set of base DNs, and tells its listeners when they change.
 *
 * @param <C> the configuration of the mechanism
 */
public interface ServiceDiscoveryMechanism<C extends ServiceDiscoveryMechanismCfg>
{
  /** Returns the name of this mechanism, the name of its configuration entry. */
  String getName();

  /** Reads the configuration; the mechanism finds nothing before a listener registers. */
  void initializeMechanism(C configuration, ServerContext serverContext);

  /** Returns whether the configuration can be used, adding the reasons why not. */
  boolean isConfigurationAcceptable(C configuration, List<LocalizableMessage> unacceptableReasons,
      ServerContext serverContext);

  /** Stops finding servers. */
  void finalizeMechanism();

  /**
   * Returns the servers found for the base DNs, all the servers found when there is none.
   */
  Partition getPartition(Collection<Dn> baseDns);

  /** Registers a listener, which is told of the servers found from then on. */
  void registerChangeListener(ServiceDiscoveryChangeListener listener);

  void deregisterChangeListener(ServiceDiscoveryChangeListener listener);
}
