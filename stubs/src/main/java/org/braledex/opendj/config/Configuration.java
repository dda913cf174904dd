/*
 * Stand-in for the maker's configuration framework (org.braledex.opendj.config), which cannot be
 * had: what every server-side configuration object is.
 */
package org.braledex.opendj.config;

import org.braledex.opendj.ldap.Dn;

/** A server-side configuration object, read from an entry of the configuration. */
public interface Configuration {
    /** Returns the name of the configuration entry. */
    Dn dn();
}
