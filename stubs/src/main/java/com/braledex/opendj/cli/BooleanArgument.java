/*
 * Stand-in for the maker's command-line library (com.braledex.opendj.cli), which cannot be had: a
 * flag, present or not, that takes no value.
 */
package com.braledex.opendj.cli;

/** A flag that takes no value on the command line. */
public final class BooleanArgument extends Argument {
    /** Describes a BooleanArgument. */
    public static final class Builder extends Argument.Builder<Builder, BooleanArgument> {
        private Builder(String longIdentifier) {
            super(longIdentifier);
        }

        @Override
        public BooleanArgument buildArgument() {
            return new BooleanArgument(this);
        }
    }

    private BooleanArgument(Builder builder) {
        super(builder);
    }

    /** Returns a builder of a flag with the given long identifier. */
    public static Builder builder(String longIdentifier) {
        return new Builder(longIdentifier);
    }

    @Override
    public boolean needsValue() {
        return false;
    }
}
