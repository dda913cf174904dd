package org.braledex.opendj.setup.model;

import com.braledex.opendj.cli.ArgumentException;
import com.braledex.opendj.cli.ArgumentsBuilder;
import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.braledex.i18n.LocalizableMessageDescriptor;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.server.config.client.RootCfgClient;
import org.braledex.util.Reject;
import org.braledex.util.Strings;
import org.evdevex.messages.SetupMessages;
import org.evdevex.server.tools.ImportLdif;
import org.evdevex.server.util.StaticUtils;

/**
 * Setups an OpenDJ directory server. This setup allows to parameterise how the directory can be setup (: importing data
 * from file, selecting the backend, adding support for startTLS or configure LDAPs).<br>
 * It parameterizes the following elements:
 * <ul>
 * <li>the directory data, either by importing sample data, from LDIF files or leaving the directory empty</li>
 * <li>the directory profiles</li>
 * </ul>
 */
public final class DirectoryServerSetup extends FrontEndServerSetup<DirectoryServerSetup> {

    /**
     * Abstract data importation (from sample data, LDIF files or leave the server data empty).
     *
     * @param <T>
     *            the type of object used for data importation
     */
    @SuppressWarnings("javadoc")
    public abstract static class ImportDataMethod<T extends ImportDataMethod<T>> {
        /**
         * Package-private so LocalBackend can gather the base DNs of every method. Insertion order
         * is kept, and it is the order the entries are created and suffixes are numbered in.
         */
        final List<Dn> baseDns = new ArrayList<>();

        /**
         * A private constructor means only classes nested in DirectoryServerSetup can extend this
         * type, so the set of import methods is closed.
         */
        private ImportDataMethod() {
        }

        /**
         * Indicates that these base DNs must be created in this backend.
         *
         * @param baseDns
         *            the base dns to create
         * @return the object to be returned
         * @throws ArgumentException
         *             if a base dn is empty, invalid or has already been added
         */
        public final T addBaseDns(final String... baseDns) throws ArgumentException {
            return addBaseDns(SetupUtils.validateDns(baseDns,
                    SetupMessages.ERR_SETUP_BASE_DN_EMPTY_DN, SetupMessages.ERR_SETUP_BASE_DN_INVALID_DN));
        }

        /**
         * Indicates that these base DNs must be created in this backend.
         *
         * @param baseDns
         *            the base dns to create
         * @return the object to be returned
         * @throws ArgumentException
         *             if a base dn is empty or has already been added
         */
        public final T addBaseDns(final Dn... baseDns) throws ArgumentException {
            return addBaseDns(Arrays.asList(Reject.checkNotNull(baseDns)));
        }

        /**
         * Indicates that these base DNs must be created in this backend.
         *
         * @param baseDns
         *            the base dns to create
         * @return the object to be returned
         * @throws ArgumentException
         *             if a base dn is empty or has already been added
         */
        public final T addBaseDns(final List<Dn> baseDns) throws ArgumentException {
            // Duplicates are checked against DNs already held by this method only, and the check
            // runs one DN at a time. If a call fails midway, the DNs before the failing one stay
            // added. Collisions with other methods and backends are caught later, in
            // addLocalBackend.
            for (final Dn baseDn : Reject.checkNotNull(baseDns)) {
                SetupUtils.validateDn(baseDn, SetupMessages.ERR_SETUP_BASE_DN_EMPTY_DN);
                if (this.baseDns.contains(baseDn)) {
                    throw new ArgumentException(SetupMessages.ERR_SETUP_LOCAL_BASE_DN_EXISTS.get(baseDn));
                }
                this.baseDns.add(baseDn);
            }
            return getThis();
        }

        /** Runs the import-ldif utility in embedded mode with the provided arguments. */
        final void runImportLdif(final Path instancePath, final String backendName, final ArgumentsBuilder specificArgs)
                throws SetupException {
            // Every import runs offline against the instance config file and targets the backend
            // by name. Method-specific arguments are appended after the common ones.
            final ArgumentsBuilder args =
                    new ArgumentsBuilder().add("--configFile", instancePath.resolve(Installation.CONFIG_FILE_RELATIVE_PATH))
                            .add("--backendId", backendName).add("--clearBackend").addAll(specificArgs);
            try {
                ImportLdif.importLdifEmbeddedOffline(args);
            } catch (final ClientException ex) {
                // Only ClientException is wrapped. The backend name is kept in the message so the
                // user knows which backend failed.
                throw new SetupException(SetupMessages.ERR_CREATE_LOCAL_DATA.get(backendName, ex.getMessageObject()));
            }
        }

