package org.braledex.opendj.setup.model;

import static com.braledex.opendj.cli.Utils.validatePathToExistingReadableFile;
import static com.braledex.opendj.util.StaticUtils.containsIgnoreCase;
import static com.braledex.opendj.util.StaticUtils.generateRandomPassword;
import static java.util.Collections.singletonList;
import static org.braledex.opendj.config.ValueOrExpression.newFileExpression;
import static org.braledex.opendj.config.ValueOrExpression.newValue;
import static org.braledex.opendj.setup.model.SetupConstants.DEPLOYMENT_KEYSTORE_PIN_FILE_RELATIVE_PATH;
import static org.braledex.opendj.setup.model.SetupConstants.KEYSTORE_PIN_FILE_RELATIVE_PATH;
import static org.braledex.opendj.setup.model.SetupConstants.TRUSTSTORE_PIN_FILE_RELATIVE_PATH;
import static org.evdevex.messages.ServerMessages.*;

import com.braledex.opendj.cli.ArgumentException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.braledex.i18n.LocalizableMessageDescriptor;
import org.braledex.opendj.config.AdminException;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.security.DeploymentId;
import org.braledex.opendj.security.KeyManagers;
import org.braledex.opendj.server.config.client.FileBasedKeyManagerProviderCfgClient;
import org.braledex.opendj.server.config.client.FileBasedTrustManagerProviderCfgClient;
import org.braledex.opendj.server.config.client.Pkcs11KeyManagerProviderCfgClient;
import org.braledex.opendj.server.config.client.RootCfgClient;
import org.braledex.opendj.server.config.client.TrustManagerProviderCfgClient;
import org.braledex.opendj.server.config.meta.BlindTrustManagerProviderCfgDefn;
import org.braledex.opendj.server.config.meta.FileBasedKeyManagerProviderCfgDefn;
import org.braledex.opendj.server.config.meta.FileBasedTrustManagerProviderCfgDefn;
import org.braledex.opendj.server.config.meta.Pkcs11KeyManagerProviderCfgDefn;
import org.braledex.util.Pair;
import org.braledex.util.Reject;

/**
 * The Class Security hold the classes used to configure security on a server created
 * with a Setup instance.
 */
public final class Security {
    /**
     * The DN used to build the certificate.
     */
    private static final Dn CERTIFICATE_SUBJECT_DN = Dn.valueOf("CN=DS,O=vendor.example");

    /** Store Type used by administration framework. */
    enum StoreType
    {
        /** JKS store. */
        JKS("JKS"),
        /** JCEKS store. */
        JCEKS("JCEKS"),
        /** PKCS12 store. */
        PKCS12("PKCS12"),
        /** PKCS11 store. */
        PKCS11("PKCS11");

        private final String type;

        private StoreType(final String typeStr)
        {
            this.type = typeStr;
        }

        @Override
        public String toString()
        {
            // This string is used both as the JCA key store type and as the provider name in the
            // configuration.
            return type;
        }
    }

    /**
     * Returns a password provider for a key store or trust store that does not use any
     * password.
     *
     * @return A password provider that does not use any password.
     */
    public static PasswordProvider unprotected() {
        return new NullPasswordProvider();
    }

    /**
     * Returns a password provider for a key store or trust store that uses a clear-text
     * password.
     *
     * @param password
     *            the clear-text password, cannot be {@code null} or empty
     * @return A clear-text password provider for a key store or trust store.
     *
     * @throws ArgumentException
     *             The clear-text provided password was {@code null} or empty.
     */
    public static PasswordProvider clearTextPassword(final String password)
            throws ArgumentException {
        // A null password fails with NullPointerException. Only an empty password yields
        // ArgumentException.
        if (Objects.requireNonNull(password).isEmpty())
        {
            throw new ArgumentException(ERR_SETUP_CLEARTEXT_PASSWORD_EMPTY.get());
        }
        return new ClearTextPasswordProvider(password);
    }

    /**
     * Returns a password provider for a key store or trust store that uses a password file.
     *
     * @param passwordFilePath
     *            the path of a file containing the password, the file must exist, be readable
     *            and contain at least one line which must not be empty. If the file contains
     *            multiple lines, it is considered invalid.
     * @return A password file based password provider for a key store or trust store.
     * @throws ArgumentException
     *             if the file does not exist or is not readable or does not contain a valid
     *             password (not empty).
     */
    public static PasswordProvider fileBasedPassword(final String passwordFilePath)
            throws ArgumentException {
        return new FileBasedPasswordProvider(Paths.get(passwordFilePath));
    }

    /**
     * Returns a password provider for a key store or trust store that uses a password file.
     *
     * @param passwordFilePath
     *            the path of a file containing the password, the file must exist, be readable
     *            and contain at least one line which must not be empty. If the file contains
     *            multiple lines, it is considered invalid.
     * @return A password file based password provider for a key store or trust store.
     * @throws ArgumentException
     *             if the file does not exist or is not readable or does not contain a valid
     *             password (not empty).
     */
    public static PasswordProvider fileBasedPassword(final Path passwordFilePath)
            throws ArgumentException {
        return new FileBasedPasswordProvider(passwordFilePath);
    }

    /**
     * Internal class internally used to give password provider implementations a way to point to
     * a password file used by the instance.
     */
    abstract static class PasswordFileConfig {
        final Path generatedPasswordFile;

        PasswordFileConfig(final Path generatedPasswordFile) {
            // A null path fails here, when the anonymous subclass is created in configure().
            this.generatedPasswordFile = Objects.requireNonNull(generatedPasswordFile);
        }

        /**
         * The path is relative to the instance. The clear-text provider resolves it for writing
         * and stores it as is in the configuration.
         */
        private String getGeneratedRelativeInstanceFilePath() {
            return generatedPasswordFile.toString();
        }

        /**
         * Updates the configuration object to tell it to use the provided {@code filePath} as
         * password file.
         *
         * @param filePath
         *            the file path to use as the password file in the configuration.
         */
        abstract void setPasswordFile(final String filePath);
    }

