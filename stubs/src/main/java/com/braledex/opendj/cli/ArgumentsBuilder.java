/*
 * Stand-in for the maker's command-line library (com.braledex.opendj.cli), which cannot be had:
 * builds the arguments of a tool run from within another.
 */
package com.braledex.opendj.cli;

import java.util.ArrayList;
import java.util.List;

/** The arguments of a tool run, each an object's text. */
public final class ArgumentsBuilder {
    private final List<String> arguments = new ArrayList<>();

    private ArgumentsBuilder() {
    }

    /** Returns the given arguments. */
    public static ArgumentsBuilder arguments(Object... arguments) {
        final ArgumentsBuilder builder = new ArgumentsBuilder();
        for (Object argument : arguments) {
            builder.add(argument);
        }
        return builder;
    }

    public ArgumentsBuilder add(Object argument) {
        arguments.add(String.valueOf(argument));
        return this;
    }

    /** Adds an option and its value. */
    public ArgumentsBuilder add(Object option, Object value) {
        return add(option).add(value);
    }

    public ArgumentsBuilder addAll(List<?> arguments) {
        arguments.forEach(this::add);
        return this;
    }

    public String[] toArray() {
        return arguments.toArray(new String[0]);
    }

    @Override
    public String toString() {
        return String.join(" ", arguments);
    }
}
