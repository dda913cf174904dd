package org.evdevex.server.authorization.policy;

import java.util.ArrayList;
import java.util.List;

import org.braledex.opendj.config.server.ConfigException;
import org.braledex.opendj.ldap.schema.Schema;
import org.braledex.opendj.server.config.server.GlobalAccessControlPolicyCfg;

/**
 * The access control of the server by global policies: the server configures it with the policies
 * of its configuration, and each request gets an access controller over them.
 */
public final class PolicyBasedAccessControlHandler
{
  private static volatile List<GlobalPolicy> policies;
  private static volatile Schema schema;

  private PolicyBasedAccessControlHandler()
  {
  }

  /**
   * Enforces the policies from now on.
   *
   * @throws ConfigException if a policy is not valid
   */
  public static void configure(List<GlobalAccessControlPolicyCfg> cfgs, Schema schema) throws ConfigException
  {
    final List<GlobalPolicy> newPolicies = new ArrayList<>(cfgs.size());
    for (final GlobalAccessControlPolicyCfg cfg : cfgs)
    {
      newPolicies.add(new GlobalPolicy(cfg, schema));
    }
    PolicyBasedAccessControlHandler.schema = schema;
    PolicyBasedAccessControlHandler.policies = newPolicies;
  }

  /** Stops enforcing the policies. */
  public static void disable()
  {
    policies = null;
  }

  /** Returns an access controller for one request; it lets everything through when no policy is enforced. */
  public static AccessController getAccessController()
  {
    final List<GlobalPolicy> current = policies;
    return current == null ? AccessController.disabled() : new AccessController(current, schema);
  }
}
