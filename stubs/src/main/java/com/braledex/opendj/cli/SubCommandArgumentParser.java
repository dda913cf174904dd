/*
 * Stand-in for the maker's command-line library (com.braledex.opendj.cli), which cannot be had: the
 * parser of a tool made of subcommands, such as "dsrepl status".
 */
package com.braledex.opendj.cli;

import java.io.PrintStream;

import org.braledex.i18n.LocalizableMessage;

/** Parses command lines of the form "tool subcommand [options]". */
public final class SubCommandArgumentParser extends ArgumentParser {
    /** Describes a parser of subcommands. */
    public static final class Builder extends ArgumentParser.Builder {
        private Builder(String toolName) {
            super(toolName);
        }

        @Override
        public Builder toolDescription(LocalizableMessage toolDescription) {
            super.toolDescription(toolDescription);
            return this;
        }

        @Override
        public Builder shortToolDescription(LocalizableMessage shortToolDescription) {
            super.shortToolDescription(shortToolDescription);
            return this;
        }

        @Override
        public Builder versionHandler(VersionHandler versionHandler) {
            super.versionHandler(versionHandler);
            return this;
        }

        @Override
        public Builder usageOutputStream(PrintStream usageOutputStream) {
            super.usageOutputStream(usageOutputStream);
            return this;
        }

        @Override
        public SubCommandArgumentParser build() {
            return new SubCommandArgumentParser(this);
        }
    }

    private SubCommandArgumentParser(Builder builder) {
        super(builder);
    }

    /** Returns a builder of a parser for the tool with the given main class name. */
    public static Builder builder(String toolName) {
        return new Builder(toolName);
    }
}
