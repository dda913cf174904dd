package org.braledex.opendj.setup.model;

import com.braledex.opendj.cli.Utils;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.braledex.opendj.ldap.ConnectionSecurity;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.server.config.meta.ProxyBackendCfgDefn;
import org.braledex.util.annotations.VisibleForTesting;
import org.evdevex.server.util.Platform;

/** Constants used to configure the server. */
public final class SetupConstants {

    // Defaults for the setup

    /** The initial RootDN. */
    public static final Dn DEFAULT_ROOT_DN = Dn.valueOf("cn=Directory Manager");
    /** The default host name. */
    public static final String DEFAULT_HOST_NAME = SetupUtils.getDefaultHostName();
    /** The default Administration Connector port. */
    public static final int DEFAULT_ADMIN_PORT = Utils.findFreePort(4444);
    /** The default LDAP port. */
    public static final int DEFAULT_LDAP_PORT = Utils.findFreePort(389);
    /** The default LDAPS port. */
    public static final int DEFAULT_LDAPS_PORT = Utils.findFreePort(636);
    /** The default HTTP port. */
    public static final int DEFAULT_HTTP_PORT = Utils.findFreePort(8080);
    /** The default HTTPS port. */
    public static final int DEFAULT_HTTPS_PORT = Utils.findFreePort(8443);
    /** By default, do not enable HTTP connection handler. */
    public static final boolean DEFAULT_ENABLE_HTTP_CONNECTION_HANDLER = false;
    /** By default, enable HTTPS connection handler. */
    public static final boolean DEFAULT_ENABLE_HTTPS_CONNECTION_HANDLER = true;
    /** By default, enable LDAP connection handler. */
    public static final boolean DEFAULT_ENABLE_LDAP_CONNECTION_HANDLER = true;
    /** By default, enable LDAPS connection handler. */
    public static final boolean DEFAULT_ENABLE_LDAPS_CONNECTION_HANDLER = true;
    /** Whether StartTLS is set up by default. */
    public static final boolean DEFAULT_ENABLE_START_TLS = true;
    /** Whether we use the supplied certificate nickname. */
    public static final boolean DEFAULT_USE_CERT_NICKNAME = true;
    /** Whether we start the server after the setup completes. */
    public static final boolean DEFAULT_START_SERVER = true;
    /** Whether we enable the server as a Windows service. */
    public static final boolean DEFAULT_ENABLE_WINDOWS_SERVICE = false;
    /** Whether we enable production mode. */
    public static final boolean DEFAULT_PRODUCTION_MODE = false;
    /** Whether we accepted the OpenDJ license. */
    public static final boolean DEFAULT_ACCEPT_LICENSE = false;
    /** Whether we should create the base DNs found in the data. */
    public static final boolean DEFAULT_ADD_DATA_IN_DS = true;
    /** Default value of the base DN presented in interactive mode: "dc=example,dc=com". */
    public static final Dn DEFAULT_INTERACTIVE_BASE_DN = Dn.valueOf("dc=example,dc=com");
    /** The default number of entries to include in simple imports. */
    public static final int DEFAULT_SAMPLE_ENTRIES_TO_IMPORT = 2000;
    /** By default, add all secondary servers. */
    public static final boolean DEFAULT_ADD_SECONDARY_SERVERS = true;

    /** The greatest port number representing a privileged port (0 to 1024). */
    static final int MAX_PRIVILEGED_PORT_NUMBER = 1024;
    /** Minimum length for a new root user password. */
    static final int MIN_PASSWORD_LENGTH = 8;
    /** Default user name for binding in the proxy backend setup phase. */
    public static final String DEFAULT_PROXY_BIND_DN = "cn=proxy";
    /** Default load-balancing algorithm. */
    static final ProxyBackendCfgDefn.LoadBalancingAlgorithm DEFAULT_LOAD_BALANCING_ALGORITHM =
            ProxyBackendCfgDefn.LoadBalancingAlgorithm.AFFINITY;
    /** Default security for the discovery mechanism. */
    static final ConnectionSecurity DEFAULT_DISCOVERY_MECHANISM_SECURITY = ConnectionSecurity.NONE;
    /** The default replication port. */
    public static final int DEFAULT_REPLICATION_PORT = Utils.findFreePort(8989);
    /** The secure replication by default. */
    public static final boolean DEFAULT_SECURE_REPLICATION = true;

