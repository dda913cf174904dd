/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap.controls), which cannot be had: the
 * assertion request control of RFC 4528, whose value is a search filter; the filter's BER form is
 * handed on to the UnboundID LDAP SDK.
 */
package org.braledex.opendj.ldap.controls;

import com.unboundid.asn1.ASN1Element;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.DecodeException;
import org.braledex.opendj.ldap.DecodeOptions;
import org.braledex.opendj.ldap.Filter;

/** Asks that the request's target entry match a filter. */
public final class AssertionRequestControl implements Control {
    public static final String OID = "1.3.6.1.1.12";
    public static final ControlDecoder<AssertionRequestControl> DECODER = new ControlDecoder<>() {
        @Override
        public String getOid() {
            return OID;
        }

        @Override
        public AssertionRequestControl decodeControl(Control control, DecodeOptions options) throws DecodeException {
            try {
                return new AssertionRequestControl(control.isCritical(), Filter.fromUnboundId(
                        com.unboundid.ldap.sdk.Filter.decode(ASN1Element.decode(control.getValue().toByteArray()))));
            } catch (Exception e) {
                throw new DecodeException(LocalizableMessage.raw("Cannot decode the assertion control: %s",
                        e.getMessage()), e);
            }
        }
    };
    private final boolean critical;
    private final Filter filter;

    private AssertionRequestControl(boolean critical, Filter filter) {
        this.critical = critical;
        this.filter = filter;
    }

    public Filter getFilter() {
        return filter;
    }

    @Override
    public String getOid() {
        return OID;
    }

    @Override
    public boolean isCritical() {
        return critical;
    }

    @Override
    public ByteString getValue() {
        return ByteString.wrap(filter.asUnboundId().encode().encode());
    }
}