        /**
         * Launches the data importation. If this method is called and no data should be imported: it's the
         * responsibility of the class implementing this interface to do nothing: {@link LeaveDataBaseEmpty}.
         *
         * @param installPath
         *            the path of the OpenDJ installation
         * @param instancePath
         *            the path of the OpenDJ instance
         * @param backendName
         *            the name of the backend where data should be imported
         * @param console
         *            the console to display messages
         * @throws SetupException
         *             if the data cannot be imported
         */
        final void launchImport(final Path installPath, final Path instancePath, final String backendName,
                final SetupConsole console) throws SetupException {
            // Every method needs at least one base DN, even LeaveDataBaseEmpty. Subclasses may
            // therefore assume baseDns is non-empty, as CreateBaseEntry does with get(0).
            Reject.ifTrue(baseDns.isEmpty(), "No base Dns have been specified for an import data method");
            launchImportOption(installPath, instancePath, backendName, console);
        }

        abstract void launchImportOption(Path installPath, Path instancePath, String backendName, SetupConsole console)
                throws SetupException;

        abstract T getThis();
    }

    /**
     * Do not initialize the directory server's data.
     *
     * @see #leaveDataBaseEmpty()
     */
    public static LeaveDataBaseEmpty leaveDataBaseEmpty() {
        return new LeaveDataBaseEmpty();
    }

    /**
     * Do not initialize the directory server's data.
     * <p>
     * It's possible to add base dns using {@link #addBaseDns(String...)} to indicate that the backend should has these
     * base DNs.
     */
    public static final class LeaveDataBaseEmpty extends ImportDataMethod<LeaveDataBaseEmpty> {
        public LeaveDataBaseEmpty() {
        }

        @Override
        final void launchImportOption(final Path installPath, final Path instancePath, final String backendName,
                final SetupConsole console) throws SetupException {
            // Nothing to do.
        }

        @Override
        LeaveDataBaseEmpty getThis() {
            return this;
        }
    }

    /**
     * Create a base entry in a backend.
     *
     * @see #createBaseEntry()
     */
    public static CreateBaseEntry createBaseEntry() {
        return new CreateBaseEntry();
    }

    /**
     * Create a base entry in a backend.
     * <p>
     * It's possible to add base dns using {@link #addBaseDns(String...)} to indicate that the backend should has these
     * base DNs.
     */
    public static final class CreateBaseEntry extends ImportDataMethod<CreateBaseEntry> {
        public CreateBaseEntry() {
        }

        @Override
        final void launchImportOption(final Path installPath, final Path instancePath, final String backendName,
                final SetupConsole console) throws SetupException {
            // Singular or plural message. get(0) cannot fail here because launchImport has already
            // rejected an empty list.
            console.handleStartTask(baseDns.size() > 1
                    ? SetupMessages.INFO_PROGRESS_CREATING_BASE_ENTRIES.get()
                    : SetupMessages.INFO_PROGRESS_CREATING_BASE_ENTRY.get(baseDns.get(0)));
            final Path filePath = SetupUtils.createBaseEntryTempFileToImport(baseDns);
            final ArgumentsBuilder importLdifArgs =
                    new ArgumentsBuilder().add("--countRejects").add("--ldifFile", filePath).add("--quiet");
            runImportLdif(instancePath, backendName, importLdifArgs);
            console.successEndTask();
        }

        @Override
        CreateBaseEntry getThis() {
            return this;
        }
    }

    /**
     * Import sample data in a backend.
     *
     * @param nbEntries
     *            the number of sample entries to generate
     * @see #importSampleData(int)
     */
    public static ImportSampleData importSampleData(final int nbEntries) throws ArgumentException {
        // Zero entries is accepted. Only negative counts are rejected, by the constructor.
        return new ImportSampleData(nbEntries);
    }

    /**
     * Import sample data in a backend.
     */
    public static final class ImportSampleData extends ImportDataMethod<ImportSampleData> {
        /**
         * These tokens are matched with startsWith against lines of the bundled template. The
         * whole matching line is rewritten, whatever follows the token.
         */
        private static final String DEFINE_SUFFIX_TEMPLATE_TOKEN = "define suffix";
        private static final String DEFINE_NUM_USERS_TOKEN = "define numusers";
        private static final String DEFINE_SUFFIX_BRANCH_TOKEN = "branch: [suffix]";
        private static final String DEFINE_PEOPLE_BRANCH_TOKEN = "branch: ou=People,[suffix]";
        
