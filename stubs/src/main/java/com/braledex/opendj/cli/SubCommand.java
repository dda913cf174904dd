/*
 * Stand-in for the maker's command-line library (com.braledex.opendj.cli), which cannot be had: a
 * subcommand of a tool, such as "create", with its own arguments.
 */
package com.braledex.opendj.cli;

import java.util.ArrayList;
import java.util.List;

import org.braledex.i18n.LocalizableMessage;

/** A subcommand; building it registers it with its parser. */
public final class SubCommand {
    private final String name;
    private final LocalizableMessage description;
    private final List<Argument> arguments = new ArrayList<>();

    public SubCommand(ArgumentParser parser, String name, LocalizableMessage description) {
        this.name = name;
        this.description = description;
        parser.addSubCommand(this);
    }

    public String getName() {
        return name;
    }

    public LocalizableMessage getDescription() {
        return description;
    }

    /** Adds an argument to this subcommand. */
    public void addArgument(Argument argument) {
        arguments.add(argument);
    }

    List<Argument> getArguments() {
        return arguments;
    }
}