    // Defaults for the underlying code

    static final Path SECURE_CONFIG_LDIF_PATCH = Paths.get("config").resolve("patch_to_secure_config.ldif");
    /**
     * Both proxy patch paths are relative ("config/..."), so a caller must resolve them against a
     * base directory; used as-is they resolve against the process working directory.
     */
    static final Path DEFAULT_ACCESS_LDIF_PATCH = Paths.get("config").resolve("patch_to_default_proxy_config.ldif");
    static final Path SECURE_ACCESS_LDIF_PATCH = Paths.get("config").resolve("patch_to_secure_proxy_config.ldif");
    /**
     * A bare file name with no directory, so callers supply the directory it lives in.
     */
    static final String JAVA_PROPERTIES_FILE = "java.properties";
    private static final String MAKE_LDIF_DIR = "MakeLDIF";

    /** The relative path of the PIN file for the keystore, from the installation directory. */
    @VisibleForTesting
    public static final Path KEYSTORE_PIN_FILE_RELATIVE_PATH = Paths.get("config", "keystore.pin");
    /** The relative path of the PIN file for the deployment key store, from the installation directory. */
    public static final Path DEPLOYMENT_KEYSTORE_PIN_FILE_RELATIVE_PATH = Paths.get("config", "deployment-keystore.pin");
    /** The relative path of the setup profiles copied into the instance, from the instance directory. */
    static final Path SETUP_PROFILE_DIR_RELATIVE_PATH = Paths.get("setup-profiles");
    /** The relative path of the extensions, from the installation directory. */
    static final Path EXTENSIONS_DIR_RELATIVE_PATH = Paths.get("extensions");
    /** The relative path of the PIN file for the truststore, from the installation directory. */
    @VisibleForTesting
    public static final Path TRUSTSTORE_PIN_FILE_RELATIVE_PATH = Paths.get("config", "truststore.pin");
    /** The relative path of the proxy backend password file from the installation directory. */
    @VisibleForTesting
    public static final Path PROXY_BACKEND_PASSWORD_FILE_RELATIVE_PATH = Paths.get("config", "proxy_password");
    /** The relative path of the replication bind password file from the installation directory. */
    @VisibleForTesting
    public static final Path REPLICATION_BIND_PASSWORD_FILE_RELATIVE_PATH =
            Paths.get("config", "replication_bind_password");
    /** The relative path of the self-signed cert store from the installation directory. */
    static final Path SELF_SIGNED_CERT_KEYSTORE_RELATIVE_PATH = Paths.get("config", "keystore");
    /** The relative path of the MakeLDIF template file that contains the LDIF used to generate simple import data. */
    static final Path MAKE_TEMPLATE_FILE_RELATIVE_PATH =
            Paths.get("template", "config", "MakeLDIF", "example.template");

    /** Secure protocol enum value: PKCS#12. */
    public static final String PKCS12 = "PKCS12";
    /** Secure protocol enum value: JCEKS. */
    public static final String JCEKS = "JCEKS";
    /** Secure protocol enum value: JKS. */
    public static final String JKS = "JKS";
    /** Secure protocol enum value: PKCS#11. */
    public static final String PKCS11 = "PKCS11";
    /** Secure protocol enum value: Use the BlindTrustManager to trust any certificate. */
    public static final String BLIND_TRUST = "BLIND_TRUST";

    /**
     * Alias under which the generated self-signed certificate is stored, so lookups of that
     * certificate must use the same string.
     */
    static final String SELF_SIGNED_SERVER_CERT_ALIAS = "server-cert";
    /**
     * Validity of generated self-signed certificates; 7300 is 20 x 365.
     */
    static final int SELF_SIGNED_CERTIFICATE_VALIDITY = 7300;

