package org.evdevex.server.discovery;

/** Is told when a service discovery mechanism finds other servers or connects to them otherwise. */
public interface ServiceDiscoveryChangeListener
{
  /** The partitions that the mechanism finds have changed. */
  void partitionsChanged(ServiceDiscoveryMechanism<?> changedService);

  /** The options of the connections to the servers the mechanism finds have changed. */
  void connectionOptionsChanged(ServiceDiscoveryMechanism<?> changedService);
}
