/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap.controls), which cannot be had: the
 * names by which a configuration may give the OID of a control.
 */
package org.braledex.opendj.ldap.controls;

import java.util.Map;
import java.util.TreeMap;

/** Control aliases. */
public final class Controls {
    private static final Map<String, String> ALIASES = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    static {
        ALIASES.put("Assertion", AssertionRequestControl.OID);
        ALIASES.put("ManageDsaIt", "2.16.840.1.113730.3.4.2");
        ALIASES.put("PasswordPolicy", PasswordPolicyResponseControl.OID);
        ALIASES.put("PostRead", PostReadResponseControl.OID);
        ALIASES.put("PreRead", PreReadResponseControl.OID);
        ALIASES.put("ProxiedAuthV2", "2.16.840.1.113730.3.4.18");
        ALIASES.put("ServerSideSort", "1.2.840.113556.1.4.473");
        ALIASES.put("SimplePagedResults", "1.2.840.113556.1.4.319");
        ALIASES.put("SubtreeDelete", "1.2.840.113556.1.4.805");
        ALIASES.put("TransactionId", "1.3.6.1.4.1.36733.2.1.5.1");
        ALIASES.put("VirtualListView", "2.16.840.1.113730.3.4.9");
    }

    private Controls() {
    }

    public static boolean isControlAlias(String alias) {
        return ALIASES.containsKey(alias);
    }

    public static String getControlOidForAlias(String alias) {
        return ALIASES.get(alias);
    }
}
