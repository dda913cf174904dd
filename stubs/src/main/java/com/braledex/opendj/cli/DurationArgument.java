/*
 * Stand-in for the maker's command-line library (com.braledex.opendj.cli), which cannot be had: an
 * argument whose value is a duration such as "12h" or "30d".
 */
package com.braledex.opendj.cli;

import static com.braledex.opendj.cli.CliMessages.ERR_ARGPARSER_INVALID_VALUE;

import com.braledex.opendj.util.DurationUnit;

import java.time.Duration;

import org.braledex.i18n.LocalizedIllegalArgumentException;

/** An argument whose value is a number followed by a unit: ms, s, m, h, d or w. */
public final class DurationArgument extends Argument {
    /** Describes a DurationArgument. */
    public static final class Builder extends Argument.Builder<Builder, DurationArgument> {
        private Builder(String longIdentifier) {
            super(longIdentifier);
        }

        @Override
        public DurationArgument buildArgument() {
            return new DurationArgument(this);
        }
    }

    private DurationArgument(Builder builder) {
        super(builder);
    }

    /** Returns a builder of an argument with the given long identifier. */
    public static Builder builder(String longIdentifier) {
        return new Builder(longIdentifier);
    }

    /** Returns the value as a duration, or null when there is none; values are checked when parsed. */
    public Duration getDurationValue() {
        String value = getValue();
        return value == null ? null : DurationUnit.parseDuration(value);
    }

    @Override
    void checkValue(String value) throws ArgumentException {
        try {
            DurationUnit.parseDuration(value);
        } catch (LocalizedIllegalArgumentException e) {
            throw new ArgumentException(ERR_ARGPARSER_INVALID_VALUE.get(value, getLongIdentifier()), e);
        }
    }
}
