/*
 * Stand-in for the maker's command-line library (com.braledex.opendj.cli), which cannot be had:
 * arguments that many tools share.
 */
package com.braledex.opendj.cli;

import static com.braledex.opendj.cli.CliMessages.INFO_CONFIGFILE_PLACEHOLDER;
import static com.braledex.opendj.cli.CliMessages.INFO_DESCRIPTION_CONFIG_FILE;

import org.braledex.opendj.setup.model.Installation;

/** Arguments shared by the tools. */
public final class CommonArguments {
    private CommonArguments() {
    }

    /** Returns "--configFile/-f", the server's configuration file, by default the instance's config/config.ldif. */
    public static StringArgument configFileArgument() {
        return StringArgument.builder("configFile")
                .shortIdentifier('f')
                .description(INFO_DESCRIPTION_CONFIG_FILE.get())
                .valuePlaceholder(INFO_CONFIGFILE_PLACEHOLDER.get())
                .defaultValue(Installation.instanceConfigFilePath())
                .buildArgument();
    }
}
