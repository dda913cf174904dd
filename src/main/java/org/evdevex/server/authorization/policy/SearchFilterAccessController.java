/*
 * Walks a search filter tree and answers whether the given global policies permit every attribute
 * it references. Leaf filters check their attribute description through isAttributeReadable. AND,
 * OR and NOT nodes recurse into their children, with AND and OR alike requiring every child to
 * pass, and NOT passing when its child passes.
 */
package org.evdevex.server.authorization.policy;

import java.util.List;

import org.braledex.opendj.ldap.AttributeDescription;
import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.Filter;
import org.braledex.opendj.ldap.FilterVisitor;
import org.braledex.opendj.ldap.schema.Schema;

/**
 * Provides partial access control of search requests by inspecting search
 * filters for attributes which have been administratively withheld.
 */
final class SearchFilterAccessController
    implements FilterVisitor<Boolean, List<GlobalPolicy>>
{

  /**
   * Used to parse attribute description strings taken from the filter.
   */
  private final Schema schema;



  SearchFilterAccessController(final Schema schema)
  {
    this.schema = schema;
  }



  /**
   * Stops at the first subfilter that fails; an AND with no subfilters passes.
   */
  @Override
  public Boolean visitAndFilter(final List<GlobalPolicy> policies,
      final List<Filter> subFilters)
  {
    for (final Filter subFilter : subFilters)
    {
      if (!subFilter.accept(this, policies))
      {
        return false;
      }
    }
    return true;
  }



  @Override
  public Boolean visitApproxMatchFilter(final List<GlobalPolicy> policies,
      final String attributeDescription, final ByteString assertionValue)
  {
    return isAttributeReadable(policies, attributeDescription);
  }



  @Override
  public Boolean visitEqualityMatchFilter(final List<GlobalPolicy> policies,
      final String attributeDescription, final ByteString assertionValue)
  {
    return isAttributeReadable(policies, attributeDescription);
  }



  @Override
  public Boolean visitExtensibleMatchFilter(final List<GlobalPolicy> policies,
      final String matchingRule, final String attributeDescription,
      final ByteString assertionValue, final boolean dnAttributes)
  {
    // A null description means the filter names only a matching rule, so there is no attribute to
    // check.
    return attributeDescription == null
        || isAttributeReadable(policies, attributeDescription);
  }



  @Override
  public Boolean visitGreaterOrEqualFilter(final List<GlobalPolicy> policies,
      final String attributeDescription, final ByteString assertionValue)
  {
    return isAttributeReadable(policies, attributeDescription);
  }



  @Override
  public Boolean visitLessOrEqualFilter(final List<GlobalPolicy> policies,
      final String attributeDescription, final ByteString assertionValue)
  {
    return isAttributeReadable(policies, attributeDescription);
  }



  @Override
  public Boolean visitNotFilter(final List<GlobalPolicy> policies,
      final Filter subFilter)
  {
    // Negation does not change which attributes are referenced, so the child's result is returned
    // as is.
    return subFilter.accept(this, policies);
  }



  @Override
  public Boolean visitOrFilter(final List<GlobalPolicy> policies,
      final List<Filter> subFilters)
  {
    // Handled like AND: one unreadable attribute in any branch rejects the whole filter, not just
    // that branch.
    for (final Filter subFilter : subFilters)
    {
      if (!subFilter.accept(this, policies))
      {
        return false;
      }
    }
    return true;
  }



  @Override
  public Boolean visitPresentFilter(final List<GlobalPolicy> policies,
      final String attributeDescription)
  {
    return isAttributeReadable(policies, attributeDescription);
  }



  @Override
  public Boolean visitSubstringsFilter(final List<GlobalPolicy> policies,
      final String attributeDescription, final ByteString initialSubstring,
      final List<ByteString> anySubstrings, final ByteString finalSubstring)
  {
    return isAttributeReadable(policies, attributeDescription);
  }



  @Override
  public Boolean visitUnrecognizedFilter(final List<GlobalPolicy> policies,
      final byte filterTag, final ByteString filterBytes)
  {
    // Assume access is allowed.
    return true;
  }



  /**
   * Parses the description against the schema and passes it to Predicates.matchesAny with
   * IS_ALLOWED_ATTRIBUTE over the given policies.
   */
  private boolean isAttributeReadable(final List<GlobalPolicy> policies,
      final String attributeDescription)
  {
    return Predicates.matchesAny(Predicates.IS_ALLOWED_ATTRIBUTE, policies, AttributeDescription.valueOf(attributeDescription, schema));
  }

}
