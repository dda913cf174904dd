package org.braledex.opendj.tools.dsrepl;

import static com.braledex.opendj.cli.ReturnCode.CLIENT_SIDE_PARAM_ERROR;
import static java.nio.file.Files.exists;
import static java.nio.file.Files.isDirectory;
import static org.braledex.opendj.ldap.ModificationType.REPLACE;
import static org.braledex.opendj.setup.model.Installation.instanceConfigFilePath;
import static org.evdevex.messages.ServerMessages.*;
import static org.evdevex.server.util.StaticUtils.isServerRunning;

import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.Tool;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Clock;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.opendj.config.server.ConfigException;
import org.braledex.opendj.ldap.Attribute;
import org.braledex.opendj.ldap.Base64;
import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.ByteStringBuilder;
import org.braledex.opendj.ldap.ByteStringReader;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.LinkedHashMapEntry;
import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.ldap.messages.ModifyRequest;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.server.config.meta.ReplicationServerCfgDefn.ChangelogEnabled;
import org.braledex.opendj.server.config.server.ReplicationServerCfg;
import org.braledex.opendj.server.config.server.ReplicationSynchronizationProviderCfg;
import org.braledex.util.Action;
import org.evdevex.server.api.LocalBackend;
import org.evdevex.server.core.DirectoryServer;
import org.evdevex.server.core.DirectoryServer.InitializationBuilder;
import org.evdevex.server.core.ModifyOperation;
import org.evdevex.server.core.ServerContext;
import org.evdevex.server.replication.common.GenerationId;
import org.evdevex.server.replication.common.ReplicationServerId;
import org.evdevex.server.replication.server.changelog.api.ChangelogException;
import org.evdevex.server.replication.server.changelog.file.ReplicationEnvironment;
import org.evdevex.server.tools.BackendToolUtils;
import org.evdevex.server.types.InitializationException;

/**
 * Disaster recovery subcommand.
 */
final class DisasterRecoverySubCommand implements DsReplSubCommand {
    private static final String DS_SYNC_STATE = "ds-sync-state";
    private static final String DS_SYNC_GEN_ID = "ds-sync-generation-id";
    private final Dn baseDn;
    private final DisasterRecoveryAction action;

    private DisasterRecoveryId disasterRecoveryId;

    private final Tool tool;

    /** Disaster recovery action to summarize the chosen option. */
    enum DisasterRecoveryCommand {
        /** Compute a generation ID for local server and print it. */
        GENERATE_RECOVERY_ID,
        /** Use this generation ID for the local server. */
        GENERATED_ID,
        /** Use a given user generated ID for the local server. */
        USER_GENERATED_ID;

        /**
         * Enum constants are single shared instances, so this value is shared by every user of the
         * constant. The constructor reads it, so it must be set just before the subcommand is
         * built.
         */
        String argument;

        /**
         * Set this command argument to the given {@code argument}.
         *
         * @return this for chaining
         */
        DisasterRecoveryCommand withArgument(String argument) {
            this.argument = argument;
            return this;
        }
    }

    /**
     * Helper class to use basic strategy on the different forms of disaster recovery id. When adding a new dsreplication
     * sub-command to start disaster recovery, one class MUST extend this class and instantiate it in the {@link
     * DisasterRecoverySubCommand#DisasterRecoverySubCommand(DisasterRecoveryCommand, Dn, Tool)} constructor.
     */
    private static abstract class DisasterRecoveryAction {
        DisasterRecoveryId disasterRecoveryId;

        /**
         * Run if specified, the prologue of the disaster recovery action: Compute the disaster recovery action for
         * {@code UserGeneratedIdAction} arguments or ask for user confirmation if some id can be re-generated. In the
         * first two cases, it may print some information to inform the user using the {@link Tool} instance stored by
         * the main class.
         *
         * @return {@code true} if the process should continue, {@code false} otherwise.
         * @throws ClientException
         *         If any unexpected error occurred triggering local client exception.
         */
        abstract boolean generateRecoveryIdAndContinue(boolean isReplica, LocalBackend<?> backend)
                throws ClientException;

        /**
         * Run if specified, to check and get the disaster recovery id for this action. It may be pre-computed or
         * specified by the user as in case of {@code GeneratedIdAction} and {@code UserGeneratedIdAction} sub-command
         * options.
         *
         * @throws ClientException
         *         If any unexpected error occurred triggering local client exception.
         */
        DisasterRecoveryId checkAndGetDisasterRecoveryId(boolean isReplica, LocalBackend<?> backend)
                throws ClientException {
            return disasterRecoveryId;
        }

