/*
 * Builds the command-line arguments that setup accepts, each from a static factory that creates a
 * new argument object on every call, together with the long option names that identify them. Port
 * options come from the shared port builder, and keystore and truststore choices come from the
 * common argument helpers. The rest are built here with their short letters, placeholders and
 * defaults, and with flags such as required, multi-valued, secret or hidden. Only the arguments
 * are described here; registering them with a parser and reading their values happens in the
 * callers.
 */
package org.braledex.opendj.setup.cli;

import static org.evdevex.messages.ServerMessages.*;

import com.braledex.opendj.cli.BooleanArgument;
import com.braledex.opendj.cli.CommonArguments;
import com.braledex.opendj.cli.IntegerArgument;
import com.braledex.opendj.cli.StringArgument;

import java.nio.file.Path;

import org.braledex.i18n.LocalizableMessage;

/**
 * Holds only static factories and option names; the private constructor prevents instances.
 */
public final class SetupCliArguments {

  /**
   * Long option names shared by the factories below. The public ones can be referenced outside the
   * package, the rest only within it.
   */
  public static final String OPTION_LONG_INSTANCE_PATH = "instancePath";

  static final String OPTION_LONG_START = "start";
  static final String OPTION_LONG_LDAP_PORT = "ldapPort";
  static final String OPTION_LONG_HTTP_PORT = "httpPort";
  static final String OPTION_LONG_HTTPS_PORT = "httpsPort";
  static final String OPTION_LONG_LDAPS_PORT = "ldapsPort";
  static final String OPTION_LONG_JCEKS_KEYSTORE_HIDDEN = "useJceks";
  static final String OPTION_LONG_PROFILE = "profile";
  static final String OPTION_LONG_PROFILE_PARAMETER = "set";
  static final String OPTION_LONG_HELP_PROFILES = "help-profiles";
  static final String OPTION_LONG_HELP_PROFILE_PARAMETERS = "help-profile";
  static final String OPTION_LONG_SERVER_ID = "serverId";
  static final String OPTION_LONG_DEPLOYMENT_ID = "deploymentId";
  static final String OPTION_LONG_DEPLOYMENT_ID_PASSWORD = "deploymentIdPassword";
  public static final String OPTION_LONG_BOOTSTRAP_REPLICATION_SERVER = "bootstrapReplicationServer";
  static final String OPTION_LONG_REPLICATION_PORT = "replicationPort";
  static final String OPTION_LONG_KEYSTORE_PWD_FILEPATH = "keyStorePasswordFilePath";
  static final String OPTION_LONG_TRUSTSTORE_PWD_FILEPATH = "trustStorePasswordFilePath";
  static final String OPTION_LONG_JCEKS_TRUSTSTORE_HIDDEN = "useJceksTrustStore";
  static final String OPTION_LONG_ROOT_USER_PASSWORD = "rootUserPassword";
  static final String OPTION_LONG_ADMIN_CONNECTOR_PORT = "adminConnectorPort";

  /**
   * Marked required, unlike the other port options built here. It has no short letter, and its
   * value checks come from the shared port builder.
   */
  static IntegerArgument adminConnectorPortArgument() {
    return CommonArguments.portArgumentBuilder(OPTION_LONG_ADMIN_CONNECTOR_PORT)
            .description(INFO_SETUP_DESCRIPTION_ADMIN_CONNECTOR_PORT.get())
            .required()
            .buildArgument();
  }

  /**
   * Multi-valued and optional, so several bootstrap replication servers can be listed by repeating
   * the option.
   */
  static StringArgument bootstrapReplicationServerArg() {
    return StringArgument.builder(OPTION_LONG_BOOTSTRAP_REPLICATION_SERVER)
        .description(INFO_SETUP_DESCRIPTION_BOOTSTRAP_RS.get())
        .multiValued()
        .valuePlaceholder(INFO_SETUP_BOOTSTRAP_RS_PLACEHOLDER.get())
        .buildArgument();
  }

