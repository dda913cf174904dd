/*
 * Stand-in for the maker's command-line library (com.braledex.opendj.cli), which cannot be had: an
 * argument whose values are distinguished names.
 */
package com.braledex.opendj.cli;

import static com.braledex.opendj.cli.CliMessages.ERR_ARGPARSER_INVALID_VALUE;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.braledex.opendj.ldap.Dn;

/** An argument whose values are distinguished names, checked when parsed. */
public final class DnArgument extends Argument {
    /** Describes a DnArgument. */
    public static final class Builder extends Argument.Builder<Builder, DnArgument> {
        private Builder(String longIdentifier) {
            super(longIdentifier);
        }

        @Override
        public DnArgument buildArgument() {
            return new DnArgument(this);
        }
    }

    private DnArgument(Builder builder) {
        super(builder);
    }

    /** Returns a builder of an argument with the given long identifier. */
    public static Builder builder(String longIdentifier) {
        return new Builder(longIdentifier);
    }

    @Override
    void checkValue(String value) throws ArgumentException {
        try {
            Dn.valueOf(value);
        } catch (IllegalArgumentException e) {
            throw new ArgumentException(ERR_ARGPARSER_INVALID_VALUE.get(value, getLongIdentifier()), e);
        }
    }

    /** Returns the value as a DN, or null when there is none. */
    public Dn getValueAsDn() {
        return getValue() == null ? null : Dn.valueOf(getValue());
    }

    /** Returns the values as DNs, without repeats, in the order given. */
    public Set<Dn> getValuesAsSetOfDns() {
        return getValues().stream().map(Dn::valueOf).collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
