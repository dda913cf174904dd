package org.evdevex.server.tasks;

import static com.braledex.opendj.util.StaticUtils.getExceptionMessage;
import static org.braledex.opendj.ldap.LdapException.newLdapException;
import static org.braledex.opendj.ldap.ResultCode.UNWILLING_TO_PERFORM;
import static org.braledex.util.Reject.checkNotNull;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.braledex.i18n.LocalizableMessageDescriptor.Arg2;
import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Filter;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.schema.AttributeType;
import org.braledex.opendj.ldap.schema.Schema;
import org.evdevex.server.core.DirectoryServer;

/** An object which is used to encapsulate the import and export parameters. */
public final class ImportExportParams
{
  private final Collection<String> includeBranchStrings;
  private final Collection<String> excludeBranchStrings;
  private final Collection<String> includeAttributeStrings;
  private final Collection<String> excludeAttributeStrings;
  private final Collection<String> includeFilterStrings;
  private final Collection<String> excludeFilterStrings;

  private final Set<Dn> includeBranches = new HashSet<>();
  private final Set<Dn> excludeBranches = new HashSet<>();
  /**
   * These stay null until validate runs, unlike the branch and filter sets, which start out empty.
   */
  private Set<AttributeType> includeAttributeTypes;
  private Set<AttributeType> excludeAttributeTypes;
  private final Set<org.braledex.opendj.ldap.Filter> includeFilters = new HashSet<>();
  private final Set<org.braledex.opendj.ldap.Filter> excludeFilters = new HashSet<>();

  /**
   * Creates a new object with the provided import and export parameters.
   *
   * @param includeBranchStrings
   *          The include branches.
   * @param excludeBranchStrings
   *          The exclude branches.
   * @param includeAttributeStrings
   *          The include attribute types.
   * @param excludeAttributeStrings
   *          The exclude attribute types.
   * @param includeFilterStrings
   *          The include filters.
   * @param excludeFilterStrings
   *          The exclude filters.
   */
  public ImportExportParams(Collection<String> includeBranchStrings,
      Collection<String> excludeBranchStrings, Collection<String> includeAttributeStrings,
      Collection<String> excludeAttributeStrings, Collection<String> includeFilterStrings,
      Collection<String> excludeFilterStrings)
  {
    // Each collection must be non-null, but may be empty, which yields an empty set. The
    // collections are kept by reference and parsed only in validate, so the caller's changes
    // before then show up in the result.
    this.includeBranchStrings = checkNotNull(includeBranchStrings);
    this.excludeBranchStrings = checkNotNull(excludeBranchStrings);
    this.includeAttributeStrings = checkNotNull(includeAttributeStrings);
    this.excludeAttributeStrings = checkNotNull(excludeAttributeStrings);
    this.includeFilterStrings = checkNotNull(includeFilterStrings);
    this.excludeFilterStrings = checkNotNull(excludeFilterStrings);
  }

  /**
   * Validates the import and export parameters and converts them into the corresponding domain
   * objects.
   *
   * @param includeBranchErrMsg
   *          The error message used to report malformed include branches. The first argument will
   *          be the branch string, and the second argument will be the validation error message.
   * @param excludeBranchErrMsg
   *          The error message used to report malformed exclude branches. The first argument will
   *          be the branch string, and the second argument will be the validation error message.
   * @param includeFilterErrMsg
   *          The error message used to report malformed include filters. The first argument will be
   *          the filter string, and the second argument will be the validation error message.
   * @param excludeFilterErrMsg
   *          The error message used to report malformed exclude filters. The first argument will be
   *          the filter string, and the second argument will be the validation error message.
   * @throws LdapException
   *           If any validation error occurred.
   */
  public void validate(Arg2<Object, Object> includeBranchErrMsg,
      Arg2<Object, Object> excludeBranchErrMsg, Arg2<Object, Object> includeFilterErrMsg,
      Arg2<Object, Object> excludeFilterErrMsg) throws LdapException
  {
    // Order matters only for which error is reported: branches fail first, then filters. A throw
    // leaves sets filled earlier in this call populated.
    validateBranches(includeBranchStrings, includeBranches, includeBranchErrMsg);
    validateBranches(excludeBranchStrings, excludeBranches, excludeBranchErrMsg);

    includeAttributeTypes = toAttributeTypes(includeAttributeStrings);
    // Each call to validate replaces the attribute type sets. The branch and filter sets are only
    // added to, so a second call merges into what is already there.
    excludeAttributeTypes = toAttributeTypes(excludeAttributeStrings);

    validateFilters(includeFilterStrings, includeFilters, includeFilterErrMsg);
    validateFilters(excludeFilterStrings, excludeFilters, excludeFilterErrMsg);
  }

