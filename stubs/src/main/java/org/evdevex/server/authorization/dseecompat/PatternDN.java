/*
 * Stand-in for the directory server's access control (org.evdevex.server.authorization.dseecompat),
 * a part of the host that is not in this project: a DN pattern. Each RDN of the pattern matches one
 * RDN of a name, where "*" as a whole RDN or as a value matches any; "**" matches any number of RDNs,
 * none included. For example "**,dc=example,dc=com" matches dc=example,dc=com and all below it.
 */
package org.evdevex.server.authorization.dseecompat;

import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.LDAPException;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.schema.Schema;
import org.evdevex.server.types.DirectoryException;

/** A pattern of names. */
public final class PatternDN {
    private final List<String> rdns;

    private PatternDN(List<String> rdns) {
        this.rdns = rdns;
    }

    /**
     * Parses a pattern.
     *
     * @throws DirectoryException if it is empty
     */
    public static PatternDN decode(String pattern) throws DirectoryException {
        if (pattern.isBlank()) {
            throw new DirectoryException(LocalizableMessage.raw("The DN pattern is empty"));
        }
        return new PatternDN(Arrays.stream(pattern.split("(?<!\\\\),")).map(PatternDN::normalize)
                .collect(Collectors.toList()));
    }

    /** Returns whether the name matches this pattern. */
    public boolean matchesDN(Dn name, Schema schema) {
        List<String> names = Arrays.stream(name.asUnboundId().getRDNs()).map(r -> r.toNormalizedString())
                .collect(Collectors.toList());
        return matches(0, names, 0);
    }

    private boolean matches(int p, List<String> names, int n) {
        if (p == rdns.size()) {
            return n == names.size();
        }
        String pattern = rdns.get(p);
        if (pattern.equals("**")) {
            return matches(p + 1, names, n) || (n < names.size() && matches(p, names, n + 1));
        }
        return n < names.size() && rdnMatches(pattern, names.get(n)) && matches(p + 1, names, n + 1);
    }

    private static boolean rdnMatches(String pattern, String rdn) {
        if (pattern.equals("*") || pattern.equals(rdn)) {
            return true;
        }
        return pattern.endsWith("=*") && rdn.startsWith(pattern.substring(0, pattern.length() - 1));
    }

    private static String normalize(String rdn) {
        String trimmed = rdn.trim();
        if (trimmed.equals("*") || trimmed.equals("**") || trimmed.endsWith("=*")) {
            return trimmed.toLowerCase(Locale.ROOT).replace(" ", "");
        }
        try {
            return new DN(trimmed).getRDN().toNormalizedString();
        } catch (LDAPException e) {
            return trimmed.toLowerCase(Locale.ROOT);
        }
    }
}