        /**
         * Run if specified, to epilogue of the disaster recovery action: print information about disaster recovery id
         * if computed as needed through the {@link Tool} instance kept in the main class.
         */
        void printDisasterRecoveryIdIfNecessary() {
            // Nothing to print by default.
        }
    }

    /** Disaster recovery action manager for the 'generate-recovery-id' sub-command option. */
    private final class GenerateRecoveryIdAction extends DisasterRecoveryAction {
        @Override
        boolean generateRecoveryIdAndContinue(
                final boolean isReplica, final LocalBackend<?> backend) throws ClientException {
            try {
                if (!isReplica) {
                    // The id is derived from local backend data, so a server with only a
                    // replication server cannot generate one.
                    throw reportError(ERR_DSREPL_DR_INIT_NEED_DS.get());
                }
                // Inside this lambda, disasterRecoveryId is the field inherited from
                // DisasterRecoveryAction, not the outer class field. The inherited
                // checkAndGetDisasterRecoveryId returns it.
                return askForConfirmationAndPerformAction(() -> disasterRecoveryId =
                        DisasterRecoveryId.computeUniqueDisasterRecoveryId(backend, baseDn));
            } catch (final LdapException e) {
                throw reportError(ERR_DSREPL_DR_CANNOT_COMPUTE_DR_ID.get(baseDn, e), e);
            }
        }

        @Override
        void printDisasterRecoveryIdIfNecessary() {
            if (tool.mayPrompt()) {
                tool.println(INFO_DSREPL_DR_COMPUTED_ID_INTRO.get());
                // This prints the inherited field set during generateRecoveryIdAndContinue.
                tool.printlnNoWrap(INFO_DSREPL_DR_COMPUTED_ID_FULL_COMMAND.get(baseDn, disasterRecoveryId));
            } else {
                tool.printlnNoWrap(INFO_DSREPL_DR_COMPUTED_ID_NO_PROMPT.get(disasterRecoveryId));
            }
        }
    }

    /** Disaster recovery action manager for the 'generated-id' sub-command option. */
    private class GeneratedIdAction extends DisasterRecoveryAction {
        String drId;

        GeneratedIdAction(final String drId) {
            this.drId = drId;
        }

        @Override
        boolean generateRecoveryIdAndContinue(final boolean isReplica, final LocalBackend<?> backend) {
            return true;
        }

        @Override
        DisasterRecoveryId checkAndGetDisasterRecoveryId(
                final boolean isReplica, final LocalBackend<?> backend) throws ClientException {
            // On a server that is only a replication server, backend is null. In that case only
            // the base DN part of the id is checked.
            disasterRecoveryId = DisasterRecoveryId.valueOf(drId);
            try {
                if (!disasterRecoveryId.canBeAppliedTo(baseDn)) {
                    throw reportError(ERR_DSREPL_DOMAIN_DR_ID_INCONSISTENCY.get(baseDn, disasterRecoveryId));
                }
                // The data check needs the local backend, so it only runs on a replica.
                if (isReplica && !disasterRecoveryId.canBeAppliedTo(backend, baseDn)) {
                    throw reportError(ERR_DSREPL_DR_BAD_DATA.get(baseDn));
                }
                return disasterRecoveryId;
            } catch (final LdapException e) {
                throw reportError(ERR_DSREPL_DR_CANNOT_COMPUTE_DR_ID.get(baseDn, e), e);
            }
        }
    }

    /** Disaster recovery action manager for the 'user-generated-id' sub-command option. */
    private class UserGeneratedIdAction extends DisasterRecoveryAction {
        String version;

        UserGeneratedIdAction(final String version) {
            this.version = version;
        }

        @Override
        boolean generateRecoveryIdAndContinue(
                final boolean isReplica, final LocalBackend<?> backend) throws ClientException {
            try {
                if (!isReplica) {
                    throw reportError(ERR_DSREPL_DR_WITH_VERSION_NEED_DS.get(baseDn));
                }
                // A given string always yields the same version. This lets a later run with the
                // same string be detected as already applied.
                final long userVersion = computeVersion(version);
                if (askForConfirmationAndPerformAction(() -> disasterRecoveryId =
                        DisasterRecoveryId.computeLocalDisasterRecoveryId(backend, baseDn, userVersion))
                        && disasterRecoveryId == null) {
                    tool.println(INFO_DSREPL_DR_WITH_VERSION_ALREADY_RUN.get(baseDn, version));
                }
                // false when the user cancelled or this version was already applied. In both cases
                // run() stops before changing anything.
                return disasterRecoveryId != null;
            } catch (final LdapException e) {
                throw reportError(ERR_DSREPL_DR_CANNOT_COMPUTE_DR_ID.get(baseDn, e), e);
            }
        }
    }

