package org.braledex.opendj.server.config.meta;

/** The definition of the proxy backend. */
public final class ProxyBackendCfgDefn
{
  /** How requests are shared out among the remote servers. */
  public enum LoadBalancingAlgorithm
  {
    /** Requests for the same entry go to the same server. */
    AFFINITY
  }

  /** The hash functions that share entries out among the shards. */
  public enum HashFunction
  {
    /** MD5. */
    MD5,
    /** Murmur3, 32 bits. */
    MURMUR3
  }

  private ProxyBackendCfgDefn()
  {
  }
}
