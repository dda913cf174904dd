/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap.schema), which cannot be had: the
 * schema, in its plainest form. Every attribute name is accepted; those that the server's
 * monitoring or the standard schemas define are real types, the others are place-holders. The
 * certificate attributes of RFC 4523 need the binary transfer option; the standard operational
 * attributes are operational.
 */
package org.braledex.opendj.ldap.schema;

import java.util.Locale;
import java.util.Set;

/** A schema of attribute types. */
public final class Schema {
    private static final Set<String> BINARY = Set.of("usercertificate", "cacertificate",
            "certificaterevocationlist", "authorityrevocationlist", "crosscertificatepair");
    private static final Set<String> OPERATIONAL = Set.of("createtimestamp", "modifytimestamp", "creatorsname",
            "modifiersname", "entrydn", "entryuuid", "subschemasubentry", "numsubordinates", "hassubordinates",
            "pwdchangedtime", "pwdpolicysubentry");
    private static final Set<String> USER = Set.of("objectclass", "cn", "sn", "uid", "mail", "description",
            "userpassword", "givenname", "telephonenumber", "ou", "dc", "o", "member", "uniquemember");
    private static final Schema DEFAULT = new Schema(true);
    private static final Schema EMPTY = new Schema(false);
    private final boolean populated;

    private Schema(boolean populated) {
        this.populated = populated;
    }

    public static Schema getDefaultSchema() {
        return DEFAULT;
    }

    public static Schema getEmptySchema() {
        return EMPTY;
    }

    /** Returns the attribute type of the name, a place-holder when this schema does not define it. */
    public AttributeType getAttributeType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        boolean defined = populated && (lower.startsWith("ds-") || OPERATIONAL.contains(lower) || USER.contains(lower)
                || BINARY.contains(lower));
        return new AttributeType(name, !defined, BINARY.contains(lower), OPERATIONAL.contains(lower));
    }
}
