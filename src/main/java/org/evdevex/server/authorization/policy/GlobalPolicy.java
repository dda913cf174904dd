/*
 * Turns one global access control policy configuration into precomputed checks that the
 * authorization code queries per request. The constructor reads the configuration once: it decodes
 * the DN patterns, builds the attribute filters, resolves control and extended operation aliases
 * to OIDs, and combines the client criteria into a single connection predicate. Any invalid
 * pattern or unknown alias aborts construction with a ConfigException. The query methods only read
 * the final fields set there. isAllowAll reports a flag that is true only when targets,
 * permissions, attributes, controls and extended operations are all unrestricted.
 */
package org.evdevex.server.authorization.policy;

import static org.evdevex.messages.AccessControlMessages.ERR_GLOBAL_ACCESS_CONTROL_INVALID_TARGET_DN_PATTERN;
import static org.evdevex.messages.AccessControlMessages.ERR_GLOBAL_ACCESS_CONTROL_INVALID_USER_DN_PATTERN;
import static org.evdevex.messages.AccessControlMessages.ERR_GLOBAL_ACCESS_CONTROL_UNRECOGNIZED_CONTROL_ALIAS;
import static org.evdevex.messages.AccessControlMessages.ERR_GLOBAL_ACCESS_CONTROL_UNRECOGNIZED_EXTOP_ALIAS;
import static org.evdevex.server.authorization.policy.Predicates.and;
import static org.evdevex.server.authorization.policy.Predicates.connectionClientAddressEqualTo;
import static org.evdevex.server.authorization.policy.Predicates.connectionHasMinimumSsf;
import static org.evdevex.server.authorization.policy.Predicates.connectionPortEqualTo;
import static org.evdevex.server.authorization.policy.Predicates.connectionProtocolEqualTo;
import static org.evdevex.server.authorization.policy.Predicates.matchesPatternDns;
import static org.evdevex.server.authorization.policy.Predicates.not;
import static org.evdevex.server.authorization.policy.Predicates.userDnEqualTo;
import static org.evdevex.server.authorization.policy.Predicates.userIsAuthenticated;

import com.braledex.opendj.util.Predicate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.braledex.i18n.LocalizableMessageDescriptor.Arg2;
import org.braledex.opendj.config.server.ConfigException;
import org.braledex.opendj.ldap.AttributeDescription;
import org.braledex.opendj.ldap.AttributeFilter;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.controls.Controls;
import org.braledex.opendj.ldap.schema.Schema;
import org.braledex.opendj.server.config.meta.GlobalAccessControlPolicyCfgDefn.Permission;
import org.braledex.opendj.server.config.server.GlobalAccessControlPolicyCfg;
import org.braledex.opendj.server.core.ConnectionContext;
import org.evdevex.server.authorization.dseecompat.PatternDN;
import org.evdevex.server.types.DirectoryException;

/**
 * Representation of a global access control policy.
 */
final class GlobalPolicy
{
  /**
   * A mapping from well-known extended operation aliases to OIDs. An alias is a
   * unique, short, human readable string name for an extended operation
   * (example: StartTls). The OID is the numerical identifier for the extended
   * operation.
   */
  private static final Map<String, String> EXTENDED_OPERATION_ALIASES =
    new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  /**
   * Fills the case-insensitive alias map once at class load. Each row holds an OID first and
   * aliases after it, so every entry from index 1 on maps to that row's OID; for example
   * "starttls" and "StartTls" both resolve to the OID in the StartTls row.
   */
  static
  {
    final String[][] ALIASES =
        { { "1.3.6.1.1.8", "Cancel" },
          { "1.3.6.1.4.1.26027.1.6.3", "GetSymmetricKey" },
          { "1.3.6.1.4.1.4203.1.11.1", "PasswordModify" },
          { "1.3.6.1.4.1.26027.1.6.1", "PasswordPolicyState" },
          { "1.3.6.1.4.1.1466.20037", "StartTls" },
          { "1.3.6.1.4.1.4203.1.11.3", "WhoAmI" }, };

    for (final String[] alias : ALIASES)
    {
      for (int i = 1; i < alias.length; i++)
      {
        EXTENDED_OPERATION_ALIASES.put(alias[i], alias[0]);
      }
    }
  }



