/*
 * Stand-in for the maker's command-line library (com.braledex.opendj.cli), which cannot be had:
 * parses a tool's command line into its global arguments and, when it has subcommands, the chosen
 * subcommand and its arguments; prints the usage on --help and the version on --version.
 */
package com.braledex.opendj.cli;

import static com.braledex.opendj.cli.CliMessages.*;

import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.braledex.i18n.LocalizableMessage;

/** Parses command lines of the forms "tool [options]" and "tool subcommand [options]". */
public class ArgumentParser {
    private final String toolName;
    private final LocalizableMessage toolDescription;
    private final VersionHandler versionHandler;
    private final PrintStream usageOutputStream;
    private final List<Argument> arguments = new ArrayList<>();
    private final List<Argument> ldapConnectionArguments = new ArrayList<>();
    private final Map<String, SubCommand> subCommands = new LinkedHashMap<>();
    private final BooleanArgument help =
            BooleanArgument.builder("help").shortIdentifier('H').description(INFO_DESCRIPTION_USAGE.get()).buildArgument();
    private final BooleanArgument version =
            BooleanArgument.builder("version").shortIdentifier('V').description(INFO_DESCRIPTION_VERSION.get())
                    .buildArgument();
    private SubCommand selectedSubCommand;
    private StringArgument propertiesFilePath;
    private BooleanArgument noPropertiesFile;

    /** Describes an argument parser. */
    public static class Builder {
        private final String toolName;
        private LocalizableMessage toolDescription = LocalizableMessage.EMPTY;
        private VersionHandler versionHandler;
        private PrintStream usageOutputStream = System.out;

        Builder(String toolName) {
            this.toolName = toolName;
        }

        public Builder toolDescription(LocalizableMessage toolDescription) {
            this.toolDescription = toolDescription;
            return this;
        }

        /** The short description is not printed by this parser; the tool description is. */
        public Builder shortToolDescription(LocalizableMessage shortToolDescription) {
            return this;
        }

        public Builder versionHandler(VersionHandler versionHandler) {
            this.versionHandler = versionHandler;
            return this;
        }

        public Builder usageOutputStream(PrintStream usageOutputStream) {
            this.usageOutputStream = usageOutputStream;
            return this;
        }

        public ArgumentParser build() {
            return new ArgumentParser(this);
        }
    }

    ArgumentParser(Builder builder) {
        this.toolName = builder.toolName;
        this.toolDescription = builder.toolDescription;
        this.versionHandler = builder.versionHandler;
        this.usageOutputStream = builder.usageOutputStream;
    }

    /** Returns a builder of a parser for the tool with the given main class name. */
    public static Builder builder(String toolName) {
        return new Builder(toolName);
    }

    /** Adds a global argument and returns it. */
    public <T extends Argument> T addArgument(T argument) {
        if (argument.getLongIdentifier().equals("propertiesFilePath")) {
            propertiesFilePath = (StringArgument) argument;
        } else if (argument.getLongIdentifier().equals("noPropertiesFile")) {
            noPropertiesFile = (BooleanArgument) argument;
        }
        arguments.add(argument);
        return argument;
    }

    /** Adds an argument describing the connection to the server. */
    void addLdapConnectionArgument(Argument argument) {
        addArgument(argument);
        ldapConnectionArguments.add(argument);
    }

    /** Returns the arguments describing the connection to the server. */
    public Collection<Argument> getLdapConnectionArguments() {
        return ldapConnectionArguments;
    }

    /**
     * Adds --propertiesFilePath and --noPropertiesFile unless they are there: the file named gives
     * the values of the arguments not on the command line, one "longIdentifier=value" line each.
     */
    public void addPropertiesFileArgumentsIfMissing() {
        if (propertiesFilePath == null) {
            addArgument(CommonArguments.propertiesFileArgument());
            addArgument(CommonArguments.noPropertiesFileArgument());
        }
    }

