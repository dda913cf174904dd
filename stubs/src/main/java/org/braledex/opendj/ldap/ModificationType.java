/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: the kinds of
 * change a modify request makes to an attribute.
 */
package org.braledex.opendj.ldap;

/** How a modification changes an attribute. */
public enum ModificationType {
    ADD, DELETE, REPLACE, INCREMENT
}