  /**
   * Used to resolve allowed attribute names and to match target and user DN patterns.
   */
  private final Schema schema;

  private final String name;
  /**
   * Conjunction built by buildScopeCondition and evaluated by isClientAllowed with a null
   * parameter.
   */
  private final Predicate<ConnectionContext, Void> clientPredicate;

  private final boolean targetDnEqualToUserDn;
  private final List<PatternDN> targetDnEqualToPatterns;
  private final List<PatternDN> targetDnNotEqualToPatterns;
  /**
   * True when no target DN criterion is configured; matchesTargetDn then returns true without
   * looking at the DNs.
   */
  private final boolean targetAll;

  private final Set<Permission> permissions;

  /**
   * An attribute is allowed only if this filter matches it and allowedAttributeExceptions does
   * not.
   */
  private final AttributeFilter allowedAttributes;
  private final AttributeFilter allowedAttributeExceptions;

  private final Set<String> allowedControls;
  /**
   * True only when the configured list contains "*"; any OIDs collected alongside it then make no
   * difference.
   */
  private final boolean allowAllControls;

  private final Set<String> allowedExtendedOperations;
  private final boolean allowAllExtendedOperations;

  /**
   * Summary of the other restrictions; client scope is not part of it.
   */
  private final boolean allowAll;


  GlobalPolicy(final GlobalAccessControlPolicyCfg cfg, final Schema schema)
      throws ConfigException
  {
    // Must be assigned before buildScopeCondition runs, because that method passes this.schema to
    // the user DN predicates.
    this.schema = schema;
    name = cfg.name();
    clientPredicate = buildScopeCondition(cfg);

    // Copies the configured permissions into an EnumSet so hasPermission and the containsAll check
    // below work on this set.
    permissions = EnumSet.noneOf(Permission.class);
    permissions.addAll(cfg.getPermission());

    // Target DN criteria.
    targetDnEqualToUserDn = cfg.isRequestTargetDnEqualToUserDn();
    // Not-equal-to patterns are decoded first, so if both lists hold an invalid pattern the
    // reported error names the not-equal-to one; both errors cite the policy entry DN.
    targetDnNotEqualToPatterns =
      decodeTargetDnPatterns(cfg.getRequestTargetDnNotEqualTo(), cfg.dn());
    targetDnEqualToPatterns =
      decodeTargetDnPatterns(cfg.getRequestTargetDnEqualTo(), cfg.dn());

    targetAll =
         !targetDnEqualToUserDn
      && targetDnEqualToPatterns.isEmpty()
      && targetDnNotEqualToPatterns.isEmpty();

    // Allowed Attributes.
    allowedAttributes = new AttributeFilter().includeAllUserAttributes(false);
    for (final String attribute : cfg.getAllowedAttribute())
    {
      allowedAttributes.includeAttribute(attribute, schema);
    }

    allowedAttributeExceptions =
        new AttributeFilter().includeAllUserAttributes(false);
    for (final String attribute : cfg.getAllowedAttributeException())
    {
      allowedAttributeExceptions.includeAttribute(attribute, schema, false);
    }

    // Allowed Controls.
    if (cfg.getAllowedControl().isEmpty())
    {
      // An empty list allows no controls: isControlAllowed returns false for every OID.
      allowedControls = Collections.emptySet();
      allowAllControls = false;
    }
    else
    {
      allowedControls = new HashSet<>(cfg.getAllowedControl().size());
      boolean allowAll = false;
      for (final String oid : cfg.getAllowedControl())
      {
        // The wildcard only sets the flag and is never stored; it would otherwise fall to the OID
        // branch, since it does not start with a letter.
        if (oid.equals("*"))
        {
          allowAll = true;
        }
        else if (isOidAlias(oid))
        {
          // Alias resolution is delegated to Controls, and an unknown alias is a configuration
          // error rather than being skipped.
          if (!Controls.isControlAlias(oid))
          {
            throw new ConfigException(
                ERR_GLOBAL_ACCESS_CONTROL_UNRECOGNIZED_CONTROL_ALIAS.get(
                    cfg.dn(), oid));
          }
          allowedControls.add(Controls.getControlOidForAlias(oid));
        }
        else
        {
          // Anything not starting with a letter is stored verbatim as an OID.
          allowedControls.add(oid);
        }
      }
      allowAllControls = allowAll;
    }

    // Allowed Extended Operations.
    if (cfg.getAllowedExtendedOperation().isEmpty())
    {
      // As with controls, an empty list allows no extended operations.
      allowedExtendedOperations = Collections.emptySet();
      allowAllExtendedOperations = false;
    }
    else
    {
      allowedExtendedOperations =
          new HashSet<>(cfg.getAllowedExtendedOperation().size());
      boolean allowAll = false;
      for (final String oid : cfg.getAllowedExtendedOperation())
      {
        if (oid.equals("*"))
        {
          allowAll = true;
        }
        else if (isOidAlias(oid))
        {
          // The static map is case-insensitive, so "whoami" and "WhoAmI" resolve to the same OID.
          final String aliasOid = EXTENDED_OPERATION_ALIASES.get(oid);
          if (aliasOid == null)
          {
            throw new ConfigException(
                ERR_GLOBAL_ACCESS_CONTROL_UNRECOGNIZED_EXTOP_ALIAS.get(
                    cfg.dn(), oid));
          }
          allowedExtendedOperations.add(aliasOid);
        }
        else
        {
          allowedExtendedOperations.add(oid);
        }
      }
      allowAllExtendedOperations = allowAll;
    }

    // Now perform pre-processing optimizations.
    final boolean allowAllAttributes =
        allowedAttributes.matchesAllAttributes()
            && !allowedAttributeExceptions.matchesAnyAttributes();

    // All five conditions must hold. For example, a policy with every permission, no target
    // criteria, all attributes and "*" for controls but no "*" for extended operations gets false.
    allowAll =
        targetAll && permissions.containsAll(EnumSet.allOf(Permission.class))
            && allowAllAttributes && allowAllControls
            && allowAllExtendedOperations;
  }