    /**
     * The base class of all password providers. It exposes the
     * {@link #configure(Path, PasswordFileConfig)} method which allows a password provider to
     * configure a keystore/truststore and update the configuration accordingly.
     */
    public static abstract class PasswordProvider
    {
        /**
         * Configure the provided truststore/keystore. This method manages file creation
         * if required, setting a reference to the PIN/password file in the configuration,
         * or provides the password directly in the configuration.
         *
         * @param instancePath
         *            The instance path.
         * @param config
         *            The config where to set store credentials.
         * @throws SetupException
         *             If the store credentials could not be configured.
         */
        abstract void configure(final Path instancePath, final PasswordFileConfig config)
            throws SetupException;

        /**
         * Returns store password.
         *
         * @return store password.
         */
        abstract char[] getPassword();
    }

    /** Unprotected store provider. */
    private static final class NullPasswordProvider extends PasswordProvider
    {
        /**
         * The unprotected provider does not make any change to the config configuration.
         */
        @Override
        void configure(final Path instancePath, final PasswordFileConfig config) {
            // Nothing to do
        }

        @Override
        char[] getPassword() {
            // Null stands for "no password". File-based key stores reject a provider that returns
            // it.
            return null;
        }
    }

    /** The clear-text password provider, where the password is provided in clear-text. */
    static final class ClearTextPasswordProvider extends PasswordProvider
    {
        private final String password;

        ClearTextPasswordProvider(final String password)
        {
            // This guard also covers callers that bypass clearTextPassword(); failing it throws an
            // unchecked exception rather than ArgumentException.
            Reject.ifTrue(Objects.requireNonNull(password).isEmpty(),
                    "clear-text password cannot be empty");
            this.password = password;
        }

        /**
         * Configures the clear password provider which first needs to store the password
         * in an intermediate file in the instance path, before providing a reference to the stored
         * password in the configuration.
         */
        @Override
        void configure(final Path instancePath, final PasswordFileConfig config) throws SetupException {
            // The relative path is what goes into the configuration. The file itself is written
            // under instancePath.
            final String pinFilePath = config.getGeneratedRelativeInstanceFilePath();
            storePasswordInInstanceFile(instancePath.resolve(pinFilePath));
            // Set only after the file was written, so the configuration never refers to a PIN file
            // that failed to be created.
            config.setPasswordFile(pinFilePath);
        }

        @Override
        char[] getPassword() {
            // Each call returns a new array, so a caller may clear it without affecting later
            // calls.
            return password.toCharArray();
        }

        private void storePasswordInInstanceFile(final Path filePath) throws SetupException {
            try {
                SetupUtils.createProtectedFile(filePath, password);
            } catch (final IOException e) {
                throw new SetupException(ERR_SETUP_WRITING_PASSWORD_INTERNAL_FILE.get(filePath, e));
            }
        }
    }

    /** The file-based password provider, where the password is provided in a file. */
    private static final class FileBasedPasswordProvider extends PasswordProvider
    {
        private final Path passwordFile;
        /** The password read from the password file. */
        private String password;

        /**
         * Constructor.
         * @param passwordFile
         *            the file containing the password
         */
        private FileBasedPasswordProvider(final Path passwordFile)
                throws ArgumentException {
            // The path is made absolute once, so configure() writes a path that does not depend on
            // the working directory. The password is read here, so later edits to the file are not
            // seen.
            this.passwordFile = validatePathToExistingReadableFile(passwordFile,
                                                                     ERR_SETUP_PASSWORD_FILE_INVALID)
                    .toAbsolutePath();
            try {
                // Read failures, including content that is not valid UTF-8, are reported as "no
                // password".
                readPassword();
            } catch (final IOException e) {
                throw new ArgumentException(
                        ERR_SETUP_PASSWORD_FILE_NO_PASSWORD.get(passwordFile, e));
            }

        }

        private void readPassword() throws ArgumentException, IOException {
            // The file must hold exactly one line. "pwd" followed by a newline is one line, but an
            // extra blank line makes two and is rejected, and an empty file has zero lines and is
            // rejected as well.
            final List<String> lines = Files.readAllLines(passwordFile);
            if (lines.size() != 1) {
                throw new ArgumentException(
                        ERR_SETUP_PASSWORD_FILE_MULTIPLE_LINES.get(passwordFile));
            }

            // The line is taken as it is, so leading and trailing spaces become part of the
            // password.
            this.password = lines.get(0);
            if (password == null || password.isEmpty()) {
                throw new ArgumentException(
                        ERR_SETUP_PASSWORD_FILE_NO_PASSWORD.get(passwordFile,
                                ERR_SETUP_PASSWORD_FILE_EMPTY_PASSWORD.get().toString()));
            }
        }

        /**
         * The configuration is to simply use the provided path as password path is the
         * configuration.
         */
        @Override
        void configure(final Path instancePath, final PasswordFileConfig config) {
            // The user's own file is referenced by its absolute path; nothing is copied into the
            // instance.
            config.setPasswordFile(passwordFile.toString());
        }

        @Override
        char[] getPassword() {
            return password.toCharArray();
        }
    }

    /**
     * Returns a new existing JKS key store which will be accessed using the provided
     * {@code passwordProvider}. Note that the {@code passwordProvider} cannot be the
     * unprotected password provider.
     *
     * @param keyStorePath
     *            the absolute path to the JKS key store
     * @param passwordProvider
     *            the password provider used to access the key store
     * @return the existing JKS key store.
     */
    public static ExistingKeyStore jksKeyStore(final String keyStorePath,
            final PasswordProvider passwordProvider) {
        return jksKeyStore(Paths.get(Objects.requireNonNull(keyStorePath)), passwordProvider);
    }

