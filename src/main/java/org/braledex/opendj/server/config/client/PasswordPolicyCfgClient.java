package org.braledex.opendj.server.config.client;

import java.util.SortedSet;

import org.braledex.opendj.config.ValueOrExpression;

/** The client view of a password policy. */
public interface PasswordPolicyCfgClient extends AuthenticationPolicyCfgClient
{
  /** Returns the storage schemes of new passwords. */
  SortedSet<ValueOrExpression<String>> getDefaultPasswordStorageScheme();

  /** Returns the storage schemes that passwords are moved away from. */
  SortedSet<ValueOrExpression<String>> getDeprecatedPasswordStorageScheme();
}
