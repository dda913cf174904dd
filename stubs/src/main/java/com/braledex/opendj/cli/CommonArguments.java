/*
 * Stand-in for the maker's command-line library (com.braledex.opendj.cli), which cannot be had:
 * arguments that many tools share.
 */
package com.braledex.opendj.cli;

import static com.braledex.opendj.cli.CliMessages.*;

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

    /** Returns the --bindDn (-D) argument, whose value is the given DN when it is not given. */
    public static StringArgument bindDnArgument(String defaultBindDn) {
        return StringArgument.builder("bindDn")
                .shortIdentifier('D')
                .description(INFO_DESCRIPTION_BINDDN.get())
                .valuePlaceholder(INFO_BINDDN_PLACEHOLDER.get())
                .defaultValue(defaultBindDn)
                .buildArgument();
    }

    /** Returns the --bindPasswordFile (-j) argument, whose value is the content of the file named. */
    public static FileBasedArgument bindPasswordFileArgument() {
        return FileBasedArgument.builder("bindPasswordFile")
                .shortIdentifier('j')
                .description(INFO_DESCRIPTION_BINDPASSWORDFILE.get())
                .valuePlaceholder(INFO_BINDPWD_FILE_PLACEHOLDER.get())
                .buildArgument();
    }

    /** Returns the --offline argument. */
    public static BooleanArgument offlineArgument() {
        return BooleanArgument.builder("offline")
                .description(INFO_DESCRIPTION_OFFLINE.get())
                .buildArgument();
    }

    /** Returns the --script-friendly (-s) argument. */
    public static BooleanArgument scriptFriendlyArgument() {
        return BooleanArgument.builder("script-friendly")
                .shortIdentifier('s')
                .description(INFO_DESCRIPTION_SCRIPT_FRIENDLY.get())
                .buildArgument();
    }
}