        private final int nbEntries;

        private ImportSampleData(final int nbEntries) throws ArgumentException {
            if (nbEntries < 0) {
                throw new ArgumentException(SetupMessages.ERR_SETUP_NB_SAMPLE_DATA_NEGATIVE.get());
            }
            this.nbEntries = nbEntries;
        }

        @Override
        final void launchImportOption(final Path installPath, final Path instancePath, final String backendName,
                final SetupConsole console) throws SetupException {
            console.handleStartTask(SetupMessages.INFO_PROGRESS_IMPORT_AUTOMATICALLY_GENERATED_NON_VERBOSE.get(nbEntries));
            // The generated template is removed at JVM exit, not after this import. Temp files
            // therefore build up for the life of the process.
            final String tempTemplateFile = createTempTemplateFile(installPath).getAbsolutePath();
            // A fixed random seed makes the generated entries identical from one setup run to the
            // next.
            final ArgumentsBuilder importLdifArgs = new ArgumentsBuilder().add("--countRejects")
                    .add("--templateFile", tempTemplateFile).add("--randomSeed", 0);
            runImportLdif(instancePath, backendName, importLdifArgs);
            console.successEndTask();
        }

        /**
         * Rewrites the bundled template so it defines one suffix per base DN. With two base DNs,
         * "define suffix" becomes "define suffix1=<dn1>" and "define suffix2=<dn2>". Each branch
         * is then repeated as [suffix1] and [suffix2]. Unmatched lines are copied unchanged.
         */
        private File createTempTemplateFile(final Path installPath) throws SetupException {
            try {
                final List<String> templateLines = new ArrayList<>();
                final List<String> lines = Files.readAllLines(
                        Paths.get(installPath.toString(), SetupConstants.MAKE_TEMPLATE_FILE_RELATIVE_PATH.toString()),
                        StandardCharsets.UTF_8);
                final Iterator<String> it = lines.iterator();
                while (it.hasNext()) {
                    final String line = it.next();
                    if (line.startsWith(DEFINE_SUFFIX_TEMPLATE_TOKEN)) {
                        writeDefineBaseDn(templateLines);
                    } else if (line.startsWith(DEFINE_NUM_USERS_TOKEN)) {
                        // The template's own user count is discarded, so the user count always
                        // comes from nbEntries.
                        templateLines.add("define numusers=" + nbEntries);
                    } else if (line.startsWith(DEFINE_SUFFIX_BRANCH_TOKEN)) {
                        // The template's body for the suffix branch is dropped and rebuilt from
                        // each base DN's RDN.
                        consumeLinesUntilEmpty(it);
                        writeBranchDefinition(templateLines);
                    } else if (line.startsWith(DEFINE_PEOPLE_BRANCH_TOKEN)) {
                        // The people branch body is kept and copied once under every suffix.
                        final List<String> peopleBranchDefinition = consumeLinesUntilEmpty(it);
                        writePeopleBranchDefinition(templateLines, peopleBranchDefinition);
                    } else {
                        templateLines.add(line);
                    }
                }
                final File templateFile = File.createTempFile("opendj-setup-template", ".ldif");
                templateFile.deleteOnExit();
                SetupUtils.createFile(templateFile.toPath(), templateLines);
                return templateFile;
            } catch (final IOException ioe) {
                throw new SetupException(SetupMessages.INFO_ERROR_CREATING_TEMP_FILE.get(), ioe);
            }
        }

        /**
         * Consumes the terminating blank line without returning it, so writers must append their
         * own "" separator. At end of input it returns whatever lines remain, possibly none.
         */
        private List<String> consumeLinesUntilEmpty(final Iterator<String> it) {
            final List<String> linesRead = new ArrayList<>();
            while (it.hasNext()) {
                final String line = it.next();
                if (line.isEmpty()) {
                    break;
                }
                linesRead.add(line);
            }
            return linesRead;
        }

