/*
 * Stand-in for the maker's command-line library (com.braledex.opendj.cli), which cannot be had: the
 * messages of the library, whose texts are in the bundle com/braledex/opendj/cli/cli.properties.
 */
package com.braledex.opendj.cli;

import org.braledex.i18n.LocalizableMessageDescriptor.Arg0;
import org.braledex.i18n.LocalizableMessageDescriptor.Arg1;
import org.braledex.i18n.LocalizableMessageDescriptor.Arg2;

/** Messages of the command-line library. */
public final class CliMessages {
    private static final String RESOURCE = "com.braledex.opendj.cli.cli";

    public static final Arg2<Object, Object> ERR_TOOL_CONFLICTING_ARGS = arg2("ERR_TOOL_CONFLICTING_ARGS");
    public static final Arg1<Object> ERR_ARGPARSER_NO_ARGUMENT_WITH_LONG_ID = arg1("ERR_ARGPARSER_NO_ARGUMENT_WITH_LONG_ID");
    public static final Arg1<Object> ERR_ARGPARSER_NO_ARGUMENT_WITH_SHORT_ID = arg1("ERR_ARGPARSER_NO_ARGUMENT_WITH_SHORT_ID");
    public static final Arg1<Object> ERR_ARGPARSER_NO_VALUE_FOR_ARGUMENT_WITH_LONG_ID = arg1("ERR_ARGPARSER_NO_VALUE_FOR_ARGUMENT_WITH_LONG_ID");
    public static final Arg1<Object> ERR_ARGPARSER_ARG_TAKES_NO_VALUE = arg1("ERR_ARGPARSER_ARG_TAKES_NO_VALUE");
    public static final Arg1<Object> ERR_ARGPARSER_NOT_MULTIVALUED = arg1("ERR_ARGPARSER_NOT_MULTIVALUED");
    public static final Arg1<Object> ERR_ARGPARSER_MISSING_REQUIRED_ARG = arg1("ERR_ARGPARSER_MISSING_REQUIRED_ARG");
    public static final Arg1<Object> ERR_ARGPARSER_INVALID_SUBCOMMAND = arg1("ERR_ARGPARSER_INVALID_SUBCOMMAND");
    public static final Arg1<Object> ERR_ARGPARSER_UNEXPECTED_TRAILING_ARG = arg1("ERR_ARGPARSER_UNEXPECTED_TRAILING_ARG");
    public static final Arg2<Object, Object> ERR_ARGPARSER_INVALID_VALUE = arg2("ERR_ARGPARSER_INVALID_VALUE");
    public static final Arg2<Object, Object> ERR_ARGPARSER_VALUE_OUT_OF_RANGE = arg2("ERR_ARGPARSER_VALUE_OUT_OF_RANGE");
    public static final Arg2<Object, Object> ERR_FILEARG_CANNOT_READ_FILE = arg2("ERR_FILEARG_CANNOT_READ_FILE");
    public static final Arg0 INFO_DESCRIPTION_BINDDN = new Arg0(CliMessages.class, RESOURCE, "INFO_DESCRIPTION_BINDDN", -1);
    public static final Arg0 INFO_BINDDN_PLACEHOLDER = new Arg0(CliMessages.class, RESOURCE, "INFO_BINDDN_PLACEHOLDER", -1);
    public static final Arg0 INFO_DESCRIPTION_BINDPASSWORDFILE = new Arg0(CliMessages.class, RESOURCE, "INFO_DESCRIPTION_BINDPASSWORDFILE", -1);
    public static final Arg0 INFO_BINDPWD_FILE_PLACEHOLDER = new Arg0(CliMessages.class, RESOURCE, "INFO_BINDPWD_FILE_PLACEHOLDER", -1);
    public static final Arg0 INFO_DESCRIPTION_OFFLINE = new Arg0(CliMessages.class, RESOURCE, "INFO_DESCRIPTION_OFFLINE", -1);
    public static final Arg0 INFO_DESCRIPTION_SCRIPT_FRIENDLY = new Arg0(CliMessages.class, RESOURCE, "INFO_DESCRIPTION_SCRIPT_FRIENDLY", -1);
    public static final Arg0 INFO_DESCRIPTION_HOST = new Arg0(CliMessages.class, RESOURCE, "INFO_DESCRIPTION_HOST", -1);
    public static final Arg0 INFO_HOST_PLACEHOLDER = new Arg0(CliMessages.class, RESOURCE, "INFO_HOST_PLACEHOLDER", -1);
    public static final Arg0 INFO_DESCRIPTION_ADMIN_PORT = new Arg0(CliMessages.class, RESOURCE, "INFO_DESCRIPTION_ADMIN_PORT", -1);
    public static final Arg0 INFO_PORT_PLACEHOLDER = new Arg0(CliMessages.class, RESOURCE, "INFO_PORT_PLACEHOLDER", -1);
    public static final Arg0 INFO_DESCRIPTION_BINDPASSWORD = new Arg0(CliMessages.class, RESOURCE, "INFO_DESCRIPTION_BINDPASSWORD", -1);
    public static final Arg0 INFO_BINDPWD_PLACEHOLDER = new Arg0(CliMessages.class, RESOURCE, "INFO_BINDPWD_PLACEHOLDER", -1);
    public static final Arg0 INFO_DESCRIPTION_TRUSTALL = new Arg0(CliMessages.class, RESOURCE, "INFO_DESCRIPTION_TRUSTALL", -1);
    public static final Arg2<Object, Object> ERR_CANNOT_READ_PROPERTIES_FILE = arg2("ERR_CANNOT_READ_PROPERTIES_FILE");
    public static final Arg0 INFO_DESCRIPTION_PROP_FILE_PATH = new Arg0(CliMessages.class, RESOURCE, "INFO_DESCRIPTION_PROP_FILE_PATH", -1);
    public static final Arg0 INFO_PROP_FILE_PATH_PLACEHOLDER = new Arg0(CliMessages.class, RESOURCE, "INFO_PROP_FILE_PATH_PLACEHOLDER", -1);
    public static final Arg0 INFO_DESCRIPTION_NO_PROP_FILE = new Arg0(CliMessages.class, RESOURCE, "INFO_DESCRIPTION_NO_PROP_FILE", -1);
    public static final Arg0 INFO_DESCRIPTION_USAGE = new Arg0(CliMessages.class, RESOURCE, "INFO_DESCRIPTION_USAGE", -1);
    public static final Arg0 INFO_DESCRIPTION_VERSION = new Arg0(CliMessages.class, RESOURCE, "INFO_DESCRIPTION_VERSION", -1);
    public static final Arg0 INFO_DESCRIPTION_CONFIG_FILE = new Arg0(CliMessages.class, RESOURCE, "INFO_DESCRIPTION_CONFIG_FILE", -1);
    public static final Arg0 INFO_CONFIGFILE_PLACEHOLDER = new Arg0(CliMessages.class, RESOURCE, "INFO_CONFIGFILE_PLACEHOLDER", -1);
    public static final Arg1<Object> ERR_VALIDATION_PASSWORD_TOO_SHORT = arg1("ERR_VALIDATION_PASSWORD_TOO_SHORT");
    public static final Arg1<Object> INFO_GLOBAL_HELP_REFERENCE = arg1("INFO_GLOBAL_HELP_REFERENCE");
    public static final Arg0 INFO_DESCRIPTION_QUIET = arg0("INFO_DESCRIPTION_QUIET");
    public static final Arg0 INFO_DESCRIPTION_ACCEPT_LICENSE = arg0("INFO_DESCRIPTION_ACCEPT_LICENSE");
    public static final Arg0 INFO_DESCRIPTION_KEYSTORE_PASSWORD = arg0("INFO_DESCRIPTION_KEYSTORE_PASSWORD");
    public static final Arg0 INFO_DESCRIPTION_TRUSTSTORE_PASSWORD = arg0("INFO_DESCRIPTION_TRUSTSTORE_PASSWORD");
    public static final Arg0 INFO_PASSWORD_PLACEHOLDER = arg0("INFO_PASSWORD_PLACEHOLDER");
    public static final Arg0 INFO_PATH_PLACEHOLDER = arg0("INFO_PATH_PLACEHOLDER");

    private CliMessages() {
    }

    private static Arg0 arg0(String key) {
        return new Arg0(CliMessages.class, RESOURCE, key, -1);
    }

    private static Arg1<Object> arg1(String key) {
        return new Arg1<>(CliMessages.class, RESOURCE, key, -1);
    }

    private static Arg2<Object, Object> arg2(String key) {
        return new Arg2<>(CliMessages.class, RESOURCE, key, -1);
    }
}
