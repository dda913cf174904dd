package org.braledex.opendj.server.config.client;

import org.braledex.opendj.config.ConfigurationClient;

/** The client view of an authentication policy. */
public interface AuthenticationPolicyCfgClient extends ConfigurationClient
{
}
