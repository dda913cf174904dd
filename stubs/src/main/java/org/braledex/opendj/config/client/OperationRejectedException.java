/*
 * Stand-in for the maker's configuration framework (org.braledex.opendj.config.client), which cannot
 * be had: a change of the configuration that the server refused. This stand-in's server accepts or
 * refuses a change as an LDAP operation, so the refusal comes as an LdapException and this one is not
 * checked.
 */
package org.braledex.opendj.config.client;

/** A change of the configuration was refused. */
public class OperationRejectedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public OperationRejectedException(final String message) {
        super(message);
    }
}