        private void writeBranchDefinition(final List<String> templateLines) {
            int suffixIndex = 1;
            for (final Dn baseDn : baseDns) {
                // Turns "branch: [suffix]" into "branch: [suffix1]", "branch: [suffix2]", and so
                // on. The numbering matches writeDefineBaseDn because both walk baseDns in the
                // same order.
                templateLines.add(DEFINE_SUFFIX_BRANCH_TOKEN.replace("suffix", "suffix" + suffixIndex++));
                templateLines.add("objectClass: top");
                // The structural object class is taken from the base DN's RDN, so an RDN of dc=...
                // gets the matching class.
                templateLines.add("objectClass: " + StaticUtils.getObjectClassName(baseDn.rdn()));
                templateLines.add("");
            }
        }

        private void writePeopleBranchDefinition(final List<String> templateLines,
                final List<String> peopleBranchDefinition) {
            int suffixIndex = 1;
            while (suffixIndex <= baseDns.size()) {
                // Yields "branch: ou=People,[suffix1]" for index 1, and so on up to
                // baseDns.size().
                templateLines.add(DEFINE_PEOPLE_BRANCH_TOKEN.replace("suffix", "suffix" + suffixIndex));
                templateLines.addAll(peopleBranchDefinition);
                templateLines.add("");
                suffixIndex++;
            }
        }

        private void writeDefineBaseDn(final List<String> templateLines) {
            int suffixIndex = 1;
            for (final Dn baseDn : baseDns) {
                // Yields lines such as "define suffix1=dc=example,dc=com". No space goes before
                // the index, so the token text must stay "define suffix".
                templateLines.add(DEFINE_SUFFIX_TEMPLATE_TOKEN + suffixIndex++ + "=" + baseDn);
            }
        }

        @Override
        ImportSampleData getThis() {
            return this;
        }
    }

    /**
     * Import data from an LDIF file.
     *
     * @param ldifFilesToImport
     *            the path of the LDIF files
     * @return the object to be returned
     * @throws ArgumentException
     *             if at least one path is not a readable file
     * @see Utils#validatePathToExistingReadableFile
     */
    public static ImportDataFromLdifFile importFromLdif(final String... ldifFilesToImport) throws ArgumentException {
        final List<Path> paths = new ArrayList<>();
        // Paths are only converted here. Validation happens in the constructor, which is shared by
        // all three overloads.
        for (final String ldifFilePath : Reject.checkNotNull(ldifFilesToImport)) {
            paths.add(Paths.get(ldifFilePath));
        }
        return new ImportDataFromLdifFile(paths);
    }

    /**
     * Import data from an LDIF file.
     *
     * @param ldifFilesToImport
     *            the path of the LDIF files
     * @return the object to be returned
     * @throws ArgumentException
     *             if at least one path is not a readable file
     * @see Utils#validatePathToExistingReadableFile
     */
    public static ImportDataFromLdifFile importFromLdif(final Path... ldifFilesToImport) throws ArgumentException {
        return new ImportDataFromLdifFile(Arrays.asList(Reject.checkNotNull(ldifFilesToImport)));
    }

    /**
     * Import data from an LDIF file.
     *
     * @param ldifFilesToImport
     *            the path of the LDIF files
     * @return the object to be returned
     * @throws ArgumentException
     *             if at least one path is not a readable file
     * @see Utils#validatePathToExistingReadableFile
     */
    public static ImportDataFromLdifFile importFromLdif(final List<Path> ldifFilesToImport) throws ArgumentException {
        return new ImportDataFromLdifFile(ldifFilesToImport);
    }

    /**
     * Import data from an LDIF file.
     */
    public static final class ImportDataFromLdifFile extends ImportDataMethod<ImportDataFromLdifFile> {
        private final List<Path> ldifFilesToImport = new ArrayList<>();
        private Path rejectedEntiesFilePath;
        private Path skippedEntriesFilePath;

        private ImportDataFromLdifFile(final List<Path> ldifFiles) throws ArgumentException {
            // An empty list is a programming error (IllegalArgumentException), not an
            // ArgumentException. Files are validated in order, and the first unreadable one aborts
            // construction.
            Reject.ifTrue(Reject.checkNotNull(ldifFiles).isEmpty(), "At least one LDIF file to import must be specified");
            for (final Path ldifFilePath : ldifFiles) {
                ldifFilesToImport.add(Utils.validatePathToExistingReadableFile(ldifFilePath,
                        SetupMessages.ERR_SETUP_UNABLE_TO_READ_LDIF_FILE));
            }
        }