    /**
     * Returns a new existing JKS key store which will be accessed using the provided
     * {@code passwordProvider}. Note that the {@code passwordProvider} cannot be the
     * unprotected password provider.
     *
     * @param keyStorePath
     *            the absolute path to the JKS key store
     * @param passwordProvider
     *            the password provider used to access the key store
     * @return the existing JKS key store.
     */
    public static ExistingKeyStore jksKeyStore(final Path keyStorePath,
            final PasswordProvider passwordProvider) {
        return new JksKeyStore(Objects.requireNonNull(keyStorePath), passwordProvider);
    }

    /**
     * Returns a new existing JCEKS key store which will be accessed using the provided
     * {@code passwordProvider}. Note that the {@code passwordProvider} cannot be the
     * unprotected password provider.
     *
     * @param keyStorePath
     *            the absolute path to the JCEKS key store
     * @param passwordProvider
     *            the password provider used to access the key store
     * @return the existing JCEKS key store.
     */
    public static ExistingKeyStore jceksKeyStore(final String keyStorePath,
            final PasswordProvider passwordProvider) {
        return jceksKeyStore(Paths.get(Objects.requireNonNull(keyStorePath)), passwordProvider);
    }

    /**
     * Returns a new existing JCEKS key store which will be accessed using the provided
     * {@code passwordProvider}. Note that the {@code passwordProvider} cannot be the
     * unprotected password provider.
     *
     * @param keyStorePath
     *            the absolute path to the JCEKS key store
     * @param passwordProvider
     *            the password provider used to access the key store
     * @return the existing JCEKS key store.
     */
    public static ExistingKeyStore jceksKeyStore(final Path keyStorePath,
            final PasswordProvider passwordProvider) {
        return new JceksKeyStore(Objects.requireNonNull(keyStorePath), passwordProvider);
    }

    /**
     * Returns a new existing PKCS12 key store which will be accessed using the provided
     * {@code passwordProvider}. Note that the {@code passwordProvider} cannot be the
     * unprotected password provider.
     *
     * @param keyStorePath
     *            the absolute path to the PKCS12 key store
     * @param passwordProvider
     *            the password provider used to access the key store
     * @return the existing PKCS12 key store.
     */
    public static ExistingKeyStore pkcs12KeyStore(final String keyStorePath,
            PasswordProvider passwordProvider)
    {
        return pkcs12KeyStore(Paths.get(Objects.requireNonNull(keyStorePath)), passwordProvider);
    }

    /**
     * Returns a new existing PKCS12 key store which will be accessed using the provided
     * {@code passwordProvider}. Note that the {@code passwordProvider} cannot be the
     * unprotected password provider.
     *
     * @param keyStorePath
     *            the absolute path to the PKCS12 key store
     * @param passwordProvider
     *            the password provider used to access the key store
     * @return the existing PKCS12 key store.
     */
    public static ExistingKeyStore pkcs12KeyStore(final Path keyStorePath,
            final PasswordProvider passwordProvider) {
        return new Pkcs12KeyStore(Objects.requireNonNull(keyStorePath), passwordProvider);
    }

    /**
     * Returns a new existing PKCS11 key store which will be accessed using the provided
     * {@code passwordProvider}. Note that the {@code passwordProvider} cannot be the
     * unprotected password provider.
     *
     * @param passwordProvider
     *            the password provider used to access the key store
     * @return the existing PKCS11 key store.
     */
    public static ExistingKeyStore pkcs11KeyStore(final PasswordProvider passwordProvider)
    {
        return new Pkcs11KeyStore(passwordProvider);
    }

    /**
     * Loads the existing keystore which located at {@code keyStorePath} of type
     * {@code keyStoreType}.
     *
     * @param keyStoreType
     *            The type of the keystore (JKS, JCEKS, PKCS#12, PKCS#11...)
     * @param keyStorePath
     *            The keystore file path.
     * @param keyStorePassword
     *            The keystore password.
     * @param invalidFileErrorMsg
     *            the error message to use in case the keystore file is invalid (not a file or does
     *            not exist
     * @param errorAccessMsg
     *            the error message to use in case of any other error
     * @throws ArgumentException
     *             If an exception occurs loading the existing keystore.
     */
    private static KeyStore loadExistingKeyStore(final StoreType keyStoreType,
                                                         final Path keyStorePath,
                                                         final char[] keyStorePassword,
                                                         final LocalizableMessageDescriptor.Arg1<Object> invalidFileErrorMsg,
                                                         final LocalizableMessageDescriptor.Arg3<Object, Object, Object> errorAccessMsg)
            throws ArgumentException {
        // Checked first, so a missing or non-readable file gets invalidFileErrorMsg instead of the
        // generic access message.
        validatePathToExistingReadableFile(keyStorePath, invalidFileErrorMsg);

        try {
            return KeyManagers.loadKeyStore(keyStorePath, keyStorePassword, keyStoreType.toString());
        } catch (final IOException | GeneralSecurityException e) {
            // Load and security failures are both reported with the store type and path.
            throw new ArgumentException(errorAccessMsg.get(keyStoreType, keyStorePath, e));
        }
    }

    /**
     * Base class of all key stores.
     */
    public static abstract class KeyStoreModel {
        final StoreType keyStoreType;
        final PasswordProvider passwordProvider;
        /**
         * Not final: ExistingKeyStore sets it, and it stays null for PKCS11.
         */
        Path keyStoreFilePath;
        final List<String> certificateAliases = new ArrayList<>();

        KeyStoreModel(final StoreType keyStoreType, final PasswordProvider storePasswordProvider) {
            // A null storePasswordProvider fails here. The unprotected provider is a non-null
            // object, so it passes this check.
            this.keyStoreType = Objects.requireNonNull(keyStoreType, "keystore type can not be null");
            this.passwordProvider = Objects.requireNonNull(storePasswordProvider);
        }

        final Collection<String> getCertificateAliases() {
            return certificateAliases;
        }

        final Path getKeyStoreFilePath() {
            return keyStoreFilePath;
        }

        /**
         * The provider name is the store type, so at most one provider is created for each store
         * type.
         */
        final String getKeyManagerProviderName() {
            return keyStoreType.toString();
        }

        abstract void validate() throws ArgumentException;