  /**
   * Optional port with the short letter r, built from the shared port builder.
   */
  static IntegerArgument replicationPortArg() {
    return CommonArguments.portArgumentBuilder(OPTION_LONG_REPLICATION_PORT).shortIdentifier('r')
        .description(INFO_SETUP_DESCRIPTION_REPLICATION_PORT.get())
        .buildArgument();
  }

  /**
   * Multi-valued with short letter N, so more than one certificate nickname can be given; its long
   * name has no shared constant.
   */
  static StringArgument certNickNameArgument() {
    return StringArgument.builder("certNickname")
            .shortIdentifier('N')
            .description(INFO_SETUP_DESCRIPTION_CERT_NICKNAME.get())
            .multiValued()
            .valuePlaceholder(INFO_SETUP_CERT_NICKNAME_PLACEHOLDER.get())
            .buildArgument();
  }

  /**
   * Boolean flag with short letter s; being present is its whole value.
   */
  static BooleanArgument startServerArgument() {
    return BooleanArgument.builder(OPTION_LONG_START)
            .shortIdentifier('s')
            .description(INFO_SETUP_DESCRIPTION_START.get())
            .buildArgument();
  }

  /**
   * Boolean flag with short letter q and no default.
   */
  static BooleanArgument enableStartTlsArgument() {
    return BooleanArgument.builder("enableStartTls")
            .shortIdentifier('q')
            .description(INFO_SETUP_DESCRIPTION_ENABLE_START_TLS.get())
            .buildArgument();
  }

  /**
   * Boolean flag with short letter e.
   */
  static BooleanArgument enableWindowsServiceArgument() {
    return BooleanArgument.builder("enableWindowsService")
            .shortIdentifier('e')
            .description(INFO_SETUP_DESCRIPTION_ENABLE_WINDOWS_SERVICE.get())
            .buildArgument();
  }

  /**
   * Required, with short letter h and a host placeholder in the help text.
   */
  static StringArgument hostNameArgument() {
    return StringArgument.builder("hostname")
            .shortIdentifier('h')
            .description(INFO_SETUP_DESCRIPTION_HOST_NAME.get())
            .valuePlaceholder(INFO_HOST_PLACEHOLDER.get())
            .required()
            .buildArgument();
  }

  /**
   * No short letter and not required, like the HTTPS port below.
   */
  static IntegerArgument httpPortArgument() {
    return CommonArguments.portArgumentBuilder(OPTION_LONG_HTTP_PORT)
            .description(INFO_SETUP_HTTP_PORT_DESCRIPTION.get())
            .buildArgument();
  }

  static IntegerArgument httpSecurePortArgument() {
    return CommonArguments.portArgumentBuilder(OPTION_LONG_HTTPS_PORT)
            .description(INFO_SETUP_HTTPS_PORT_DESCRIPTION.get())
            .buildArgument();
  }

  /**
   * Overload that supplies the standard instance path description.
   */
  static StringArgument instancePathArgument(final Path defaultValue) {
    return instancePathArgument(defaultValue, INFO_DESCRIPTION_INSTANCE_PATH.get());
  }

  static StringArgument instancePathArgument(
      final Path defaultValue, final LocalizableMessage description) {
    // The default is stored as the path's string form, together with a separate documentation
    // message for that default.
    return StringArgument.builder(OPTION_LONG_INSTANCE_PATH)
        .description(description)
        .defaultValue(defaultValue.toString(), DOC_DEFAULT_INSTANCE_PATH.get())
        .valuePlaceholder(INFO_PATH_PLACEHOLDER.get())
        .buildArgument();
  }

  /**
   * Short letter p; not required.
   */
  static IntegerArgument ldapPortArgument() {
    return CommonArguments.portArgumentBuilder(OPTION_LONG_LDAP_PORT).shortIdentifier('p')
            .description(INFO_SETUP_DESCRIPTION_LDAP_PORT.get())
            .buildArgument();
  }

  static IntegerArgument ldapSecurePortArgument() {
    // Short letter Z; not required, like the plain LDAP port.
    return CommonArguments.portArgumentBuilder(OPTION_LONG_LDAPS_PORT).shortIdentifier('Z')
            .description(INFO_SETUP_DESCRIPTION_LDAPS_PORT.get())
            .buildArgument();
  }

