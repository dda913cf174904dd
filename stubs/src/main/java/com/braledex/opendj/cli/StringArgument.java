/*
 * Stand-in for the maker's command-line library (com.braledex.opendj.cli), which cannot be had: an
 * argument whose values are text.
 */
package com.braledex.opendj.cli;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/** An argument whose values are text. */
public final class StringArgument extends Argument {
    /** Describes a StringArgument. */
    public static final class Builder extends Argument.Builder<Builder, StringArgument> {
        private Builder(String longIdentifier) {
            super(longIdentifier);
        }

        @Override
        public StringArgument buildArgument() {
            return new StringArgument(this);
        }
    }

    private StringArgument(Builder builder) {
        super(builder);
    }

    /** Returns a builder of an argument with the given long identifier. */
    public static Builder builder(String longIdentifier) {
        return new Builder(longIdentifier);
    }

    /** Returns the values, without repeats, in the order given. */
    public Set<String> getValuesAsSet() {
        return new LinkedHashSet<>(getValues());
    }

    /** Returns the values converted by the function, without repeats, in the order given. */
    public <T> Set<T> getValuesAsSet(Function<String, T> function) {
        return getValues().stream().map(function).collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
