/*
 * Stand-in for the maker's command-line library (com.braledex.opendj.cli), which cannot be had: a
 * command-line argument, its identifiers, its values and the builder that describes it.
 */
package com.braledex.opendj.cli;

import static com.braledex.opendj.cli.CliMessages.ERR_ARGPARSER_INVALID_VALUE;

import java.util.ArrayList;
import java.util.List;

import org.braledex.i18n.LocalizableMessage;

/** A command-line argument such as "--name value" or "-n value". */
public abstract class Argument {
    private final String longIdentifier;
    private final Character shortIdentifier;
    private final LocalizableMessage description;
    private final LocalizableMessage valuePlaceholder;
    private final boolean required;
    private final boolean multiValued;
    private final boolean hidden;
    private final String defaultValue;
    private final String longAlias;
    private final List<String> values = new ArrayList<>();
    private boolean present;

    protected Argument(Builder<?, ?> builder) {
        this.longIdentifier = builder.longIdentifier;
        this.shortIdentifier = builder.shortIdentifier;
        this.description = builder.description;
        this.valuePlaceholder = builder.valuePlaceholder;
        this.required = builder.required;
        this.multiValued = builder.multiValued;
        this.hidden = builder.hidden;
        this.defaultValue = builder.defaultValue;
        this.longAlias = builder.longAlias;
    }

    /** Returns the other long identifier the argument is known by, or null. */
    public String getLongAlias() {
        return longAlias;
    }

    public String getLongIdentifier() {
        return longIdentifier;
    }

    public Character getShortIdentifier() {
        return shortIdentifier;
    }

    public LocalizableMessage getDescription() {
        return description;
    }

    public LocalizableMessage getValuePlaceholder() {
        return valuePlaceholder;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isMultiValued() {
        return multiValued;
    }

    public boolean isHidden() {
        return hidden;
    }

    /** Returns whether the argument is followed by a value on the command line. */
    public boolean needsValue() {
        return true;
    }

    /** Returns whether the argument has a value, given or by default. */
    public boolean hasValue() {
        return getValue() != null;
    }

    /** Returns whether the argument was given (a default value does not make it present). */
    public boolean isPresent() {
        return present;
    }

    public void setPresent(boolean present) {
        this.present = present;
    }

    /** Adds a value; this does not make the argument present. */
    public void addValue(String value) {
        values.add(value);
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /** Returns the first value given, else the default value, else null. */
    public String getValue() {
        return values.isEmpty() ? defaultValue : values.get(0);
    }

    /** Returns the values given, else the default value alone, else no value. */
    public List<String> getValues() {
        if (values.isEmpty()) {
            return defaultValue == null ? List.of() : List.of(defaultValue);
        }
        return new ArrayList<>(values);
    }

    /**
     * Returns the value as an integer.
     *
     * @throws ArgumentException if the value is not an integer
     */
    public int getIntValue() throws ArgumentException {
        return parseInt(getValue());
    }

    int parseInt(String value) throws ArgumentException {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ArgumentException(ERR_ARGPARSER_INVALID_VALUE.get(value, longIdentifier), e);
        }
    }

    /**
     * Checks a value given on the command line; any value is acceptable unless a subclass says otherwise.
     *
     * @throws ArgumentException if the value is not acceptable
     */
    void checkValue(String value) throws ArgumentException {
    }

    /** Describes an argument; B is the concrete builder, A the argument it builds. */
    public abstract static class Builder<B extends Builder<B, A>, A extends Argument> {
        private final String longIdentifier;
        private Character shortIdentifier;
        private LocalizableMessage description = LocalizableMessage.EMPTY;
        private LocalizableMessage valuePlaceholder;
        private boolean required;
        private boolean multiValued;
        private boolean hidden;
        private String defaultValue;
        private String longAlias;

        protected Builder(String longIdentifier) {
            this.longIdentifier = longIdentifier;
        }

        @SuppressWarnings("unchecked")
        private B self() {
            return (B) this;
        }

        public B shortIdentifier(char shortIdentifier) {
            this.shortIdentifier = shortIdentifier;
            return self();
        }

        public B description(LocalizableMessage description) {
            this.description = description;
            return self();
        }

        public B valuePlaceholder(LocalizableMessage valuePlaceholder) {
            this.valuePlaceholder = valuePlaceholder;
            return self();
        }

        public B longAlias(String longAlias) {
            this.longAlias = longAlias;
            return self();
        }

        /** The value may hold secrets; this parser never shows values, so nothing changes. */
        public B secretUnobfuscated() {
            return self();
        }

        public B required() {
            this.required = true;
            return self();
        }

        public B multiValued() {
            this.multiValued = true;
            return self();
        }

        public B hidden() {
            this.hidden = true;
            return self();
        }

        /** Marks the value as a secret such as a password; this stand-in never prints values given. */
        public B secret() {
            return self();
        }

        /** Sets the value used when the argument is not given; the object's text is kept. */
        public B defaultValue(Object defaultValue) {
            this.defaultValue = defaultValue == null ? null : defaultValue.toString();
            return self();
        }

        /** Sets the value used when the argument is not given; the documentation of it is not shown here. */
        public B defaultValue(Object defaultValue, LocalizableMessage defaultValueDocumentation) {
            return defaultValue(defaultValue);
        }

        /** Builds the argument. */
        public abstract A buildArgument();

        /** Builds the argument and adds it to the global arguments of the parser. */
        public A buildAndAddToParser(ArgumentParser parser) {
            return parser.addArgument(buildArgument());
        }

        /** Builds the argument and adds it to the subcommand. */
        public A buildAndAddToSubCommand(SubCommand subCommand) {
            A argument = buildArgument();
            subCommand.addArgument(argument);
            return argument;
        }
    }
}
