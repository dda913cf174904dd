package org.braledex.opendj.server.config.server;

import java.util.Set;
import java.util.SortedSet;

import org.braledex.opendj.ldap.AddressMask;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.server.config.meta.GlobalAccessControlPolicyCfgDefn.Permission;

/**
 * A global access control policy: which clients it applies to, which entries it lets them read or
 * write, and which attributes, controls and extended operations it allows.
 */
public interface GlobalAccessControlPolicyCfg
{
  /** Returns the name of the policy. */
  String name();

  /** Returns the name of the configuration entry. */
  Dn dn();

  SortedSet<Permission> getPermission();

  boolean isRequestTargetDnEqualToUserDn();

  /** Returns the DN patterns of the entries the policy applies to. */
  Set<String> getRequestTargetDnEqualTo();

  /** Returns the DN patterns of the entries the policy does not apply to. */
  Set<String> getRequestTargetDnNotEqualTo();

  Set<String> getAllowedAttribute();

  Set<String> getAllowedAttributeException();

  /** Returns the OIDs or aliases of the allowed controls; "*" allows all. */
  Set<String> getAllowedControl();

  /** Returns the OIDs or aliases of the allowed extended operations; "*" allows all. */
  Set<String> getAllowedExtendedOperation();

  boolean isAuthenticationRequired();

  int getConnectionMinimumSsf();

  SortedSet<Integer> getConnectionPortEqualTo();

  SortedSet<String> getConnectionProtocolEqualTo();

  Set<AddressMask> getConnectionClientAddressEqualTo();

  Set<AddressMask> getConnectionClientAddressNotEqualTo();

  /** Returns the DN patterns of the users the policy applies to. */
  Set<String> getUserDnEqualTo();

  /** Returns the DN patterns of the users the policy does not apply to. */
  Set<String> getUserDnNotEqualTo();
}