        /**
         * Creates and enables a key manager provider in the configuration that targets this
         * store.
         *
         * @param config
         *            the configuration to update with the store configuration
         * @param instancePath
         *            the server instance path where the keystore may hold
         * @throws SetupException
         *             an error occurred creating the key manager provider
         */
        abstract void configure(RootCfgClient config, Path instancePath) throws SetupException;
    }

    /**
     * Abstract base class of all existing keystores that tools accept as input. This includes
     * file-based and PKCS11 hardware based key stores.
     */
    public static abstract class ExistingKeyStore extends KeyStoreModel {
        private ExistingKeyStore(final StoreType keyStoreType,
                                 final PasswordProvider passwordProvider,
                                 final Path keyStoreFilePath) {
            super(keyStoreType, passwordProvider);
            this.keyStoreFilePath = keyStoreFilePath;
        }

        /**
         * Append the provided {@code aliases} to the list of certificate aliases to use
         * for this key store. A certificate is used in Directory Server as a public key
         * material. By default, if not provided, the
         * {@link #validateAndListKeyStoreAliases()} validation step will provide the
         * certificate using some heuristic.
         *
         * @param aliases
         *            the aliases of the certificate in the key store
         * @return this ExistingKeyStore to allow method chaining
         */
        public final ExistingKeyStore addCertificateAliases(final String... aliases) {
            // Null elements are not rejected here; they fail later as aliases that cannot be
            // found.
            return addCertificateAliases(Arrays.asList(Objects.requireNonNull(aliases)));
        }

        /**
         * Append the provided {@code aliases} to the list of certificate aliases to use
         * for this key store. A certificate is used in Directory Server as a public key
         * material. By default, if not provided, the
         * {@link #validateAndListKeyStoreAliases()} validation step will provide the
         * certificate using some heuristic.
         *
         * @param aliases
         *            the aliases of the certificate in the key store
         * @return this ExistingKeyStore to allow method chaining
         */
        public final ExistingKeyStore addCertificateAliases(final List<String> aliases) {
            // Aliases are appended, not replaced, and duplicates are kept.
            this.certificateAliases.addAll(Objects.requireNonNull(aliases));
            return this;
        }

        /**
         * Checks that the key store model is valid.
         *
         * @throws ArgumentException
         *             in case some certificate aliases were provided but are not
         *             found in the keystore.
         */
        @Override
        final void validate() throws ArgumentException {
            final List<String> keyStoreAliases = validateAndListKeyStoreAliases();

            // With no alias given, the count covers every entry, not only private keys. A store
            // holding one key pair and one trusted certificate has two aliases and therefore
            // requires an explicit alias.
            if (certificateAliases.isEmpty()) {
                final int nbAliasesInKeyStore = keyStoreAliases.size();
                if (nbAliasesInKeyStore > 1) {
                    throw new ArgumentException(ERR_SETUP_MUST_PROVIDE_CERTNICKNAME.get(keyStoreAliases));
                } else if (nbAliasesInKeyStore == 1) {
                    // The only alias is adopted here, which changes certificateAliases. A later
                    // call then takes the provided-alias branch.
                    certificateAliases.add(keyStoreAliases.get(0));
                }
            } else {
                for (final String providedCertAlias : certificateAliases) {
                    // Aliases are matched case-insensitively. The provided spelling is the one
                    // kept and later configured.
                    if (!containsIgnoreCase(keyStoreAliases, providedCertAlias)) {
                        throw new ArgumentException(
                                ERR_SETUP_CERTNICKNAME_NOT_FOUND.get(providedCertAlias, keyStoreAliases));
                    }
                }
            }
        }

        /**
         * Returns every alias in the store, but only after checking that at least one of them is a
         * usable private key entry.
         */
        final List<String> validateKeyStoreEntries(final KeyStore keyStore) throws KeyStoreException, ArgumentException {
            final List<String> keyStoreAliases = Collections.list(keyStore.aliases());
            boolean atLeastOnePrivateKeyEntry = false;
            for (final String alias : keyStoreAliases) {
                // Every alias is probed. A single readable private key is enough to pass.
                atLeastOnePrivateKeyEntry |= isReadablePrivateKeyEntry(keyStore, alias);
            }

            if (!atLeastOnePrivateKeyEntry) {
                throw new ArgumentException(ERR_SETUP_NO_PRIVATE_KEY_IN_KEYSTORE.get(keyStoreFilePath));
            }
            return keyStoreAliases;
        }

        public abstract List<String> validateAndListKeyStoreAliases() throws ArgumentException;

        abstract boolean isReadablePrivateKeyEntry(final KeyStore keyStore, final String alias)
                throws KeyStoreException;
    }

    /**
     * Abstract class for existing file-based key stores.
     */
    private static abstract class ExistingFileBasedKeyStore extends ExistingKeyStore {
        private ExistingFileBasedKeyStore(final StoreType keyStoreType,
                                          final PasswordProvider passwordProvider,
                                          final Path keyStoreFilePath) {
            super(keyStoreType, passwordProvider,
                    Objects.requireNonNull(keyStoreFilePath, "keystore path can not be null"));
            // This rejects the unprotected provider, whose getPassword() returns null. PKCS11
            // stores have no such check.
            Reject.ifTrue(passwordProvider.getPassword() == null,
                    "Existing file based keystore password provider cannot be unprotected");
        }

        @Override
        public final List<String> validateAndListKeyStoreAliases()
                throws ArgumentException {
            // A missing or unreadable file is reported before any attempt to open it. The store
            // password is reused for the key entries in isReadablePrivateKeyEntry.
            final KeyStore keyStore = loadExistingKeyStore(keyStoreType, keyStoreFilePath,
                    passwordProvider.getPassword(), ERR_SETUP_UNABLE_TO_READ_KEYSTORE_FILE,
                    ERR_SETUP_ACCESSING_KEYSTORE);
            try {
                return validateKeyStoreEntries(keyStore);
            } catch (final KeyStoreException e) {
                throw new ArgumentException(ERR_SETUP_ACCESSING_KEYSTORE_ENTRIES
                        .get(keyStoreType, keyStoreFilePath, e));
            }
        }

