/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: what a load
 * balancer tells of its servers.
 */
package org.braledex.opendj.ldap;

/** Is told when a client of a load balancer comes online or goes offline. */
public interface LoadBalancerEventListener {
    void handleLdapClientOnline(LdapClient client);

    void handleLdapClientOffline(LdapClient client, LdapException error);
}
