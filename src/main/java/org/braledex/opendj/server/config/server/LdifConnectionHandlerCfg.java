package org.braledex.opendj.server.config.server;

/** The configuration of a connection handler which applies the changes of the LDIF files dropped in a directory. */
public interface LdifConnectionHandlerCfg extends ConnectionHandlerCfg
{
}