        @Override
        final boolean isReadablePrivateKeyEntry(final KeyStore keyStore, final String alias)
                throws KeyStoreException {
            if (!keyStore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
                return false;
            }
            try {
                // The key is read with the store password, so a key protected by a different
                // password counts as unreadable. Any failure is reported as "not readable" rather
                // than propagated.
                return keyStore.getKey(alias, passwordProvider.getPassword()) != null;
            } catch (final Exception e) {
                return false;
            }
        }

        @Override
        final void configure(final RootCfgClient config, final Path instancePath) throws SetupException {
            try {
                final FileBasedKeyManagerProviderCfgClient keyManagerProviderCfg =
                        config.createKeyManagerProvider(FileBasedKeyManagerProviderCfgDefn.getInstance(),
                                getKeyManagerProviderName(), null);
                keyManagerProviderCfg.setEnabled(newValue(true));
                keyManagerProviderCfg.setKeyStoreType(newValue(getKeyManagerProviderName()));
                keyManagerProviderCfg.setKeyStoreFile(newValue(getKeyStoreFilePath().toString()));
                // The PIN reference is set before commit, so store and PIN reach the configuration
                // in one commit. A clear-text provider writes its PIN file at this point.
                passwordProvider.configure(instancePath,
                        new PasswordFileConfig(KEYSTORE_PIN_FILE_RELATIVE_PATH) {
                    @Override
                    void setPasswordFile(final String filePath) {
                        keyManagerProviderCfg.setKeyStorePin(newFileExpression(filePath));
                    }
                });
                keyManagerProviderCfg.commit();
            } catch (final LdapException | AdminException e) {
                throw new SetupException(ERR_SETUP_CANNOT_ENABLE_KEYMANAGER.get(e), e);
            }
        }
    }

    /**
     * Concrete class used for PKCS11 hardware key stores.
     */
    static final class Pkcs11KeyStore extends ExistingKeyStore {
        private Pkcs11KeyStore(final PasswordProvider passwordProvider) {
            // A PKCS11 store has no file. keyStoreFilePath stays null, and getKeyStoreFilePath()
            // returns null for it.
            super(StoreType.PKCS11, passwordProvider, null);
        }

        @Override
        public List<String> validateAndListKeyStoreAliases()
                throws ArgumentException {
            try {
                // The token is opened by type and password only. An unprotected provider passes a
                // null password through.
                return validateKeyStoreEntries(
                        KeyManagers.loadKeyStore(keyStoreType.toString(), passwordProvider.getPassword()));
            } catch (final KeyStoreException e) {
                throw new ArgumentException(ERR_SETUP_ACCESSING_PKCS11_KEYSTORE.get(e));
            }
        }

        @Override
        boolean isReadablePrivateKeyEntry(final KeyStore keyStore, final String alias)
                throws KeyStoreException
        {
            // Only the entry type is checked here; the key itself is never read from the token.
            return keyStore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class);
        }