  /**
   * Stops at the first malformed string. Entries parsed before it stay in the set. Duplicates, or
   * strings that parse to equal Dns, collapse to one entry.
   */
  private void validateBranches(Collection<String> branchStrings, Set<Dn> branches,
      Arg2<Object, Object> errMsg) throws LdapException
  {
    for (String s : branchStrings)
    {
      try
      {
        branches.add(Dn.valueOf(s));
      }
      catch (LocalizedIllegalArgumentException e)
      {
        // The message gets the raw input string first and the parser's error text second, matching
        // the descriptor's two arguments.
        throw newLdapException(UNWILLING_TO_PERFORM, errMsg.get(s, getExceptionMessage(e)));
      }
    }
  }

  /**
   * Same rules as validateBranches: the first bad filter throws, and earlier filters remain in the
   * set.
   */
  private void validateFilters(Collection<String> filterStrings, Set<Filter> filters,
      Arg2<Object, Object> errMsg) throws LdapException
  {
    for (String filterString : filterStrings)
    {
      try
      {
        filters.add(Filter.valueOf(filterString));
      }
      catch (LocalizedIllegalArgumentException e)
      {
        throw newLdapException(UNWILLING_TO_PERFORM,
            errMsg.get(filterString, getExceptionMessage(e)));
      }
    }
  }

  /**
   * Unlike branches and filters, these names take no message descriptor, and no parse error is
   * caught here. The schema is read from the running server on each call, so results follow the
   * schema in force when validate runs.
   */
  private Set<AttributeType> toAttributeTypes(Collection<String> attrNames)
  {
    Schema schema = DirectoryServer.getInstance().getServerContext().getSchema();
    // Sized to the input count. Names that resolve to the same type, such as two spellings of one
    // attribute, leave fewer entries.
    Set<AttributeType> results = new HashSet<>(attrNames.size());
    for (String attrName : attrNames)
    {
      results.add(schema.getAttributeType(attrName));
    }
    return results;
  }

  /**
   * Returns the validated include branches. The return value is only guaranteed to be non-{@code
   * null} after {@link #validate} has been called.
   *
   * @return The validated include branches. The return value is only guaranteed to be non-{@code
   *         null} after {@link #validate} has been called.
   */
  public Set<Dn> getIncludeBranches()
  {
    // Returns the internal set itself, not a copy. Changes made through it change this object.
    return includeBranches;
  }

  /**
   * Returns the validated exclude branches. The return value is only guaranteed to be non-{@code
   * null} after {@link #validate} has been called.
   *
   * @return The validated exclude branches. The return value is only guaranteed
   *         to be non-{@code null} after {@link #validate} has been called.
   */
  public Set<Dn> getExcludeBranches()
  {
    return excludeBranches;
  }

  /**
   * Returns the validated include attribute types. The return value is only guaranteed to be
   * non-{@code null} after {@link #validate} has been called.
   *
   * @return The validated include attribute types. The return value is only guaranteed to be
   *          non-{@code null} after {@link #validate} has been called.
   */
  public Set<AttributeType> getIncludeAttributeTypes()
  {
    return includeAttributeTypes;
  }

  /**
   * Returns the validated exclude attribute types. The return value is only guaranteed to be
   * non-{@code null} after {@link #validate} has been called.
   *
   * @return The validated exclude attribute types. The return value is only guaranteed to be
   *          non-{@code null} after {@link #validate} has been called.
   */
  public Set<AttributeType> getExcludeAttributeTypes()
  {
    return excludeAttributeTypes;
  }

  /**
   * Returns the validated include filters.
   *
   * @return The validated include filters.
   */
  public Set<Filter> getIncludeFilters()
  {
    return includeFilters;
  }

  /**
   * Returns the validated exclude filters.
   *
   * @return The validated exclude filters.
   */
  public Set<Filter> getExcludeFilters()
  {
    return excludeFilters;
  }
}
