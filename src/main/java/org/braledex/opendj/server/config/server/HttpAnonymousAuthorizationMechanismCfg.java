package org.braledex.opendj.server.config.server;

/** The configuration of the mechanism that lets HTTP requests without credentials through. */
public interface HttpAnonymousAuthorizationMechanismCfg extends HttpAuthorizationMechanismCfg
{
}