    /**
     * Asks for the confirmation to perform the given action if needed (when prompting is enabled) and performs it
     * if accepted.
     *
     * @param action
     *         The action to perform if confirmed by the user.
     * @return True when the given action has been performed. False if the confirmation was cancelled.
     * @throws LdapException
     *         If any unexpected error occurred triggering LDAP exception.
     * @throws ClientException
     *         If any unexpected error occurred triggering local client exception.
     */
    boolean askForConfirmationAndPerformAction(Action<LdapException> action) throws LdapException, ClientException {
        boolean performAction = true;
        // Without prompting, the action runs unconditionally.
        if (tool.mayPrompt()) {
            tool.println(INFO_DSREPL_INIT_ASK_CONFIRMATION_INTRO.get());
            performAction = tool.confirmAction(INFO_DSREPL_INIT_ASK_CONFIRMATION.get(), true);
        }
        if (performAction) {
            action.run();
            return true;
        }
        tool.println(INFO_DSREPL_DR_CANCELED_PROCESS.get());
        return false;
    }

    private long computeVersion(final String value) {
        try {
            final MessageDigest hash = MessageDigest.getInstance("SHA-256");
            final ByteString bytes = ByteString.valueOfBytes(hash.digest(value.getBytes(StandardCharsets.UTF_8)));
            // Only bits 32 to 61 of this value are used when the generation id is built.
            return bytes.toLong();
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Creates a new {@link DisasterRecoverySubCommand} which will start a disaster recovery procedure for the given
     * baseDn.
     *
     * @param action
     *         The action to perform before running the disaster recovery process.
     * @param baseDn
     *         The base DN which will be reset.
     */
    DisasterRecoverySubCommand(final DisasterRecoveryCommand action, final Dn baseDn, final Tool tool) {
        // Set the disaster recovery action strategy from the given command.
        final DisasterRecoveryAction recoveryAction;
        switch (action) {
        case GENERATE_RECOVERY_ID:
            recoveryAction = new GenerateRecoveryIdAction();
            break;
        case GENERATED_ID:
            recoveryAction = new GeneratedIdAction(action.argument);
            break;
        case USER_GENERATED_ID:
            recoveryAction = new UserGeneratedIdAction(action.argument);
            break;
        default:
            // This is a safety net case. If you reach here please fix the action to handle a new enum constant.
            throw new IncompatibleClassChangeError();
        }
        this.action = recoveryAction;
        this.baseDn = baseDn;
        this.tool = tool;
    }

    @Override
    public void run() throws ClientException {
        if (tool.mayPrompt()) {
            tool.println(INFO_DSREPL_DR_STARTED.get(baseDn));
        }

        // The base entry and changelog files are rewritten directly, so the server must be
        // stopped.
        if (isServerRunning(DirectoryServer.getInstance().getEnvironmentConfig())) {
            throw reportError(ERR_SERVER_MUST_NOT_BE_ONLINE.get());
        }

        ServerContext serverContext = null;
        ReplicationSynchronizationProviderCfg replCfg;
        boolean isReplica;
        boolean isReplicationServer;
        try {
            serverContext = new InitializationBuilder(instanceConfigFilePath())
                    .requireStubsForTools()
                    .requireStatelessCryptoServices()
                    .initialize();
            replCfg = (ReplicationSynchronizationProviderCfg) serverContext.getRootConfig()
                    .getSynchronizationProvider("Multimaster synchronization");
            isReplica = hasReplicationDomain(replCfg);
            isReplicationServer = replCfg.hasReplicationServer();
            LocalBackend<?> backend = null;
            // Without a replication domain for baseDn or a replication server, there is nothing to
            // recover.
            if (!isReplica && !isReplicationServer) {
                throw reportError(ERR_DSREPL_DR_WRONG_SERVER.get(baseDn));
            }

            if (isReplica) {
                backend = initializeAndGetBackend(serverContext, baseDn);
                if (backend == null) {
                    throw reportError(ERR_NO_BACKENDS_FOR_BASE.get(baseDn));
                }
            }

            // The user cancelled or the version was already applied. This returns before any data
            // is touched.
            if (!action.generateRecoveryIdAndContinue(isReplica, backend)) {
                return;
            }

            // This must come after generateRecoveryIdAndContinue, which may set the id this
            // returns.
            this.disasterRecoveryId = action.checkAndGetDisasterRecoveryId(isReplica, backend);
            if (isReplica) {
                updateGenIdAndClearDsSyncStateInBaseEntry(backend, serverContext);
            }
            if (isReplicationServer) {
                updateGenIdAndClearChangelogAndCni(serverContext, replCfg);
            }

            tool.println(INFO_DSREPL_DR_ENDED_SUCCESSFULLY.get(baseDn));

            // The id is printed only after every update has succeeded.
            action.printDisasterRecoveryIdIfNecessary();
        } catch (final InitializationException | ConfigException e) {
            throw reportError(ERR_DSREPL_CANNOT_READ_CONFIGURATION.get(e), e);
        } finally {
            if (serverContext != null) {
                serverContext.getBackendConfigManager().shutdownBackends();
            }
        }
    }

    private boolean hasReplicationDomain(final ReplicationSynchronizationProviderCfg replCfg) {
        try {
            // A configuration error is treated as "no domain for this base DN".
            return replCfg.getReplicationDomain(baseDn.toString()) != null;
        } catch (final ConfigException ignored) {
            return false;
        }
    }

    private void updateGenIdAndClearChangelogAndCni(final ServerContext serverContext,
                                                    final ReplicationSynchronizationProviderCfg replCfg)
            throws ClientException {
        final Path changelogDbPath = getChangelogDbPath(serverContext, replCfg);
        ReplicationEnvironment replicationEnv;
        try {
            replicationEnv = ReplicationEnvironment.newReplicationEnvironment(
                    changelogDbPath, ReplicationServerId.nullReplicationServerId(), null, Clock.systemDefaultZone());
            // The domain's changelog directory is deleted before its state is cleared and the new
            // generation id is written. The change number index is cleared last.
            clearDomainChangelogDb(changelogDbPath);
            clearDomainStateAndWriteGenId(changelogDbPath, replicationEnv);
            clearChangeNumberIndexIfNeeded(changelogDbPath, replCfg);
        } catch (ChangelogException e) {
            throw reportError(
                    ERR_DSREPL_DR_CANNOT_CLEAR_CHANGELOG.get(baseDn, changelogDbPath, e), e);
        }
    }

    /**
     * Disaster recovery identifier.
     *
     * <p><i>Note: This class must support construction of older versions disaster recovery id as new versions may be
     * introduced.</i></p>
     */
    static final class DisasterRecoveryId {
        private static final String[] ATTRIBUTES_FOR_ENTRY_CHECKSUM = new String[] {
                "etag",
                "createTimestamp",
                "modifyTimestamp",
                "ds-sync-state"
        };
        private static final byte VERSION_1 = 1;
        static final long LOW_32_BITS_MASK = 0x0000_0000_FFFF_FFFFL;
        /**
         * Bit 62 marks a generation id produced by disaster recovery. Bit 63 is never set, so a
         * tagged id stays positive.
         */
        private static final long DR_GENID_TAG = 0x4000_0000_0000_0000L;
        /**
         * Bits 32 to 61 (30 bits) hold the version. Bits 0 to 31 hold the backend data checksum.
         * For example, tag 0x4000_0000_0000_0000, version bits 0x0000_0001_0000_0000 and checksum
         * 0x1234_5678 combine to 0x4000_0001_1234_5678.
         */
        private static final long DR_GENID_VERSION_MASK = 0x3FFF_FFFF_0000_0000L;

        private final int baseDnChecksum;
        private final GenerationId generationId;

        private DisasterRecoveryId(int baseDnChecksum, GenerationId generationId) {
            this.baseDnChecksum = baseDnChecksum;
            this.generationId = generationId;
        }

        /** @return the checksum of the baseDn associated with this object. */
        int getBaseDnChecksum() {
            return baseDnChecksum;
        }

        /** @return the generation id associated with this object. */
        GenerationId getGenerationId() {
            return generationId;
        }

        /**
         * Compute a checksum for this disaster recovery id identifying a data set. The returned value is version
         * independent to make it easy to compare different versions of disaster recovery id.
         *
         * @return the low 32 bits of the generation id if it carries the disaster recovery tag, the whole generation
         *         id otherwise.
         */
        long computeDataChecksumPart() {
            final long longValue = generationId.longValue();
            // Generation ids without the tag are compared as a whole.
            return (longValue & DR_GENID_TAG) > 0 ? (longValue & LOW_32_BITS_MASK) : longValue;
        }

        private static DisasterRecoveryId valueOf(final String disasterRecoveryId) throws ClientException {
            try {
                // Restore "/" and "+" escaped by toString().
                final StringBuilder drId = new StringBuilder(disasterRecoveryId.replace("_0", "/").replace("_1", "+"));
                // Add back the padding removed by toString().
                while (drId.length() % 4 != 0) {
                    drId.append("=");
                }
                final ByteStringReader reader = ByteString.valueOfBase64(drId.toString()).asReader();
                // The version byte comes first so that other layouts can be decoded under a
                // different case.
                final byte version = reader.readByte();
                switch (version) {
                case VERSION_1:
                    final int baseDnChecksum = reader.readInt();
                    final GenerationId genId = GenerationId.valueOf(reader.readLong());
                    int readChecksum = reader.readInt();

                    // The trailing CRC covers the version, the base DN checksum and the generation
                    // id, so a mistyped id is rejected instead of being applied.
                    if (readChecksum != computeDrIdChecksum(version, baseDnChecksum, genId.longValue())) {
                        throw new ClientException(CLIENT_SIDE_PARAM_ERROR,
                                ERR_DSREPL_DR_INVALID_ID.get(disasterRecoveryId));
                    }

                    return new DisasterRecoveryId(baseDnChecksum, genId);
                default:
                    throw new ClientException(CLIENT_SIDE_PARAM_ERROR, ERR_DSREPL_DR_INVALID_VERSION.get(version));
                }
            } catch (LocalizedIllegalArgumentException | IndexOutOfBoundsException e) {
                throw ClientException.unexpectedError(ERR_DSREPL_DR_INVALID_ID.get(disasterRecoveryId));
            }
        }

        /**
         * Check if this disaster recovery id can be applied to a given domain.
         *
         * @param baseDn
         *         The baseDn of the domain to check.
         * @return {@code true} the given baseDn is the same as the one saved in the disaster recovery id.
         */
        private boolean canBeAppliedTo(final Dn baseDn) {
            return baseDnChecksum == computeChecksum(baseDn);
        }

        /**
         * Check if this disaster recovery id can be applied to the given local backend (mainly using its data).
         *
         * <p>Note: To make sure it is the same as when generated, compute the sample checksum used to compute this
         * disaster recovery id on the given backend and compare it with the checksum part of this disaster recovery
         * id.</p>
         *
         * @param backend
         *         The local backend to check the corresponding data.
         * @param baseDn
         *         The base Dn of the data set to check.
         * @return {@code true} if the sample checksum of the given data set is the same as the checksum saved as part
         *         of this disaster recovery id, false otherwise.
         * @throws LdapException
         *         If there is an issue while computing the checksum from the data set.
         */
        private boolean canBeAppliedTo(final LocalBackend<?> backend, final Dn baseDn) throws LdapException {
            // The recomputed id gets a random version, but only the data checksum part is
            // compared, so that version has no effect. This check passes on another server only if
            // its sampled data gives the same CRC.
            return computeUniqueDisasterRecoveryId(backend, baseDn).computeDataChecksumPart()
                    == computeDataChecksumPart();
        }

        /**
         * Compute an unique disaster recovery id for the given baseDn using a random version.
         *
         * @param backend
         *         The local backend to compute the checksum.
         * @param baseDn
         *         The base Dn of the data set to compute.
         * @return A new unique DisasterRecoveryId.
         * @throws LdapException
         *         If the entry cannot be read or if there are no entries in this baseDn.
         */
        static DisasterRecoveryId computeUniqueDisasterRecoveryId(
                final LocalBackend<?> backend, final Dn baseDn) throws LdapException {
            // newDisasterRecoveryId keeps only bits 32 to 61 of this value, so the random part is
            // 30 bits.
            final SecureRandom secureRandom = new SecureRandom();
            return newDisasterRecoveryId(backend, baseDn, secureRandom.nextLong());
        }

        /**
         * Compute a disaster recovery id for the given baseDn considering the current version and checking whether a
         * previous disaster recovery was run with the same version.
         *
         * @param backend
         *         The local backend to compute the checksum.
         * @param baseDn
         *         The base Dn of the data set to compute.
         * @return A new DisasterRecoveryId which is local to this server (can differ from other servers). Returns null
         *         if this version has already been run.
         * @throws LdapException
         *         If the entry cannot be read or if there are no entries in this baseDn.
         */
        static DisasterRecoveryId computeLocalDisasterRecoveryId(
                final LocalBackend<?> backend, final Dn baseDn, final long version) throws LdapException {
            final DisasterRecoveryId drId = newDisasterRecoveryId(backend, baseDn, version);
            final Entry baseEntry = backend.getEntry(baseDn);
            final Attribute genId = baseEntry.getAttribute(DS_SYNC_GEN_ID);
            if (genId == null) {
                return drId;
            }
            try {
                // Only the version bits are compared. Any earlier run whose bits 32 to 61 match
                // counts as the same version, whatever its data checksum was.
                final long existingGenIdVersion = Long.parseLong(genId.firstValueAsString()) & DR_GENID_VERSION_MASK;
                // null means "this version was already applied". UserGeneratedIdAction relies on
                // that null to stop without changing anything.
                return (existingGenIdVersion == (version & DR_GENID_VERSION_MASK)) ? null : drId;
            } catch (final NoSuchElementException ignored) {
                // No value: treat as if no generation id was set.
            }
            return drId;
        }

        /**
         * Combines the disaster recovery tag, 30 bits of the given version and the low 32 bits of the backend data
         * checksum into a generation id.
         *
         * @param backend
         *         Whose baseDn will be used to compute the backend specific checksum.
         * @param baseDn
         *         The BaseDn associated to the checksum.
         * @param version
         *         The version used to differentiate two ids computed on the same backend.
         * @return A new DisasterRecoveryId.
         * @throws LdapException
         *         If there are no entries in this baseDn.
         */
        private static DisasterRecoveryId newDisasterRecoveryId(
                final LocalBackend<?> backend, final Dn baseDn, final long version)
                throws LdapException {
            final long backendChecksum = computeBackendDataChecksum(backend, baseDn);
            final long combined =
                    DR_GENID_TAG | (version & DR_GENID_VERSION_MASK) | (backendChecksum & LOW_32_BITS_MASK);
            return new DisasterRecoveryId(computeChecksum(baseDn), GenerationId.valueOf(combined));
        }

        /**
         * Compute backend checksum used to identify it. It samples part of the entries in the backend and combines
         * checksums of the entries to create an identifier for current backend data.
         *
         * @param backend
         *         The local backend to compute the checksum.
         * @param baseDn
         *         The base Dn of the data set to compute.
         * @return The backend checksum.
         * @throws LdapException
         *         If the entry cannot be read or if there are no entries in this baseDn.
         */
        private static long computeBackendDataChecksum(
                final LocalBackend<?> backend, final Dn baseDn) throws LdapException {
            final CRC32 checksum = new CRC32();
            final long entryCount = backend.getNumberOfEntriesInBaseDN(baseDn);
            // A base DN with no entries has no data to identify, so no id can be generated or
            // checked for it.
            if (entryCount == 0) {
                throw LdapException.newLdapException(ResultCode.NO_SUCH_OBJECT,
                        ERR_DR_NO_DATA_IN_BACKEND.get(baseDn).toString());
            }
            // CRC32.update(int) adds only the low 8 bits of its argument. The same holds for every
            // update(int) call in this class. The ids printed to users depend on exactly these
            // inputs in this order.
            checksum.update((int) (entryCount >> 32));
            checksum.update((int) (entryCount & LOW_32_BITS_MASK));
            checksum.update(baseDn.toNormalizedByteString().toByteBuffer());
            // Every sampled entry feeds the same running CRC. Any change to what is fed, or in
            // what order, changes the data checksum and makes ids that were already printed fail
            // the data check.
            backend.sampleEntries(entry -> updateChecksumWithEntry(checksum, entry), baseDn);
            return checksum.getValue();
        }

        private static void updateChecksumWithEntry(CRC32 checksum, Entry entry) {
            checksum.update(entry.getName().toNormalizedByteString().toByteBuffer());
            // The order of this array is part of the checksum. Reordering it or adding to it
            // changes the id computed for the same data.
            for (String attr : ATTRIBUTES_FOR_ENTRY_CHECKSUM) {
                updateChecksumWithAttribute(checksum, entry, attr);
            }
        }

        private static void updateChecksumWithAttribute(final CRC32 checksum,
                                                        final Entry entry,
                                                        final String attribute) {
            final Attribute attr = entry.getAttribute(attribute);
            // A missing attribute is not added to the checksum.
            if (attr != null) {
                // Be independent of value order.
                attr.stream().sorted().forEach(b -> checksum.update(b.toByteBuffer()));
            }
        }

        @Override
        public String toString() {
            try (final ByteStringBuilder bs = new ByteStringBuilder()) {
                final long drGenId = generationId.longValue();
                // Layout of the 17 bytes: version (1), base DN checksum (4), generation id (8), id
                // CRC (4). Base64 of 17 bytes is 24 characters ending in one "=", so the text form
                // has 23 characters.
                return Base64.encode(bs
                        .appendByte(VERSION_1)
                        .appendInt(baseDnChecksum)
                        .appendLong(drGenId)
                        .appendInt(computeDrIdChecksum(VERSION_1, baseDnChecksum, drGenId))
                        .toByteString())
                        // Remove "/" and "+" which cannot be OS path names.
                        // Remove padding as it is not necessary.
                        // This operation reverses what's done in #valueOf() decoding the Disaster Recovery Id.
                        .replace("/", "_0").replace("+", "_1").replace("=", "");
            }
        }

        private static int computeDrIdChecksum(final byte version, final int checksum, final long generationId) {
            final CRC32 idCrc = new CRC32();
            // The inputs and their order must stay the same as in toString, or ids that were
            // already issued stop validating.
            idCrc.update(version);
            idCrc.update(checksum);
            idCrc.update((int) (generationId >>> 32));
            idCrc.update((int) (generationId & LOW_32_BITS_MASK));
            // Only the low 32 bits of the CRC are kept. The cast to int can make the result
            // negative.
            return (int) (idCrc.getValue() & LOW_32_BITS_MASK);
        }
    }

    /**
     * Compute checksum from a given domain base dn.
     *
     * @param domain
     *         The topology domain to use.
     * @return Integer that best identifies the given domain Dn.
     */
    private static int computeChecksum(final Dn domain) {
        CRC32 crc = new CRC32();
        crc.update(domain.toNormalizedByteString().toByteArray());
        // The cast keeps the low 32 bits, so the result may be negative. canBeAppliedTo(Dn)
        // compares it with the value stored in the id.
        return (int) crc.getValue();
    }

    /**
     * The failure line is printed at once. Callers must throw the returned exception.
     */
    private ClientException reportError(final LocalizableMessage message) {
        tool.println(ERR_DSREPL_DR_FAILED.get(baseDn));
        return ClientException.unexpectedError(message);
    }

    private ClientException reportError(final LocalizableMessage message, final Throwable cause) {
        tool.println(ERR_DSREPL_DR_FAILED.get(baseDn));
        return ClientException.unexpectedError(message, cause);
    }

    private LocalBackend<?> initializeAndGetBackend(final ServerContext serverContext, final Dn baseDn)
            throws ConfigException {
        for (BackendToolUtils.BackendInfo b : BackendToolUtils.getLocalBackends(serverContext)) {
            LocalBackend<?> backend = b.getLocalBackend();
            // The first local backend holding baseDn is opened and returned. The caller must have
            // it shut down afterwards.
            if (backend.getBaseDNs().contains(baseDn)) {
                try {
                    backend.openBackend();
                    return backend;
                } catch (InitializationException e) {
                    // This is rethrown as ConfigException so run() reports it as a configuration
                    // read failure.
                    throw new ConfigException(e.getMessageObject());
                }
            }
        }
        return null;
    }

    private void clearChangeNumberIndexIfNeeded(final Path changelogDbPath,
                                                final ReplicationSynchronizationProviderCfg replCfg)
            throws ClientException {
        try {
            final ReplicationServerCfg rsCfg = replCfg.getReplicationServer();
            final Path cniDbDirName = changelogDbPath.resolve("changenumberindex");
            // The change number index is cleared only when the changelog is enabled and this
            // domain is not excluded from it.
            if (ChangelogEnabled.ENABLED.equals(rsCfg.getChangelogEnabled())
                    && !rsCfg.getChangelogEnabledExcludedDomains().contains(baseDn)) {
                if (exists(cniDbDirName)) {
                    // delete the CNI database
                    try (Stream<Path> files = Files.list(cniDbDirName)) {
                        // Only the regular files directly inside the index directory are deleted.
                        // Subdirectories and their contents are kept.
                        final Set<Path> cniDbFiles = files
                                .filter(file -> !isDirectory(file))
                                .collect(Collectors.toSet());
                        for (Path file : cniDbFiles) {
                            try {
                                Files.delete(file);
                            } catch (IOException e) {
                                throw reportError(ERR_DSREPL_CANNOT_DELETE_CNI_FILE.get(file, e));
                            }
                        }
                    } catch (IOException e) {
                        throw reportError(ERR_DSREPL_CANNOT_LIST_CNI_FILES.get(e));
                    }
                }
            }
        } catch (ConfigException e) {
            throw reportError(ERR_DSREPL_DR_CANNOT_CLEAR_CNI.get(changelogDbPath, e), e);
        }
    }

    private void clearDomainStateAndWriteGenId(Path changelogDbPath, ReplicationEnvironment replicationEnv)
            throws ClientException {
        try {
            final Map<Dn, GenerationId> oldGenerationIds = replicationEnv.getChangelogState().domainToGenerationId();
            // A missing generation id only produces a warning. The new id is still written.
            if (oldGenerationIds.get(baseDn) == null) {
                // Only warn when no generation id was set for this domain.
                tool.println(WARN_DSREPL_DR_UNKNOWN_DOMAIN_FOR_RS.get(baseDn));
            }
            replicationEnv.clearDomainStateAndWriteGenId(baseDn, disasterRecoveryId.getGenerationId());
        } catch (ChangelogException | IOException e) {
            throw reportError(ERR_DSREPL_DR_CANNOT_REWRITE_REPLICATION_DATA.get(baseDn, e, changelogDbPath), e);
        }
    }

    private void clearDomainChangelogDb(Path changelogDbPath) throws ClientException {
        try {
            // Get list of changelog domain directories
            final Set<ReplicationEnvironment.DomainState> domainsStates =
                    ReplicationEnvironment.readDomainsState(changelogDbPath);
            // Find the changelog domain directory related to this disaster recovery domain.
            Path domainChanglogPath = null;
            for (ReplicationEnvironment.DomainState domainState : domainsStates) {
                if (domainState.domainDn().equals(baseDn)) {
                    // Each domain's changelog lives in a directory named "<domainId>.dom" under
                    // the changelog root.
                    domainChanglogPath = changelogDbPath.resolve(domainState.domainId() + ".dom");
                    break;
                }
            }
            if (domainChanglogPath != null) {
                // Delete the found dom folder.
                Files.walkFileTree(domainChanglogPath, new SimpleFileVisitor<>() {
                            @Override
                            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                                Files.delete(file);
                                return FileVisitResult.CONTINUE;
                            }

                            @Override
                            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                                // A failure while listing a directory is rethrown, so a partly
                                // deleted tree ends in an error instead of silent success.
                                if (exc != null) {
                                    // directory iteration failed
                                    throw exc;
                                }
                                Files.delete(dir);
                                return FileVisitResult.CONTINUE;
                            }
                        }
                );
            }
        } catch (ChangelogException | IOException e) {
            throw reportError(ERR_DSREPL_DR_CANNOT_CLEAR_CHANGELOG.get(baseDn, changelogDbPath, e), e);
        }
    }

