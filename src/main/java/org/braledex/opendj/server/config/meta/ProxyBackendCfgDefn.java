package org.braledex.opendj.server.config.meta;

/** The definition of a proxy backend. */
public final class ProxyBackendCfgDefn
{
  /** How a proxy backend chooses the server a request goes to. */
  public enum LoadBalancingAlgorithm
  {
    /** The server that the request's target entry was sent to before. */
    AFFINITY
  }

  private ProxyBackendCfgDefn()
  {
  }
}