        @Override
        void configure(final RootCfgClient config, final Path instancePath) throws SetupException {
            try {
                Pkcs11KeyManagerProviderCfgClient keyManagerProviderCfg =
                        config.createKeyManagerProvider(Pkcs11KeyManagerProviderCfgDefn.getInstance(),
                                getKeyManagerProviderName(), null);
                keyManagerProviderCfg.setEnabled(newValue(true));
                // The PKCS11 provider gets only the enabled flag and a PIN reference. No store
                // type or file is set.
                passwordProvider.configure(instancePath,
                        new PasswordFileConfig(KEYSTORE_PIN_FILE_RELATIVE_PATH) {
                    @Override
                    void setPasswordFile(final String filePath) {
                        keyManagerProviderCfg.setKeyStorePin(newFileExpression(filePath));
                    }
                });
                keyManagerProviderCfg.commit();
            } catch (final LdapException | AdminException e) {
                throw new SetupException(ERR_SETUP_CANNOT_CREATE_PKCS11_KEYMANAGER.get(e), e);
            }
        }
    }

    /**
     * A file-based JKS key store.
     */
    private static final class JksKeyStore extends ExistingFileBasedKeyStore {
        private JksKeyStore(final Path keyStorePath, final PasswordProvider passwordProvider) {
            super(StoreType.JKS, passwordProvider, keyStorePath);
        }
    }

    /**
     * A file-based JCEKS key store.
     */
    private static final class JceksKeyStore extends ExistingFileBasedKeyStore {
        private JceksKeyStore(final Path keyStorePath, final PasswordProvider passwordProvider) {
            super(StoreType.JCEKS, passwordProvider, keyStorePath);
        }
    }

    /**
     * A file-based PKCS12 key store.
     */
    private static final class Pkcs12KeyStore extends ExistingFileBasedKeyStore {
        private Pkcs12KeyStore(final Path keyStorePath, final PasswordProvider passwordProvider) {
            super(StoreType.PKCS12, passwordProvider, keyStorePath);
        }
    }

    /**
     * Returns an existing JKS trust store which will be accessed using the provided
     * {@code passwordProvider}.
     *
     * @param trustStorePath
     *            the absolute path to the trust store
     * @param passwordProvider
     *            the password provider used to access the trust store
     * @return the existing JKS trust store.
     * @throws ArgumentException
     *             In case the trust store could not be loaded
     */
    public static TrustStoreModel jksTrustStore(final String trustStorePath,
            final PasswordProvider passwordProvider)
            throws ArgumentException {
        return jksTrustStore(Paths.get(Objects.requireNonNull(trustStorePath)), passwordProvider);
    }

    /**
     * Returns an existing JKS trust store which will be accessed using the provided
     * {@code passwordProvider}.
     *
     * @param trustStorePath
     *            the absolute path to the trust store
     * @param passwordProvider
     *            the password provider used to access the trust store
     * @return the existing JKS trust store.
     * @throws ArgumentException
     *             In case the trust store could not be loaded
     */
    public static TrustStoreModel jksTrustStore(final Path trustStorePath,
            final PasswordProvider passwordProvider)
            throws ArgumentException {
        return new ExistingTrustStoreModel(StoreType.JKS, trustStorePath, passwordProvider);
    }

    /**
     * Returns an existing JCEKS trust store which will be accessed using the provided
     * {@code passwordProvider}.
     *
     * @param trustStorePath
     *            the absolute path to the trust store
     * @param passwordProvider
     *            the password provider used to access the trust store
     * @return the existing JCEKS trust store.
     * @throws ArgumentException
     *             In case the trust store could not be loaded
     */
    public static TrustStoreModel jceksTrustStore(final String trustStorePath,
            final PasswordProvider passwordProvider)
            throws ArgumentException {
        return jceksTrustStore(Paths.get(Objects.requireNonNull(trustStorePath)), passwordProvider);
    }

    /**
     * Returns an existing JCEKS trust store which will be accessed using the provided
     * {@code passwordProvider}.
     *
     * @param trustStorePath
     *            the absolute path to the trust store
     * @param passwordProvider
     *            the password provider used to access the trust store
     * @return the existing JCEKS trust store.
     * @throws ArgumentException
     *             In case the trust store could not be loaded
     */
    public static TrustStoreModel jceksTrustStore(final Path trustStorePath,
            final PasswordProvider passwordProvider)
            throws ArgumentException {
        return new ExistingTrustStoreModel(StoreType.JCEKS, trustStorePath, passwordProvider);
    }

    /**
     * Returns an existing PKCS12 trust store which will be accessed using the provided
     * {@code passwordProvider}.
     *
     * @param trustStorePath
     *            the absolute path to the trust store
     * @param passwordProvider
     *            the password provider used to access the trust store
     * @return the existing PKCS12 trust store.
     * @throws ArgumentException
     *             In case the trust store could not be loaded
     */
    public static TrustStoreModel pkcs12TrustStore(final String trustStorePath,
            final PasswordProvider passwordProvider)
            throws ArgumentException {
        return pkcs12TrustStore(Paths.get(Objects.requireNonNull(trustStorePath)), passwordProvider);
    }

    /**
     * Returns an existing PKCS12 trust store which will be accessed using the provided
     * {@code passwordProvider}.
     *
     * @param trustStorePath
     *            the absolute path to the trust store
     * @param passwordProvider
     *            the password provider used to access the trust store
     * @return the existing PKCS12 trust store.
     * @throws ArgumentException
     *             In case the trust store could not be loaded
     */
    public static TrustStoreModel pkcs12TrustStore(final Path trustStorePath,
            final PasswordProvider passwordProvider)
            throws ArgumentException {
        return new ExistingTrustStoreModel(StoreType.PKCS12, trustStorePath, passwordProvider);
    }

    /**
     * Returns a trust store model that relies on the JVM default trust store.
     *
     * @return a JVM default trust store.
     */
    public static TrustStoreModel jvmTrustStore() {
        return new JvmTrustStoreModel();
    }

    /**
     * Returns a blind trust store. A blind trust manager provider will be
     * created which will blindly trust the server certificate.
     *
     * @return a blind trust store.
     */
    public static TrustStoreModel blindTrust() {
        return new BlindTrustStoreModel();
    }

    /**
     * Base class of all trust stores.
     */
    public static abstract class TrustStoreModel {
        TrustStoreModel() {}

        /**
         * Creates and enables a trust manager provider in the configuration that targets this
         * store.
         *
         * @param config
         *            the configuration to update with the store configuration
         * @param instancePath
         *            the server instance path where the truststore may hold password/PIN
         * @throws SetupException
         *             an error occurred creating the trust manager provider
         */
        abstract void configure(RootCfgClient config, Path instancePath) throws SetupException;

        abstract String getTrustManagerProviderName();
    }

    /**
     * An existing trust store that can be accessed using a password.
     */
    static final class ExistingTrustStoreModel extends TrustStoreModel {
        private final StoreType trustStoreType;
        private final Path trustStorePath;
        private final PasswordProvider passwordProvider;

        private ExistingTrustStoreModel(final StoreType type,
                                        final Path path,
                                        final PasswordProvider passwordProvider)
                                                throws ArgumentException {
            this.trustStoreType = Objects.requireNonNull(type);
            this.trustStorePath = Objects.requireNonNull(path);
            // The store is loaded only to prove it opens with this password, and the KeyStore is
            // then discarded. A missing or unreadable file fails at construction rather than in
            // configure().
            this.passwordProvider = Objects.requireNonNull(passwordProvider);
            // Check that the truststore can be loaded.
            Security.loadExistingKeyStore(trustStoreType, path, passwordProvider.getPassword(),
                    ERR_SETUP_FILE_TRUSTSTORE, ERR_SETUP_ACCESSING_TRUSTSTORE);
        }

        @Override
        void configure(final RootCfgClient config, final Path instancePath) throws SetupException {
            try {
                final FileBasedTrustManagerProviderCfgClient trustManagerProviderCfg =
                        config.createTrustManagerProvider(FileBasedTrustManagerProviderCfgDefn.getInstance(),
                                getTrustManagerProviderName(), null);
                trustManagerProviderCfg.setEnabled(newValue(true));
                trustManagerProviderCfg.setTrustStoreType(newValue(trustStoreType.toString()));
                trustManagerProviderCfg.setTrustStoreFile(newValue(trustStorePath.toString()));
                passwordProvider.configure(instancePath,
                        new PasswordFileConfig(TRUSTSTORE_PIN_FILE_RELATIVE_PATH) {
                    @Override
                    void setPasswordFile(final String filePath) {
                        trustManagerProviderCfg.setTrustStorePin(newFileExpression(filePath));
                    }
                });
                trustManagerProviderCfg.commit();
            } catch (final LdapException | AdminException e) {
                // The cause is carried only inside the message, not chained as a cause.
                throw new SetupException(ERR_SETUP_CREATING_FILE_BASED_TRUST_MANAGER_PROVIDER.get(e));
            }
        }

        @Override
        String getTrustManagerProviderName() {
            return trustStoreType.toString();
        }
    }

    /**
     * A trust store model that use the JVM default trust store.
     */
    private static final class JvmTrustStoreModel extends TrustStoreModel {
        @Override
        void configure(final RootCfgClient config, final Path instancePath) {
            // Nothing to do
        }

        @Override
        String getTrustManagerProviderName() {
            // No provider is created for the JVM store; only this name is reported.
            return "JVM Trust Manager";
        }
    }

    /**
     * The trust manager that blindly trust all certificates it receives.
     */
    static final class BlindTrustStoreModel extends TrustStoreModel {
        @Override
        void configure(final RootCfgClient config, final Path instancePath) throws SetupException {
            // The provider name is read once so that the error message names the same provider.
            final String name = getTrustManagerProviderName();
            try {
                final TrustManagerProviderCfgClient blindTrustManager = config.createTrustManagerProvider(
                        BlindTrustManagerProviderCfgDefn.getInstance(),
                        name,
                        null);
                blindTrustManager.setEnabled(newValue(true));
                blindTrustManager.commit();
            } catch (final LdapException | AdminException e) {
                throw new SetupException(ERR_SETUP_ENABLING_TRUST_MANAGER_PROVIDER.get(name, e));
            }
        }

        @Override
        String getTrustManagerProviderName() {
            return "Blind Trust";
        }
    }

    abstract static class CommunicationSecurityStrategy {
        final void configure(final RootCfgClient config,
                             final Path instancePath,
                             final String fullyQualifiedHostName,
                             final DeploymentId deploymentId)
                                     throws SetupException {
            // User key and trust store providers are created first and outside the try. Their
            // SetupException therefore propagates unwrapped and stops setup before the deployment
            // key store file exists.
            configureAdditionalKeyManagersIfNeeded(config, instancePath);
            try {
                // The deployment key store gets a new random password on every run. The password
                // is written only to the PIN file below, so that file and config/keystore must
                // always be kept together.
                final char[] keyStorePwd = generateRandomPassword();
                final KeyStore keyStore = KeyManagers.loadKeyStore("PKCS12", keyStorePwd);
                addSslKeysToKeyStoreIfNeeded(fullyQualifiedHostName, deploymentId, keyStore, keyStorePwd);
                final Pair<PrivateKey, X509Certificate> masterKeyPair = deploymentId.getMasterKeyPair();
                final X509Certificate[] masterKeyCertificateChain = { masterKeyPair.getSecond() };
                // The master key entry is added for every strategy. It uses the store password and
                // a one-element chain holding its own certificate.
                keyStore.setKeyEntry("master-key", masterKeyPair.getFirst(), keyStorePwd, masterKeyCertificateChain);
                // This path is kept relative, so the configuration refers to config/keystore under
                // the instance. Only the file write below uses the resolved path.
                final Path keyStoreRelativePath = Paths.get("config", "keystore");
                final Path fileName = instancePath.resolve(keyStoreRelativePath);
                // createFile fails when config/keystore already exists, so a second run on the
                // same instance ends in a SetupException. That happens before the PIN file or any
                // provider for the deployment key store is created.
                Files.createFile(fileName);
                try (final OutputStream out = Files.newOutputStream(fileName)) {
                    keyStore.store(out, keyStorePwd);
                }
                // Written after the key store file and holding the same random password. The key
                // manager and trust manager providers both read the password from this file.
                SetupUtils.createProtectedFile(
                        instancePath.resolve(
                                DEPLOYMENT_KEYSTORE_PIN_FILE_RELATIVE_PATH),
                                String.valueOf(keyStorePwd));

                // Create a key manager provider that points to the brand new file-based key store
                final FileBasedKeyManagerProviderCfgClient kmCfg =
                        config.createKeyManagerProvider(FileBasedKeyManagerProviderCfgDefn.getInstance(),
                                getCryptoManagerKeyManagerProviderName(), null);
                kmCfg.setEnabled(newValue(true));
                kmCfg.setKeyStoreType(newValue(StoreType.PKCS12.toString()));
                // Relative to the instance, unlike user key stores, which are configured with the
                // path they were given.
                kmCfg.setKeyStoreFile(newValue(keyStoreRelativePath.toString()));
                kmCfg.setKeyStorePin(
                        newFileExpression(DEPLOYMENT_KEYSTORE_PIN_FILE_RELATIVE_PATH.toString()));
                kmCfg.commit();
                // Runs last, so any trust manager created here points at a key store file and PIN
                // file that have already been written.
                addTrustManagerProviderIfNeeded(config, keyStoreRelativePath, DEPLOYMENT_KEYSTORE_PIN_FILE_RELATIVE_PATH);
            } catch (final IOException | GeneralSecurityException | AdminException e) {
                throw new SetupException(ERR_SETUP_DEPLOYMENT_ID_ADD_KEYSTORE.get(e), e);
            }
        }

        abstract void configureAdditionalKeyManagersIfNeeded(RootCfgClient config, Path instancePath) throws SetupException;

        abstract void addSslKeysToKeyStoreIfNeeded(final String fullyQualifiedHostName,
                final DeploymentId deploymentId, final KeyStore keyStore, final char[] keyStorePwd)
                throws KeyStoreException;

        abstract void addTrustManagerProviderIfNeeded(final RootCfgClient config,
                final Path keyStoreRelativePath, Path keyStorePinRelativePath)
                throws LdapException, AdminException;

        abstract Collection<String> getCertificateAliases();

        abstract String getKeyManagerProviderName();

        abstract String getTrustManagerProviderName();

        abstract String getCryptoManagerKeyManagerProviderName();
    }

    /**
     * Configure SSL based on data provided by the {@link DeploymentId}.
     */
    static final class UseDeploymentId extends CommunicationSecurityStrategy {
        @Override
        void configureAdditionalKeyManagersIfNeeded(final RootCfgClient config, final Path instancePath) { /* nothing to do */ }

        @Override
        void addSslKeysToKeyStoreIfNeeded(final String fullyQualifiedHostName,
                final DeploymentId deploymentId, final KeyStore keyStore, final char[] keyStorePwd)
                throws KeyStoreException {
            final Collection<String> dnsNames = computeDnsNames(fullyQualifiedHostName);
            final Pair<PrivateKey, X509Certificate> sslKeyPair =
                    deploymentId.generateSslKeyPair(CERTIFICATE_SUBJECT_DN, dnsNames);
            final X509Certificate[] certificateChain = {sslKeyPair.getSecond()};
            // This alias must match getCertificateAliases(). The private key uses the same
            // password as the store.
            keyStore.setKeyEntry("ssl-key-pair", sslKeyPair.getFirst(), keyStorePwd, certificateChain);
            // The root CA certificate is stored as a trusted entry so that the same file can serve
            // as the trust store in addTrustManagerProviderIfNeeded.
            keyStore.setCertificateEntry("ca-cert", deploymentId.getRootCaCertificate());
        }

        /**
         * Examples: "localhost" gives [localhost]; "host1" gives [host1, localhost];
         * "ds.example.com" gives [ds, ds.example.com, localhost]. A null name fails with
         * NullPointerException at split.
         */
        private Collection<String> computeDnsNames(final String fqdn) {
            final String localhostDnsName = "localhost";
            if (localhostDnsName.equals(fqdn)) {
                return singletonList(localhostDnsName);
            }
            // A trailing dot is dropped by split, so "host." has one member and gives [host.,
            // localhost].
            final String[] members = fqdn.split("\\.");
            if (members.length <= 1) {
                return Arrays.asList(fqdn, localhostDnsName);
            }

            return Arrays.asList(members[0], fqdn, localhostDnsName);
        }

        @Override
        void addTrustManagerProviderIfNeeded(final RootCfgClient config, final Path keyStoreRelativePath,
                Path keyStorePinRelativePath) throws AdminException, LdapException {
            // Create a trust manager provider in the configuration
            final FileBasedTrustManagerProviderCfgClient tmCfg =
                    config.createTrustManagerProvider(FileBasedTrustManagerProviderCfgDefn.getInstance(),
                            getTrustManagerProviderName(),
                            null);
            // The trust store is the same PKCS12 file and PIN file as the key manager, given as
            // paths relative to the instance.
            tmCfg.setEnabled(newValue(true));
            tmCfg.setTrustStoreType(newValue(StoreType.PKCS12.toString()));
            tmCfg.setTrustStoreFile(newValue(keyStoreRelativePath.toString()));
            tmCfg.setTrustStorePin(newFileExpression(keyStorePinRelativePath.toString()));
            tmCfg.commit();
        }

        @Override
        Collection<String> getCertificateAliases() {
            return singletonList("ssl-key-pair");
        }

        @Override
        String getKeyManagerProviderName() {
            return getCryptoManagerKeyManagerProviderName();
        }

        @Override
        String getTrustManagerProviderName() {
            return getCryptoManagerKeyManagerProviderName();
        }

        /**
         * The crypto manager, SSL key manager and trust manager names are all "PKCS12". All of
         * them point at the single deployment key store at config/keystore.
         */
        @Override
        String getCryptoManagerKeyManagerProviderName() {
            return StoreType.PKCS12.toString();
        }
    }

    /**
     * Configure SSL based on data provided by existing keystore and truststore.
     */
    static final class UseExistingCertificates extends CommunicationSecurityStrategy {
        /**
         * Kept apart from the store-type names used for user key stores. A user PKCS12 key store
         * already takes the provider name "PKCS12", so the deployment key store needs a different
         * one.
         */
        private static final String CRYPTO_MANAGER_KEY_MANAGER_PROVIDER_NAME = "Crypto Manager";

        private final KeyStoreModel keyStore;
        private final TrustStoreModel trustStore;

        /**
         * The existing certificates strategy has direct access to the existing keystore and trust store.
         *
         * @param keyStore
         *            the key store to setup in the configuration
         * @param trustStore
         *            the trust store to setup in the configuration
         * @throws ArgumentException
         *            In case some certificate aliases were provided but are not
         *            found in the keystore.
         */
        UseExistingCertificates(final KeyStoreModel keyStore, final TrustStoreModel trustStore)
                throws ArgumentException {
            this.keyStore = Objects.requireNonNull(keyStore, "keystore cannot be null");
            this.trustStore = Objects.requireNonNull(trustStore, "truststore cannot be null");
            // Validation runs here, so aliases must be added to the key store before this strategy
            // is built. A sole alias is filled in at this point.
            keyStore.validate();
        }

        @Override
        void configureAdditionalKeyManagersIfNeeded(final RootCfgClient config, final Path instancePath)
                throws SetupException {
            // The user key store and trust store providers are created before the crypto manager
            // key store.
            keyStore.configure(config, instancePath);
            trustStore.configure(config, instancePath);
        }

        @Override
        void addSslKeysToKeyStoreIfNeeded(final String fullyQualifiedHostName,
                final DeploymentId deploymentId, final KeyStore keyStore, final char[] keyStorePwd) {
            // nothing to do
        }

        @Override
        void addTrustManagerProviderIfNeeded(final RootCfgClient config, final Path keyStoreRelativePath,
                Path keyStorePinRelativePath) {
            // nothing to do
        }

        @Override
        public Collection<String> getCertificateAliases() {
            return keyStore.getCertificateAliases();
        }

        @Override
        String getKeyManagerProviderName() {
            return keyStore.getKeyManagerProviderName();
        }

        @Override
        String getTrustManagerProviderName() {
            return trustStore.getTrustManagerProviderName();
        }

        @Override
        String getCryptoManagerKeyManagerProviderName() {
            return CRYPTO_MANAGER_KEY_MANAGER_PROVIDER_NAME ;
        }
    }

    /**
     * Private constructor.
     */
    private Security()
    {
        // nothing to do
    }
}