        /**
         * Indicates that the rejected entries must be placed in an LDIF file.
         *
         * @param rejectFile
         *            the path where rejected entries must be placed
         * @throws ArgumentException
         *             if the path is not a valid path to a file
         * @see SetupUtils#validatePathToWritableFile
         */
        public ImportDataFromLdifFile rejectedEntriesFilePath(final String rejectFile) throws ArgumentException {
            return rejectedEntriesFilePath(Paths.get(Reject.checkNotNull(rejectFile)));
        }

        /**
         * Indicates that the rejected entries must be placed in an LDIF file.
         *
         * @param rejectFile
         *            the path where rejected entries must be placed
         * @throws ArgumentException
         *             if the path is not a valid path to a file
         * @see SetupUtils#validatePathToWritableFile
         */
        public ImportDataFromLdifFile rejectedEntriesFilePath(final Path rejectFile) throws ArgumentException {
            // Validated when set rather than at import time, so a bad path is reported while the
            // setup is being built.
            rejectedEntiesFilePath =
                    SetupUtils.validatePathToWritableFile(rejectFile, SetupMessages.ERR_SETUP_CANNOT_WRITE_REJECTED_ENTRIES_FILE);
            return this;
        }

        /**
         * Indicates that the skipped entries must be placed in an LDIF file.
         *
         * @param skipFile
         *            the path where skipped entries must be placed
         * @throws ArgumentException
         *             if the path is not a valid path to a file
         * @see SetupUtils#validatePathToWritableFile
         */
        public ImportDataFromLdifFile skippedEntriesFilePath(final String skipFile) throws ArgumentException {
            return skippedEntriesFilePath(Paths.get(Reject.checkNotNull(skipFile)));
        }

        /**
         * Indicates that the skipped entries must be placed in an LDIF file.
         *
         * @param skipFile
         *            the path where skipped entries must be placed
         * @throws ArgumentException
         *             if the path is not a valid path to a file
         * @see SetupUtils#validatePathToWritableFile
         */
        public ImportDataFromLdifFile skippedEntriesFilePath(final Path skipFile) throws ArgumentException {
            skippedEntriesFilePath =
                    SetupUtils.validatePathToWritableFile(skipFile, SetupMessages.ERR_SETUP_CANNOT_WRITE_SKIPPED_ENTRIES_FILE);
            return this;
        }

        @Override
        final void launchImportOption(final Path installPath, final Path instancePath, final String backendName,
                final SetupConsole console) throws SetupException {
            console.handleStartTask(SetupMessages.INFO_PROGRESS_IMPORTING_LDIF_FILE
                    .get(Strings.joinAsString(", ", ldifFilesToImport)));

            final ArgumentsBuilder importLdifArgs = new ArgumentsBuilder();
            for (final Path filePath : ldifFilesToImport) {
                // The --ldifFile option is repeated once per file, in the order given.
                importLdifArgs.add("--ldifFile", filePath);
            }
            // Reject and skip files are passed only when configured. Otherwise import-ldif uses
            // its own behaviour.
            importLdifArgs.addIfNotNull("--rejectFile", rejectedEntiesFilePath).addIfNotNull("--skipFile", skippedEntriesFilePath);
            runImportLdif(instancePath, backendName, importLdifArgs);
            console.successEndTask();
        }

        @Override
        ImportDataFromLdifFile getThis() {
            return this;
        }
    }

    /**
     * Creates a new LocalBackend with the given name.
     *
     * @param backendName
     *            the local backend name
     * @throws NullPointerException
     *             if the backend name is null
     * @throws IllegalArgumentException
     *             if the backend name is blank
     * @see #addLocalBackend(LocalBackend)
     */
    public static LocalBackend localBackend(final String backendName) {
        return new LocalBackend(backendName);
    }

    /**
     * Represents a local backend to be deployed in an OpenDJ directory server.
     * 
     * @see ImportDataMethod
     */
    public static final class LocalBackend {
        private final String backendName;
        /**
         * Methods are run in the order they are added. The backend's base DNs are the
         * concatenation of every method's base DNs, in that same order.
         */
        private final List<ImportDataMethod<?>> importDataMethods = new ArrayList<>();

        private LocalBackend(final String backendName) {
            this.backendName = Reject.checkNotBlank(backendName, "local backend name must be a non blank string");
        }