  /**
   * Boolean flag with short letter S.
   */
  static BooleanArgument skipPortCheckArgument() {
    return BooleanArgument.builder("skipPortCheck")
            .shortIdentifier('S')
            .description(INFO_SETUP_DESCRIPTION_SKIP_PORT_CHECK.get())
            .buildArgument();
  }

  /**
   * Required; the alias deploymentKey is accepted as a second long name for the same option.
   */
  static StringArgument deploymentIdArgument() {
    return StringArgument.builder(OPTION_LONG_DEPLOYMENT_ID)
        .longAlias("deploymentKey")
        .description(INFO_SETUP_DESCRIPTION_USE_DEPLOYMENT_ID.get())
        .valuePlaceholder(INFO_DEPLOYMENT_ID_PLACEHOLDER.get())
        .required()
        .buildArgument();
  }

  /**
   * Marked secret, with deploymentKeyPassword as its alias; unlike the deployment ID it is not
   * marked required.
   */
  static StringArgument deploymentIdPasswordArgument() {
    return StringArgument.builder(OPTION_LONG_DEPLOYMENT_ID_PASSWORD)
        .longAlias("deploymentKeyPassword")
        .description(INFO_SETUP_DESCRIPTION_DEPLOYMENT_ID_PASSWORD_ARG.get())
        .valuePlaceholder(INFO_DEPLOYMENT_ID_PASSWORD_PLACEHOLDER.get())
        .secret()
        .buildArgument();
  }

  /**
   * The keystore type choices delegate to CommonArguments with setup-specific descriptions; the
   * JKS one gets a builder that is finished here, while the others come back already built.
   */
  static StringArgument useJavaKeyStoreArgument() {
    return CommonArguments
        .useJavaKeyStoreArgumentBuilder(INFO_SETUP_DESCRIPTION_USE_JKS_KEYSTORE.get())
        .buildArgument();
  }

  static StringArgument useJceKeyStoreArgument() {
    return CommonArguments.useJceKeyStoreArgument(INFO_SETUP_DESCRIPTION_USE_JCE_KEYSTORE.get());
  }

  static BooleanArgument usePkcs11KeyStoreArgument() {
    return CommonArguments.usePkcs11KeyStoreArgument(INFO_SETUP_DESCRIPTION_USE_PKCS11.get());
  }

  static StringArgument usePkcs12KeyStoreArgument() {
    return CommonArguments.usePkcs12KeyStoreArgument(INFO_SETUP_DESCRIPTION_USE_PKCS12.get());
  }

  /**
   * Takes a path to a file rather than the password itself.
   */
  static StringArgument keyStorePasswordFilePathArgument() {
    return StringArgument.builder(OPTION_LONG_KEYSTORE_PWD_FILEPATH)
            .description(INFO_SETUP_DESCRIPTION_KEYSTORE_PASSWORD_FILE_PATH.get())
            .valuePlaceholder(INFO_SETUP_KEYSTORE_PWD_FILEPATH_PLACEHOLDER.get())
            .buildArgument();
  }


  /**
   * The truststore choices pass EMPTY as their description, unlike the keystore choices above.
   */
  static StringArgument useJavaTrustStoreArgument() {
    return CommonArguments.useJavaTrustStoreArgumentBuilder(LocalizableMessage.EMPTY).buildArgument();
  }

  static StringArgument useJceTrustStoreArgument() {
    return CommonArguments.useJceTrustStoreArgument(LocalizableMessage.EMPTY);
  }

  static StringArgument usePkcs12TrustStoreArgument() {
    return CommonArguments.usePkcs12TrustStoreArgument(LocalizableMessage.EMPTY);
  }

  /**
   * Path to a file for the truststore password, kept separate from the keystore one.
   */
  static StringArgument trustStorePasswordFilePathArgument() {
    return StringArgument.builder(OPTION_LONG_TRUSTSTORE_PWD_FILEPATH)
            .description(INFO_SETUP_DESCRIPTION_TRUSTSTORE_PASSWORD_FILE_PATH.get())
            .valuePlaceholder(INFO_SETUP_TRUSTSTORE_PASSWORD_FILEPATH_PLACEHOLDER.get())
            .buildArgument();
  }

