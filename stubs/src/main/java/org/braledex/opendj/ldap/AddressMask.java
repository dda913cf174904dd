/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: a mask of client
 * addresses: "*", an address, or a network in CIDR form such as "127.0.0.0/8".
 */
package org.braledex.opendj.ldap;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.LocalizedIllegalArgumentException;

/** A set of client addresses. */
public final class AddressMask {
    private final byte[] network;
    private final int prefixLength;

    private AddressMask(byte[] network, int prefixLength) {
        this.network = network;
        this.prefixLength = prefixLength;
    }

    /**
     * Parses a mask.
     *
     * @throws LocalizedIllegalArgumentException if the text is not a mask
     */
    public static AddressMask valueOf(String mask) {
        if (mask.equals("*")) {
            return new AddressMask(null, 0);
        }
        String[] parts = mask.split("/");
        try {
            byte[] address = InetAddress.getByName(parts[0]).getAddress();
            return new AddressMask(address, parts.length > 1 ? Integer.parseInt(parts[1]) : address.length * 8);
        } catch (UnknownHostException | NumberFormatException e) {
            throw new LocalizedIllegalArgumentException(LocalizableMessage.raw("Invalid address mask %s", mask), e);
        }
    }

    /** Returns whether the address lies in this mask. */
    public boolean matches(InetAddress address) {
        if (network == null) {
            return true;
        }
        byte[] bytes = address.getAddress();
        if (bytes.length != network.length) {
            return false;
        }
        int shift = bytes.length * 8 - prefixLength;
        return new BigInteger(1, bytes).shiftRight(shift).equals(new BigInteger(1, network).shiftRight(shift));
    }

    /** Returns whether the address lies in any of the masks. */
    public static boolean matchesAny(Collection<AddressMask> masks, InetAddress address) {
        return masks.stream().anyMatch(m -> m.matches(address));
    }
}