  /**
   * Treats a value starting with an ASCII letter as an alias: "StartTls" gives true, while
   * "1.3.6.1.1.8" and "*" give false.
   */
  private static boolean isOidAlias(final String oid)
  {
    return oid.matches("^[a-zA-Z].*");
  }



  /**
   * Each configured client criterion adds one predicate and unset criteria add nothing. The result
   * is the conjunction of the list, so a connection must satisfy every configured criterion.
   */
  private Predicate<ConnectionContext, Void> buildScopeCondition(
      final GlobalAccessControlPolicyCfg cfg) throws ConfigException
  {
    final List<Predicate<ConnectionContext, Void>> scopeConditions =
        new ArrayList<>();

    if (cfg.isAuthenticationRequired())
    {
      scopeConditions.add(userIsAuthenticated());
    }

    // A value of zero or less adds no security strength requirement.
    if (cfg.getConnectionMinimumSsf() > 0)
    {
      scopeConditions.add(connectionHasMinimumSsf(cfg.getConnectionMinimumSsf()));
    }

    if (!cfg.getConnectionPortEqualTo().isEmpty())
    {
      scopeConditions
          .add(connectionPortEqualTo(cfg.getConnectionPortEqualTo()));
    }

    if (!cfg.getConnectionProtocolEqualTo().isEmpty())
    {
      scopeConditions.add(connectionProtocolEqualTo(cfg
          .getConnectionProtocolEqualTo()));
    }

    if (!cfg.getConnectionClientAddressEqualTo().isEmpty())
    {
      scopeConditions.add(connectionClientAddressEqualTo(cfg
          .getConnectionClientAddressEqualTo()));
    }

    // Excluded addresses are expressed as the negation of the same address-equality predicate used
    // for included addresses.
    if (!cfg.getConnectionClientAddressNotEqualTo().isEmpty())
    {
      scopeConditions
          .add(not(connectionClientAddressEqualTo(cfg
              .getConnectionClientAddressNotEqualTo())));
    }

    if (!cfg.getUserDnEqualTo().isEmpty())
    {
      final List<PatternDN> patterns =
          decodeUserDnPatterns(cfg.getUserDnEqualTo(), cfg.dn());
      // Pairing the pattern match with an authentication check means an anonymous connection never
      // satisfies this condition.
      scopeConditions.add(and(userIsAuthenticated(),
          userDnEqualTo(patterns, schema)));
    }

    if (!cfg.getUserDnNotEqualTo().isEmpty())
    {
      final List<PatternDN> patterns =
          decodeUserDnPatterns(cfg.getUserDnNotEqualTo(), cfg.dn());
      // Without the authentication check, an anonymous connection would pass the negated match;
      // with it, anonymous connections fail this condition too.
      scopeConditions.add(and(userIsAuthenticated(),
          not(userDnEqualTo(patterns, schema))));
    }

    return and(scopeConditions);
  }



