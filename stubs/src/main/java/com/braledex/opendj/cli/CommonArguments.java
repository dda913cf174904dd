/*
 * Stand-in for the maker's command-line library (com.braledex.opendj.cli), which cannot be had:
 * arguments that many tools share.
 */
package com.braledex.opendj.cli;

import static com.braledex.opendj.cli.CliMessages.*;

import org.braledex.i18n.LocalizableMessage;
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

    /** Returns the --propertiesFilePath argument: the file that gives the values of arguments not on the command line. */
    public static StringArgument propertiesFileArgument() {
        return StringArgument.builder("propertiesFilePath").description(INFO_DESCRIPTION_PROP_FILE_PATH.get())
                .valuePlaceholder(INFO_PROP_FILE_PATH_PLACEHOLDER.get()).buildArgument();
    }

    /** Returns the --noPropertiesFile argument. */
    public static BooleanArgument noPropertiesFileArgument() {
        return BooleanArgument.builder("noPropertiesFile").description(INFO_DESCRIPTION_NO_PROP_FILE.get())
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
    /** Returns a builder of a port argument with the given long identifier. */
    public static IntegerArgument.Builder portArgumentBuilder(String longIdentifier) {
        return IntegerArgument.builder(longIdentifier).lowerBound(1).valuePlaceholder(INFO_PORT_PLACEHOLDER.get());
    }

    /** Returns "--quiet/-Q". */
    public static BooleanArgument quietArgument() {
        return BooleanArgument.builder("quiet").shortIdentifier('Q').description(INFO_DESCRIPTION_QUIET.get())
                .buildArgument();
    }

    /** Returns "--acceptLicense". */
    public static BooleanArgument acceptLicenseArgument() {
        return BooleanArgument.builder("acceptLicense").description(INFO_DESCRIPTION_ACCEPT_LICENSE.get())
                .buildArgument();
    }

    /** Returns "--keyStorePassword/-W". */
    public static StringArgument keyStorePasswordArgument() {
        return StringArgument.builder("keyStorePassword").shortIdentifier('W')
                .description(INFO_DESCRIPTION_KEYSTORE_PASSWORD.get()).valuePlaceholder(INFO_PASSWORD_PLACEHOLDER.get())
                .buildArgument();
    }

    /** Returns "--trustStorePassword/-T". */
    public static StringArgument trustStorePasswordArgument() {
        return StringArgument.builder("trustStorePassword").shortIdentifier('T')
                .description(INFO_DESCRIPTION_TRUSTSTORE_PASSWORD.get()).valuePlaceholder(INFO_PASSWORD_PLACEHOLDER.get())
                .buildArgument();
    }

    /** Returns "--trustAll/-X". */
    public static BooleanArgument trustAllArgument() {
        return trustAllArgument(INFO_DESCRIPTION_TRUSTALL.get());
    }

    /** Returns "--trustAll/-X" with the given description. */
    public static BooleanArgument trustAllArgument(LocalizableMessage description) {
        return BooleanArgument.builder("trustAll").shortIdentifier('X').description(description).buildArgument();
    }

    /** Returns a builder of "--useJavaKeyStore", the path of a JKS key store. */
    public static StringArgument.Builder useJavaKeyStoreArgumentBuilder(LocalizableMessage description) {
        return pathArgumentBuilder("useJavaKeyStore", description);
    }

    /** Returns "--useJceKeyStore", the path of a JCEKS key store. */
    public static StringArgument useJceKeyStoreArgument(LocalizableMessage description) {
        return pathArgumentBuilder("useJceKeyStore", description).buildArgument();
    }

    /** Returns "--usePkcs11KeyStore": the key store is the PKCS#11 token. */
    public static BooleanArgument usePkcs11KeyStoreArgument(LocalizableMessage description) {
        return BooleanArgument.builder("usePkcs11KeyStore").description(description).buildArgument();
    }

    /** Returns "--usePkcs12KeyStore", the path of a PKCS#12 key store. */
    public static StringArgument usePkcs12KeyStoreArgument(LocalizableMessage description) {
        return pathArgumentBuilder("usePkcs12KeyStore", description).buildArgument();
    }

    /** Returns a builder of "--useJavaTrustStore", the path of a JKS trust store. */
    public static StringArgument.Builder useJavaTrustStoreArgumentBuilder(LocalizableMessage description) {
        return pathArgumentBuilder("useJavaTrustStore", description);
    }

    /** Returns "--useJceTrustStore", the path of a JCEKS trust store. */
    public static StringArgument useJceTrustStoreArgument(LocalizableMessage description) {
        return pathArgumentBuilder("useJceTrustStore", description).buildArgument();
    }

    /** Returns "--usePkcs12TrustStore", the path of a PKCS#12 trust store. */
    public static StringArgument usePkcs12TrustStoreArgument(LocalizableMessage description) {
        return pathArgumentBuilder("usePkcs12TrustStore", description).buildArgument();
    }

    private static StringArgument.Builder pathArgumentBuilder(String longIdentifier, LocalizableMessage description) {
        return StringArgument.builder(longIdentifier).description(description)
                .valuePlaceholder(INFO_PATH_PLACEHOLDER.get());
    }
}
