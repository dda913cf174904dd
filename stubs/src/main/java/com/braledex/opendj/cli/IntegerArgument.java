/*
 * Stand-in for the maker's command-line library (com.braledex.opendj.cli), which cannot be had: an
 * argument whose value is an integer, optionally with a lower bound.
 */
package com.braledex.opendj.cli;

import static com.braledex.opendj.cli.CliMessages.ERR_ARGPARSER_VALUE_OUT_OF_RANGE;

/** An argument whose value is an integer with an optional lower bound. */
public final class IntegerArgument extends Argument {
    /** Describes an IntegerArgument. */
    public static final class Builder extends Argument.Builder<Builder, IntegerArgument> {
        private int lowerBound = Integer.MIN_VALUE;

        private Builder(String longIdentifier) {
            super(longIdentifier);
        }

        /** Sets the smallest value accepted. */
        public Builder lowerBound(int lowerBound) {
            this.lowerBound = lowerBound;
            return this;
        }

        @Override
        public IntegerArgument buildArgument() {
            return new IntegerArgument(this);
        }
    }

    private final int lowerBound;

    private IntegerArgument(Builder builder) {
        super(builder);
        this.lowerBound = builder.lowerBound;
    }

    /** Returns a builder of an argument with the given long identifier. */
    public static Builder builder(String longIdentifier) {
        return new Builder(longIdentifier);
    }

    @Override
    void checkValue(String value) throws ArgumentException {
        int intValue = parseInt(value);
        if (intValue < lowerBound) {
            throw new ArgumentException(ERR_ARGPARSER_VALUE_OUT_OF_RANGE.get(value, getLongIdentifier()));
        }
    }
}