        /**
         * Adds the list of import data methods to the local backend configuration. The base DNs of the local backend
         * are the base DNs of all its import data methods.
         *
         * @param importDataMethods
         *            the import data methods to be applied when building the directory
         * @return the object to be returned
         * @throws NullPointerException
         *             if the array of ImportDataMethod is null
         * @throws IllegalArgumentException
         *             if some import data methods are null
         */
        public LocalBackend importData(final ImportDataMethod<?>... importDataMethods) {
            return importData(Arrays.asList(Reject.checkNotNull(importDataMethods)));
        }

        /**
         * Adds the list of import data methods to the local backend configuration. The base DNs of the local backend
         * are the base DNs of all its import data methods.
         *
         * @param importDataMethods
         *            the import data methods to be applied when building the directory
         * @return the object to be returned
         * @throws NullPointerException
         *             if the list of import data methods is null
         * @throws IllegalArgumentException
         *             if the list of import data methods contains a null element
         */
        public LocalBackend importData(final List<ImportDataMethod<?>> importDataMethods) {
            // A null element is rejected before anything is added, so a failed call leaves the
            // list unchanged.
            Reject.ifTrue(Reject.checkNotNull(importDataMethods).contains(null), "Import data method cannot be null");
            this.importDataMethods.addAll(importDataMethods);
            return this;
        }

        private List<Dn> getBaseDns() {
            // Duplicates across methods are not removed here. addLocalBackend detects them through
            // serverBaseDns.
            final List<Dn> baseDnStr = new ArrayList<>();
            for (ImportDataMethod<?> importDataMethod : importDataMethods) {
                baseDnStr.addAll(importDataMethod.baseDns);
            }
            return baseDnStr;
        }

        private String getName() {
            return backendName;
        }

        private List<ImportDataMethod<?>> getImportDataMethod() {
            return importDataMethods;
        }
    }

    /** Creates a new directory server setup. */
    public static DirectoryServerSetup newDirectorySetup() {
        return new DirectoryServerSetup();
    }

    /**
     * Insertion order decides the order backends are created and filled.
     */
    private final Map<String, LocalBackend> localBackends = new LinkedHashMap<>();
    /**
     * Holds every base DN of every registered backend. It enforces that a base DN belongs to a
     * single backend and must be cleared together with localBackends.
     */
    private final Set<Dn> serverBaseDns = new HashSet<>();
    /**
     * Insertion order is the order profiles run and the order of lines in profiles.version.
     */
    private final Set<Profile> profiles = new LinkedHashSet<>();

    private DirectoryServerSetup() {
    }

    @Override
    DirectoryServerSetup getThis() {
        return this;
    }

    /**
     * Adds a new local backend to be deployed. If another local backend has been added with the same name then
     * {@code ArgumentException} is thrown unless backends has been removed using {@link #clearLocalBackends()}.
     *
     * @param localBackend
     *            the local backend to be added
     * @return the object to be returned
     * @throws ArgumentException
     *             if the backend name has already been added or if one base dn contained in the local backend has
     *             already been assigned to another local backend
     * @throws NullPointerException
     *             if the local backend is null
     */
    public DirectoryServerSetup addLocalBackend(final LocalBackend localBackend) throws ArgumentException {
        final String newBackendName = Reject.checkNotNull(localBackend).getName();
        if (localBackends.containsKey(newBackendName)) {
            throw new ArgumentException(SetupMessages.ERR_SETUP_LOCAL_BACKEND_NAME_EXISTS.get(newBackendName));
        }
        // The check uses the base DNs the backend has at this call. createLocalBackends and the
        // imports read them again later.
        for (Dn newBaseDn : localBackend.getBaseDns()) {
            if (!serverBaseDns.add(newBaseDn)) {
                throw new ArgumentException(SetupMessages.ERR_SETUP_LOCAL_BASE_DN_EXISTS.get(newBaseDn));
            }
        }
        localBackends.put(newBackendName, localBackend);
        return this;
    }

    /**
     * Clears the local backends created. After calling this method, it is possible to add back local backend with an
     * existing local backend name.
     *
     * @return the object to be returned
     */
    public DirectoryServerSetup clearLocalBackends() {
        localBackends.clear();
        // Both collections are cleared together. Otherwise the base DNs of removed backends would
        // still block new ones.
        serverBaseDns.clear();
        return this;
    }

    /**
     * Sets the profile to be used in the server. If another profile with the same name has already been added, an
     * {@code ArgumentException} is thrown.
     *
     * @param profiles
     *            the profiles to be used in the server
     * @return the object to be returned
     * @throws ArgumentException
     *             if another profile with the same name has already been added
     * @throws NullPointerException
     *             if the provided array of profiles is null
     */
    public DirectoryServerSetup withProfiles(final Profile... profiles) throws ArgumentException {
        return withProfiles(Arrays.asList(Reject.checkNotNull(profiles)));
    }

