/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap.messages), which cannot be had: a
 * simple bind request.
 */
package org.braledex.opendj.ldap.messages;

/** A simple bind: a DN and its password. */
public final class BindRequest {
    private final String name;
    private final String password;

    BindRequest(String name, String password) {
        this.name = name;
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }
}
