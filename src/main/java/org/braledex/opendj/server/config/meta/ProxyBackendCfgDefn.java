package org.braledex.opendj.server.config.meta;

/** The definition of the proxy backend. */
public final class ProxyBackendCfgDefn
{
  private ProxyBackendCfgDefn()
  {
  }

  /** The hash functions that share entries out among the shards. */
  public enum HashFunction
  {
    /** MD5. */
    MD5,
    /** Murmur3, 32 bits. */
    MURMUR3
  }
}