  /**
   * Defaults to uid=admin when not given; short letter D.
   */
  static StringArgument rootUserDnArgument() {
    return StringArgument.builder("rootUserDn")
            .shortIdentifier('D')
            .description(INFO_SETUP_DESCRIPTION_ROOT_USER_DN.get())
            .defaultValue("uid=admin")
            .valuePlaceholder(INFO_SETUP_ROOT_USER_DN_PLACEHOLDER.get())
            .buildArgument();
  }

  /**
   * Defaults to uid=Monitor; no short letter.
   */
  static StringArgument monitorUserDnArgument() {
    return StringArgument.builder("monitorUserDn")
            .description(INFO_SETUP_DESCRIPTION_MONITOR_USER_DN.get())
            .defaultValue("uid=Monitor")
            .valuePlaceholder(INFO_MONITOR_USER_DN_PLACEHOLDER.get())
            .buildArgument();
  }

  /**
   * Marked secret; no default.
   */
  static StringArgument monitorUserPasswordArgument() {
    return StringArgument.builder("monitorUserPassword")
            .description(INFO_SETUP_DESCRIPTION_MONITOR_USER_PASSWORD.get())
            .valuePlaceholder(INFO_MONITOR_USER_PWD_PLACEHOLDER.get())
            .secret()
            .buildArgument();
  }

  /**
   * Marked secret, with short letter w and no default.
   */
  static StringArgument rootUserPasswordArgument() {
    return StringArgument.builder(OPTION_LONG_ROOT_USER_PASSWORD)
            .shortIdentifier('w')
            .description(INFO_SETUP_DESCRIPTION_ROOT_USER_PASSWORD.get())
            .valuePlaceholder(INFO_SETUP_ROOT_USER_PASSWORD_PLACEHOLDER.get())
            .secret()
            .buildArgument();
  }

  /**
   * The caller supplies the description; multi-valued, so several profiles can be named in one
   * run.
   */
  static StringArgument profileArgument(final LocalizableMessage description) {
    return StringArgument.builder(OPTION_LONG_PROFILE)
        .description(description)
        .valuePlaceholder(INFO_SETUP_PROFILE_PLACEHOLDER.get())
        .multiValued()
        .buildArgument();
  }

  static StringArgument profileParameterArgument() {
    return StringArgument.builder(OPTION_LONG_PROFILE_PARAMETER)
        .description(INFO_SETUP_DESCRIPTION_PROFILE_PARAMETER.get())
        .valuePlaceholder(INFO_SETUP_PROFILE_PARAMETER_PLACEHOLDER.get())
        .secretUnobfuscated()
        .multiValued()
        .buildArgument();
  }

  /**
   * Flag with no value.
   */
  static BooleanArgument helpProfilesArgument() {
    return BooleanArgument.builder(OPTION_LONG_HELP_PROFILES)
            .description(INFO_SETUP_DESCRIPTION_HELP_PROFILES.get())
            .buildArgument();
  }

  /**
   * Marked hidden and built without a description or short letter.
   */
  static BooleanArgument helpProfilesAntoraAsciidocArgument() {
    return BooleanArgument.builder("profiles-antora")
        .hidden()
        .buildArgument();
  }

  /**
   * Takes a single profile name and reuses the profile placeholder for its help text.
   */
  static StringArgument helpProfileParametersArgument() {
    return StringArgument.builder(OPTION_LONG_HELP_PROFILE_PARAMETERS)
        .description(INFO_SETUP_DESCRIPTION_HELP_PROFILE_PARAMETERS.get())
        .valuePlaceholder(INFO_SETUP_PROFILE_PLACEHOLDER.get())
        .buildArgument();
  }

  /**
   * Optional, with no short letter and no default.
   */
  static StringArgument serverIdArgument() {
      return StringArgument.builder(OPTION_LONG_SERVER_ID)
        .description(INFO_SETUP_DESCRIPTION_SERVER_ID.get())
        .valuePlaceholder(INFO_SETUP_SERVER_ID_PLACEHOLDER.get())
        .buildArgument();
  }

  private SetupCliArguments() {
    // Not instantiable.
  }
}