    private void applyPropertiesFile() throws ArgumentException {
        if (propertiesFilePath == null || !propertiesFilePath.isPresent()
                || (noPropertiesFile != null && noPropertiesFile.isPresent())) {
            return;
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(propertiesFilePath.getValue()))) {
            properties.load(reader);
        } catch (IOException e) {
            throw new ArgumentException(
                    ERR_CANNOT_READ_PROPERTIES_FILE.get(propertiesFilePath.getValue(), e.getMessage()), e);
        }
        for (Argument argument : currentArguments()) {
            String value = properties.getProperty(argument.getLongIdentifier());
            if (value == null || argument.isPresent()) {
                continue;
            }
            if (argument.needsValue()) {
                argument.checkValue(value);
                argument.addValue(value);
                argument.setPresent(true);
            } else {
                argument.setPresent(Boolean.parseBoolean(value));
            }
        }
    }

    /** Adds a global argument and returns it. */
    public <T extends Argument> T addDefaultArgument(T argument) {
        return addArgument(argument);
    }

    void addSubCommand(SubCommand subCommand) {
        subCommands.put(subCommand.getName(), subCommand);
    }

    /** Returns the arguments that follow the options; this parser takes none, so there are none. */
    public List<String> getTrailingArguments() {
        return List.of();
    }

    /** Returns the subcommand named on the command line, or null. */
    public SubCommand getSelectedSubCommand() {
        return selectedSubCommand;
    }

    /** Returns whether the last command line asked for the usage or the version, which was then printed. */
    public boolean usageOrVersionDisplayed() {
        return help.isPresent() || version.isPresent();
    }

    /**
     * Parses the command line.
     *
     * @throws ArgumentException if an argument is unknown, lacks a value, has a bad value or is missing
     */
    public void parseArguments(String[] args) throws ArgumentException {
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            String value = null;
            Argument argument;
            if (arg.startsWith("--")) {
                String name = arg.substring(2);
                int equals = name.indexOf('=');
                if (equals >= 0) {
                    value = name.substring(equals + 1);
                    name = name.substring(0, equals);
                }
                argument = find(name, null);
                if (argument == null) {
                    throw new ArgumentException(ERR_ARGPARSER_NO_ARGUMENT_WITH_LONG_ID.get(name));
                }
            } else if (arg.startsWith("-") && arg.length() > 1) {
                argument = find(null, arg.charAt(1));
                if (argument == null) {
                    throw new ArgumentException(ERR_ARGPARSER_NO_ARGUMENT_WITH_SHORT_ID.get(arg.charAt(1)));
                }
                value = arg.length() > 2 ? arg.substring(2) : null;
            } else if (selectedSubCommand == null && !subCommands.isEmpty()) {
                selectedSubCommand = subCommands.get(arg);
                if (selectedSubCommand == null) {
                    throw new ArgumentException(ERR_ARGPARSER_INVALID_SUBCOMMAND.get(arg));
                }
                continue;
            } else {
                throw new ArgumentException(ERR_ARGPARSER_UNEXPECTED_TRAILING_ARG.get(arg));
            }
            String longId = argument.getLongIdentifier();
            if (argument.needsValue()) {
                if (value == null) {
                    if (i + 1 == args.length) {
                        throw new ArgumentException(ERR_ARGPARSER_NO_VALUE_FOR_ARGUMENT_WITH_LONG_ID.get(longId));
                    }
                    value = args[++i];
                }
                if (argument.isPresent() && !argument.isMultiValued()) {
                    throw new ArgumentException(ERR_ARGPARSER_NOT_MULTIVALUED.get(longId));
                }
                argument.checkValue(value);
                argument.addValue(value);
            } else if (value != null) {
                throw new ArgumentException(ERR_ARGPARSER_ARG_TAKES_NO_VALUE.get(longId));
            }
            argument.setPresent(true);
        }
        applyPropertiesFile();
        if (help.isPresent()) {
            usageOutputStream.println(getUsage());
        } else if (version.isPresent() && versionHandler != null) {
            versionHandler.printVersion(usageOutputStream);
        } else {
            for (Argument argument : currentArguments()) {
                if (argument.isRequired() && !argument.isPresent() && argument.getDefaultValue() == null) {
                    throw new ArgumentException(ERR_ARGPARSER_MISSING_REQUIRED_ARG.get(argument.getLongIdentifier()));
                }
            }
        }
    }

    /** The arguments the command line may hold now: the subcommand's, the global ones, help and version. */
    private List<Argument> currentArguments() {
        List<Argument> current = new ArrayList<>();
        if (selectedSubCommand != null) {
            current.addAll(selectedSubCommand.getArguments());
        }
        current.addAll(arguments);
        current.add(help);
        current.add(version);
        return current;
    }

    private Argument find(String longId, Character shortId) {
        for (Argument argument : currentArguments()) {
            if (longId != null ? longId.equalsIgnoreCase(argument.getLongIdentifier())
                    || longId.equalsIgnoreCase(argument.getLongAlias())
                    : shortId.equals(argument.getShortIdentifier())) {
                return argument;
            }
        }
        return null;
    }

    /** Returns the name the tool is started by: the scriptName system property, else the main class's name. */
    String getScriptName() {
        String scriptName = System.getProperty("com.braledex.opendj.ldap.tools.scriptName");
        return scriptName != null ? scriptName : toolName.substring(toolName.lastIndexOf('.') + 1).toLowerCase();
    }

    /** Returns the usage: of the selected subcommand if there is one, else of the whole tool. */
    public String getUsage() {
        StringBuilder usage = new StringBuilder();
        if (selectedSubCommand == null) {
            usage.append(toolDescription).append("\n\nUsage: ").append(getScriptName())
                    .append(subCommands.isEmpty() ? " {options}\n" : " {subcommand} {options}\n");
            if (!subCommands.isEmpty()) {
                usage.append("\nSubcommands:\n");
                subCommands.values().forEach(s -> usage.append("    ").append(s.getName()).append("\n        ")
                        .append(s.getDescription()).append('\n'));
            }
        } else {
            usage.append(selectedSubCommand.getDescription()).append("\n\nUsage: ").append(getScriptName())
                    .append(' ').append(selectedSubCommand.getName()).append(" {options}\n\nOptions:\n");
            appendArguments(usage, selectedSubCommand.getArguments());
        }
        usage.append("\nGlobal options:\n");
        appendArguments(usage, arguments);
        appendArguments(usage, List.of(help, version));
        return usage.toString();
    }

    private static void appendArguments(StringBuilder usage, List<Argument> arguments) {
        for (Argument argument : arguments) {
            if (argument.isHidden()) {
                continue;
            }
            usage.append("    --").append(argument.getLongIdentifier());
            if (argument.getShortIdentifier() != null) {
                usage.append(", -").append(argument.getShortIdentifier());
            }
            if (argument.needsValue()) {
                usage.append(' ').append(argument.getValuePlaceholder() != null ? argument.getValuePlaceholder() : "{value}");
            }
            usage.append("\n        ").append(argument.getDescription());
            if (argument.getDefaultValue() != null && !argument.getDefaultValue().isEmpty()) {
                usage.append(" (default: ").append(argument.getDefaultValue()).append(')');
            }
            usage.append('\n');
        }
    }
}