    /**
     * These strings are used as names, so a change alters what the setup creates or looks up, and
     * changes must be made consistently.
     */
    static final String LDAP_CONNECTION_HANDLER_NAME = "LDAP Connection Handler";
    static final String LDAPS_CONNECTION_HANDLER_NAME = "LDAPS Connection Handler";
    static final String HTTP_CONNECTION_HANDLER_NAME = "HTTP Connection Handler";
    static final String HTTPS_CONNECTION_HANDLER_NAME = "HTTPS Connection Handler";
    static final String JSON_FILE_BASED_HTTP_ACCESS_LOGGER_NAME = "Json File-Based HTTP Access Logger";
    /**
     * Unlike the other names this is a URL path and keeps its leading slash.
     */
    static final String HTTP_API_ENDPOINT_NAME = "/api";
    /**
     * Matches the SASL mechanism name DIGEST-MD5 exactly, including the hyphen and upper case.
     */
    static final String DIGEST_MD5_SASL_MECHANISM_HANDLER_NAME = "DIGEST-MD5";

    /** The name of the replication service discovery mechanism. */
    public static final String REPLICATION_SERVICE_DISCOVERY_MECHANISM_NAME = "Replication Service Discovery Mechanism";

    /**
     * The name of the static servers service discovery mechanism used in the replica backend configuration during the
     * proxy setup.
     */
    public static final String STATIC_SERVERS_SERVICE_DISCOVERY_MECHANISM_NAME =
            "Static Servers Service Discovery Mechanism";

    /** The name of the synchronization provider for replication. */
    public static final String MULTIMASTER_SYNCHRONIZATION_PROVIDER_NAME = "Multimaster Synchronization";

    /**
     * Returns the DN to use when generating a new self-signed certificate.
     *
     * @param hostName
     *            The host name to use the subject DN.
     * @param keyType
     *            The type of key to use in the certificate.
     * @return The DN to use when generating a new self-signed certificate
     */
    static String getSelfSignedCertSubjectDn(String hostName, Platform.KeyType keyType) {
        // Dn.format escapes each argument as a DN value, so a host name containing a comma or plus
        // stays one RDN value. For example, host "ds.example.com" with a key type printing as
        // "RSA" gives "cn=ds.example.com,O=OpenDJ RSA Self-Signed Certificate".
        return Dn.format("cn=%s,O=OpenDJ %s Self-Signed Certificate", hostName, keyType).toString();
    }

    /** The Admin Data DN. */
    public static final Dn ADMIN_DATA_DN = Dn.valueOf("cn=admin data");

    /**
     * The class is final and this constructor is private, so it can never be instantiated or
     * subclassed; it only holds static members.
     */
    private SetupConstants() {
        // prevent instantiation.
    }

    // Installer specific constants

    static final String DEFAULT_JAVA_HOME_PROPERTY = "default.java-home";
    /**
     * A literal string, not expanded here; the dollar sign is part of the value and is what gets
     * matched.
     */
    static final String DEFAULT_JAVA_HOME_PLACEHOLDER = "$JAVA_HOME";
    /**
     * Environment variable names are read as written; on Unix-like systems they are
     * case-sensitive, so changing case changes which variable is read.
     */
    static final String OPENDJ_JAVA_ARGS_ENV_VAR = "OPENDJ_JAVA_ARGS";
    static final String OPENDJ_JAVA_HOME_ENV_VAR = "OPENDJ_JAVA_HOME";
    /**
     * Has no OPENDJ_ prefix, unlike the two above, so renaming it to match them changes which
     * variable is read.
     */
    static final String OPENDJ_INSTANCE_ROOT_ENV_VAR = "INSTANCE_ROOT";
    static final String CLASSPATH_ENV_VAR = "CLASSPATH";
}
