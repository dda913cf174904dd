package org.braledex.opendj.server.config.server;

/** The configuration of an identity mapper. */
public interface IdentityMapperCfg
{
  boolean isEnabled();
}
