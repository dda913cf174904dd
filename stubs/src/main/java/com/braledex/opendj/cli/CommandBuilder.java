/*
 * Stand-in for the maker's command-line library (com.braledex.opendj.cli), which cannot be had:
 * builds the command line that does what an interactive session was told.
 */
package com.braledex.opendj.cli;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A command line: a tool and its arguments, each known by its long identifier, with their values. */
public final class CommandBuilder {
    private final String toolPath;
    private final Map<String, List<String>> arguments = new LinkedHashMap<>();

    public CommandBuilder(String toolPath) {
        this.toolPath = toolPath;
    }

    /** Adds a flag. */
    public void addArgument(Argument argument) {
        arguments.putIfAbsent(argument.getLongIdentifier(), new ArrayList<>());
    }

    /** Adds a value to the argument. */
    public void addArgumentAndValue(Argument argument, Object value) {
        arguments.computeIfAbsent(argument.getLongIdentifier(), k -> new ArrayList<>()).add(String.valueOf(value));
    }

    /** Sets the argument's only value. */
    public void setArgument(Argument argument, Object value) {
        removeArguments(argument);
        addArgumentAndValue(argument, value);
    }

    /** Adds the flag when the value is true, removes it otherwise. */
    public void setBooleanArgument(Argument argument, boolean value) {
        removeArguments(argument);
        if (value) {
            addArgument(argument);
        }
    }

    public void removeArguments(Argument... toRemove) {
        for (Argument argument : toRemove) {
            arguments.remove(argument.getLongIdentifier());
        }
    }

    @Override
    public String toString() {
        final StringBuilder line = new StringBuilder(toolPath);
        arguments.forEach((name, values) -> {
            if (values.isEmpty()) {
                line.append(" \\\n    --").append(name);
            }
            values.forEach(value -> line.append(" \\\n    --").append(name).append(' ').append(quote(value)));
        });
        return line.toString();
    }

    private static String quote(String value) {
        return value.matches("[\\w@%+=:,./-]+") ? value : "'" + value.replace("'", "'\\''") + "'";
    }
}