  @Override
  public String toString()
  {
    return name;
  }



  boolean hasPermission(final Permission permission)
  {
    return permissions.contains(permission);
  }



  boolean isAllowAll()
  {
    return allowAll;
  }



  boolean isClientAllowed(final ConnectionContext context)
  {
    return clientPredicate.matches(context, null);
  }



  /**
   * Checks run in a fixed order. Exclusion patterns are tested first, so they win over both the
   * user DN rule and the inclusion patterns. The own-DN rule is tested next, and the inclusion
   * patterns last.
   */
  boolean matchesTargetDn(final Dn targetDn, final Dn userDn)
  {
    // Target DN criteria.
    if (targetAll)
    {
      return true;
    }

    // Reject target DNs matching any excluded pattern.
    if (matchesPatternDns(targetDnNotEqualToPatterns, targetDn, schema))
    {
      return false;
    }

    // The target DN must be the user's own DN.
    if (targetDnEqualToUserDn)
    {
      // Exact Dn equality, not a pattern match; the target must be exactly the bound user's DN.
      if (!targetDn.equals(userDn))
      {
        return false;
      }
    }

    // An empty inclusion list accepts any target that survived the earlier checks. For example,
    // with only the own-DN rule set, a request on the user's own entry returns true.
    return targetDnEqualToPatterns.isEmpty()
        || matchesPatternDns(targetDnEqualToPatterns, targetDn, schema);
  }



  boolean isAttributeAllowed(final AttributeDescription attribute)
  {
    // Exceptions take precedence: an attribute in both filters is refused.
    return allowedAttributes.matchesAttribute(attribute)
        && !allowedAttributeExceptions.matchesAttribute(attribute);
  }



  boolean isControlAllowed(final String controlOid)
  {
    // With an empty configuration both operands are false, so every control is refused.
    return allowAllControls || allowedControls.contains(controlOid);
  }



  boolean isExtendedOperationAllowed(final String extOpOid)
  {
    return allowAllExtendedOperations
        || allowedExtendedOperations.contains(extOpOid);
  }



  private List<PatternDN> decodeTargetDnPatterns(final Set<String> patterns,
      final Dn dn) throws ConfigException
  {
    return decodeDnPatterns(patterns,
        ERR_GLOBAL_ACCESS_CONTROL_INVALID_TARGET_DN_PATTERN, dn);
  }



  private List<PatternDN> decodeUserDnPatterns(final Set<String> patterns,
      final Dn dn) throws ConfigException
  {
    return decodeDnPatterns(patterns,
        ERR_GLOBAL_ACCESS_CONTROL_INVALID_USER_DN_PATTERN, dn);
  }



  /**
   * Decodes patterns in the set's iteration order; the first one PatternDN cannot decode aborts
   * with the given message, built from the policy entry DN and the raw pattern text.
   */
  private List<PatternDN> decodeDnPatterns(final Set<String> patterns,
      final Arg2<Object, Object> errorMessage, final Dn dn)
      throws ConfigException
  {
    final List<PatternDN> dnPatterns = new ArrayList<>(patterns.size());
    for (final String pattern : patterns)
    {
      try
      {
        dnPatterns.add(PatternDN.decode(pattern));
      }
      catch (final DirectoryException e)
      {
        throw new ConfigException(errorMessage.get(dn, pattern));
      }
    }
    return dnPatterns;
  }
}