    /**
     * Sets the profile to be used in the server. If another profile with the same name has already been added, an
     * {@code ArgumentException} is thrown.
     *
     * @param profilesToAdd
     *            the profiles to be used in the server
     * @return the object to be returned
     * @throws ArgumentException
     *             if another profile with the same name has already been added
     * @throws NullPointerException
     *             if the collection of profiles is null
     */
    public DirectoryServerSetup withProfiles(final Collection<Profile> profilesToAdd) throws ArgumentException {
        for (Profile profile : Reject.checkNotNull(profilesToAdd)) {
            // The name comparison covers profiles already held and those added earlier in this
            // same call. On failure, profiles added before the clash remain.
            if (profiles.stream().anyMatch(p -> p.hasSameName(profile))) {
                throw new ArgumentException(
                        SetupMessages.ERR_SETUP_DS_PROFILE_SAME_PROFILE_MULTIPLE_VERSIONS.get(profile.getName()));
            }
            profiles.add(profile);
        }
        return getThis();
    }

    /**
     * Clears the profiles added to this {@code DirectoryServerSetup} object.
     *
     * @return the object to be returned
     * @see #withProfiles(Collection)
     * @see #withProfiles(Profile...)
     */
    public DirectoryServerSetup clearProfiles() {
        profiles.clear();
        return this;
    }

    @Override
    void validateSubCommand() throws SetupException {
        // Local backends and profiles are mutually exclusive in one setup, so at most one of the
        // post-configuration steps does any work.
        if (!localBackends.isEmpty() && !profiles.isEmpty()) {
            throw new SetupException(SetupMessages.ERR_SETUP_DS_MODEL_PROFILE_AND_IMPORT_DATA.get());
        }
    }

    @Override
    void configureFrontEndServerSubCommand(final RootCfgClient config) throws SetupException {
        createLocalBackends(config);
    }

    private void createLocalBackends(final RootCfgClient config) throws SetupException {
        // No backend means no backend configuration at all. Imports are skipped too, since
        // importDataInBackends iterates the same empty map.
        if (localBackends.isEmpty()) {
            return;
        }
        for (final LocalBackend backend : localBackends.values()) {
            try {
                SetupUtils.createBackendWithDefaultIndexes(config, backend.getName(), backend.getBaseDns(), productionModeEnabled());
            } catch (final Exception e) {
                throw new SetupException(SetupMessages.ERR_CONFIGDS_SET_BACKEND_TYPE.get(e.getMessage()), e);
            }
        }
    }

    @Override
    void runSubCommandPostConfigurationActions(final SetupConsole console) throws SetupException {
        // Data is imported only after the configuration is written, because import-ldif reads the
        // backend definitions from the config file.
        importDataInBackends(console);
        setupProfiles(console);
    }

    private void importDataInBackends(final SetupConsole console) throws SetupException {
        for (final LocalBackend backend : localBackends.values()) {
            for (ImportDataMethod<?> importDataMethod : backend.getImportDataMethod()) {
                importDataMethod.launchImport(getInstallPath(), getInstancePath(), backend.getName(), console);
            }
        }
    }

    private void setupProfiles(final SetupConsole console) throws SetupException {
        if (profiles.isEmpty()) {
            return;
        }
        for (final Profile profile : profiles) {
            console.handleStartTask(SetupMessages.INFO_SETUP_RUN_PROFILE.get(profile.getUserFriendlyName()));
            profile.run(getInstancePath().resolve(Installation.CONFIG_FILE_RELATIVE_PATH), console);
            console.successEndTask();
        }
        // Written only after every profile has run successfully. It holds one line per profile,
        // each from Profile.toString, in run order.
        Path profileVersionsPath = getInstancePath().resolve("config").resolve("profiles.version");
        SetupUtils.createFile(profileVersionsPath, profiles.stream().map(Profile::toString).collect(Collectors.toList()));
    }

    @Override
    void runSubCommandPostStartActions(SetupConsole console) throws SetupException {
        // Nothing to do.
    }

    @Override
    LocalizableMessageDescriptor.Arg0 getStartServerLocalizableMessage() {
        return SetupMessages.INFO_PROGRESS_STARTING_NON_VERBOSE;
    }
}
