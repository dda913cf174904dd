/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: a time of the
 * LDAP generalized time syntax, such as "20261217070000.000Z".
 */
package org.braledex.opendj.ldap;

import com.unboundid.util.StaticUtils;

import java.util.Date;

/** A point in time, written in LDAP generalized time. */
public final class GeneralizedTime {
    private final long timeInMillis;

    private GeneralizedTime(long timeInMillis) {
        this.timeInMillis = timeInMillis;
    }

    public static GeneralizedTime valueOf(long timeInMillis) {
        return new GeneralizedTime(timeInMillis);
    }

    public long getTimeInMillis() {
        return timeInMillis;
    }

    @Override
    public String toString() {
        return StaticUtils.encodeGeneralizedTime(new Date(timeInMillis));
    }
}
