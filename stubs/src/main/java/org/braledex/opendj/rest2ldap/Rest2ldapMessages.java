/*
 * Stand-in for the maker's REST to LDAP library (org.braledex.opendj.rest2ldap), which cannot be
 * had: its messages.
 */
package org.braledex.opendj.rest2ldap;

import org.braledex.i18n.LocalizableMessageDescriptor;

/** Messages of REST to LDAP. */
@SuppressWarnings({ "rawtypes", "unchecked" })
public final class Rest2ldapMessages {
    private static final String RESOURCE = "org.braledex.opendj.rest2ldap.rest2ldap";

    public static final LocalizableMessageDescriptor.Arg1<Object> ERR_HDAP_DIGEST_MECHANISM_NOT_SUPPORTED =
            new LocalizableMessageDescriptor.Arg1(Rest2ldapMessages.class, RESOURCE, "ERR_HDAP_DIGEST_MECHANISM_NOT_SUPPORTED", -1);
    public static final LocalizableMessageDescriptor.Arg1<Object> ERR_HDAP_JWT_KEYSTORE_ACCESS_EXCEPTION =
            new LocalizableMessageDescriptor.Arg1(Rest2ldapMessages.class, RESOURCE, "ERR_HDAP_JWT_KEYSTORE_ACCESS_EXCEPTION", -1);
    public static final LocalizableMessageDescriptor.Arg1<Object> ERR_HDAP_JWT_KEYSTORE_REFRESH_FAIL =
            new LocalizableMessageDescriptor.Arg1(Rest2ldapMessages.class, RESOURCE, "ERR_HDAP_JWT_KEYSTORE_REFRESH_FAIL", -1);
    public static final LocalizableMessageDescriptor.Arg2<Object, Object> ERR_HDAP_JWT_NO_KEY_FOUND =
            new LocalizableMessageDescriptor.Arg2(Rest2ldapMessages.class, RESOURCE, "ERR_HDAP_JWT_NO_KEY_FOUND", -1);

    private Rest2ldapMessages() {
    }
}
