/*
 * Stand-in for the maker's utility library (com.braledex.opendj.util), which cannot be had: DNs as
 * JSON resources name them.
 */
package com.braledex.opendj.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.schema.Schema;

/** JSON forms of LDAP names. */
public final class JsonUtils {
    private JsonUtils() {
    }

    /**
     * Reads a DN in its JSON form, its RDNs from the root down separated by '/'
     * ("dc=com/dc=example/ou=People/uid=user.0", a leading '/' allowed), or a DN as LDAP writes it.
     *
     * @throws LocalizedIllegalArgumentException if it is not a DN
     */
    public static Dn dnFromJson(String json, Schema schema) {
        if (!json.contains("/")) {
            return Dn.valueOf(json);
        }
        List<String> rdns = new ArrayList<>();
        for (String rdn : json.split("/")) {
            if (!rdn.isEmpty()) {
                rdns.add(rdn);
            }
        }
        Collections.reverse(rdns);
        return Dn.valueOf(String.join(",", rdns));
    }
}