    private Path getChangelogDbPath(ServerContext serverContext, ReplicationSynchronizationProviderCfg replCfg)
            throws ClientException {
        try {
            final Path changelogDbPath = Path.of(replCfg.getReplicationServer().getReplicationDbDirectory());
            // A relative changelog directory is resolved against the instance root. An absolute
            // one is kept as is by Path.resolve.
            return serverContext.getEnvironmentConfig().getInstanceRootOrUserDir()
                    .resolve(changelogDbPath).toAbsolutePath();
        } catch (ConfigException e) {
            throw reportError(ERR_DSREPL_CANNOT_READ_CONFIGURATION.get(e), e);
        }
    }

    private void updateGenIdAndClearDsSyncStateInBaseEntry(LocalBackend<?> backend, ServerContext serverContext)
            throws ClientException {
        try {
            Entry oldEntry = backend.getEntry(baseDn);
            final GenerationId generationId = disasterRecoveryId.getGenerationId();
            // The new base entry drops ds-sync-state and sets ds-sync-generation-id to the
            // disaster recovery generation id.
            Entry newEntry = LinkedHashMapEntry.shallowCopyOfEntry(oldEntry)
                    .removeAttribute(DS_SYNC_STATE)
                    .replaceAttribute(DS_SYNC_GEN_ID, generationId);
            // This request describes the same change as newEntry. A REPLACE with no values removes
            // ds-sync-state.
            ModifyRequest modifyRequest = Requests.newModifyRequest(baseDn)
                    .addModification(REPLACE, DS_SYNC_STATE)
                    .addModification(REPLACE, DS_SYNC_GEN_ID, generationId);

            ModifyOperation modOp = new ModifyOperation(
                    serverContext.getRootConnection().newRequestContext(), backend, modifyRequest, null);
            // The entry is replaced directly in the backend.
            backend.replaceEntry(oldEntry, newEntry, modOp);
        } catch (LdapException e) {
            throw reportError(ERR_DSREPL_DR_CANNOT_REWRITE_BASE_DN.get(baseDn, e), e);
        }
    }
}
