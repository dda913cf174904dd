package org.braledex.opendj.setup.model;

import com.braledex.opendj.cli.ArgumentException;
import com.braledex.opendj.cli.ArgumentsBuilder;
import com.braledex.opendj.cli.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.braledex.i18n.LocalizableMessageDescriptor;
import org.braledex.opendj.config.ManagedObjectDefinition;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.server.config.client.BackendCfgClient;
import org.braledex.opendj.server.config.client.RootCfgClient;
import org.braledex.opendj.server.config.server.BackendCfg;
import org.braledex.util.Reject;
import org.evdevex.messages.SetupMessages;
import org.evdevex.messages.ToolMessages;
import org.evdevex.server.tools.BackendCreationHelper;
import org.evdevex.server.tools.BackendTypeHelper;
import org.evdevex.server.tools.ImportLdif;
import org.evdevex.server.util.StaticUtils;

/**
 * API for configuring a server OpenDJ instance.
 *
 * This API is used to configure a directory: LDAP, Admin, JMX and the local backends.
 */
public final class DirectoryServerSetup extends FrontEndServerSetup<DirectoryServerSetup> {

    /**
     * Defines the method used to import the base dns in a local backend.
     *
     * @param <T>
     *          The type of the import method
     */
    public static abstract class ImportDataMethod<T extends ImportDataMethod<T>> {

        /**
         * Base DNs in the order they were added, shared by every import method. LocalBackend reads
         * them when the backend is added to the setup, so DNs added after that are not checked
         * against other backends.
         */
        final List<Dn> baseDns = new ArrayList<>();

        /** Prevent external instantiation. */
        private ImportDataMethod() {
        }

        /**
         * Adds the provided {@code baseDns} to the list of base DNs that will be configured by the
         * {@code ImportDataMethod} object.
         *
         * @param baseDns
         *          The new base DNs to add
         * @return The {@code ImportDataMethod} object being configured
         * @throws ArgumentException
         *             If at least one of the base DNs is empty or cannot be parsed.
         */
        public final T addBaseDns(final String... baseDns) throws ArgumentException {
            // Empty or unparsable strings are rejected here. The DN overloads then reject
            // duplicates.
            return addBaseDns(SetupUtils.validateDns(baseDns,
                    SetupMessages.ERR_SETUP_BASE_DN_EMPTY_DN, SetupMessages.ERR_SETUP_BASE_DN_INVALID_DN));
        }

        /**
         * Adds the provided {@code baseDns} to the list of base DNs that will be configured by the
         * {@code ImportDataMethod} object.
         *
         * @param baseDns
         *          The new base DNs to add
         * @return The {@code ImportDataMethod} object being configured
         * @throws ArgumentException
         *          If the {@code baseDns} list contains duplicate entries.
         */
        public final T addBaseDns(final Dn... baseDns) throws ArgumentException {
            return addBaseDns(Arrays.asList(Reject.checkNotNull(baseDns)));
        }

        /**
         * Adds the provided {@code baseDns} to the list of base DNs that will be configured by the
         * {@code ImportDataMethod} object.
         *
         * @param baseDns
         *          The new base DNs to add
         * @return The {@code ImportDataMethod} object being configured
         * @throws ArgumentException
         *          If the {@code baseDns} list contains duplicate entries.
         */
        public final T addBaseDns(final List<Dn> baseDns) throws ArgumentException {
            // Each DN is checked and appended in turn. If one fails, the DNs before it from the
            // same call stay in the list.
            for (Dn baseDn : Reject.checkNotNull(baseDns)) {
                SetupUtils.validateDn(baseDn, SetupMessages.ERR_SETUP_BASE_DN_EMPTY_DN);
                // Rejects a DN already held by this method, whether it came from an earlier call
                // or earlier in this call.
                if (this.baseDns.contains(baseDn)) {
                    throw new ArgumentException(SetupMessages.ERR_SETUP_LOCAL_BASE_DN_EXISTS.get(baseDn));
                }
                this.baseDns.add(baseDn);
            }
            return getThis();
        }

        /**
         * Runs import-ldif with the required option to import the base entries obtained.
         *
         * @param backendName
         *          The name of the backend on which the base entries will be imported.
         * @param specificArgs
         *          The specific options to run import-ldif
         * @throws SetupException
         *              If an unexpected error occurs during the creation of the local data.
         */
        final void runImportLdif(Path instancePath, final String backendName, final ArgumentsBuilder specificArgs)
                throws SetupException {
            // Runs offline against the instance's config file, and every run clears the backend
            // first. With --noPropertiesFile, only the options built here and the caller's
            // specificArgs reach the tool.
            final ArgumentsBuilder args =
                    new ArgumentsBuilder().add("--configFile", instancePath.resolve(Installation.CONFIG_FILE_RELATIVE_PATH))
                                          .add("--backendId", backendName)
                                          .add("--clearBackend").add("--offline").add("--noPropertiesFile")
                                          .addAll(specificArgs);
            // The tool runs in this JVM. Any non-zero return code is reported with the backend
            // name and the code.
            final int retCode = ImportLdif.mainEmbeddedOffline(args.toArray());
            if (retCode != 0) {
                throw new SetupException(
                        SetupMessages.ERR_CREATE_LOCAL_DATA.get(backendName,
                                SetupMessages.ERR_IMPORT_LDIF_CODE.get(retCode)));
            }
        }

        /**
         * Creates the base entries by running the import-ldif tool embedded.
         *
         * @param  installPath
         *          Path of the server installation
         * @param  instancePath
         *          Path of the server instance
         * @param backendName
         *          The name of the backend on which the base entries will be imported.
         * @param console
         *          The {@code SetupConsole} through which the result of this operation
         *          will be displayed to the user.
         * @throws SetupException
         *              If an unexpected error occurs during the creation of the local data.
         */
        final void launchImport(final Path installPath, final Path instancePath, final String backendName,
                final SetupConsole console) throws SetupException {
            // At least one base DN is required. Breaking this is an unchecked failure, not an
            // ArgumentException. Subclasses depend on it, for example by reading the first base
            // DN.
            Reject.ifTrue(baseDns.isEmpty(), "No base Dns have been specified for an import data method");
            launchImportOption(installPath, instancePath, backendName, console);
        }

        /**
         * Internal interface used to implement the import of data.
         *
         * @param  installPath
         *          Path of the server installation
         * @param  instancePath
         *          Path of the server instance
         * @param backendName
         *          The name of the backend on which the base entries will be imported.
         * @param console
         *          The {@code SetupConsole} through which the result of this operation
         *          will be displayed to the user.
         * @throws SetupException
         *              If an unexpected error occurs during the creation of the local data.
         */
        abstract void launchImportOption(Path installPath, Path instancePath,
                final String backendName, SetupConsole console) throws SetupException;

        /** @return the current configurator object. */
        abstract T getThis();
    }

    /**
     * The backend is left empty after calling setup.
     *
     * @return The fluent API object
     */
    public static LeaveDataBaseEmpty leaveDataBaseEmpty() {
        return new LeaveDataBaseEmpty();
    }

    /** Import option where the backend is left empty. */
    public static final class LeaveDataBaseEmpty extends ImportDataMethod<LeaveDataBaseEmpty> {

        public LeaveDataBaseEmpty() {
        }

        /**
         * Adds no entries, but launchImport still demands at least one base DN.
         */
        @Override
        final void launchImportOption(final Path installPath, final Path instancePath,
                final String backendName, final SetupConsole console) throws SetupException {
            // Nothing to do here.
        }

        @Override
        LeaveDataBaseEmpty getThis() {
            return this;
        }
    }

    /**
     * Creates the base entry only for the base dns.
     *
     * @return The fluent API object
     */
    public static CreateBaseEntry createBaseEntry() {
        return new CreateBaseEntry();
    }

    /** Import option where only the base entry is created in the backend. */
    public static final class CreateBaseEntry extends ImportDataMethod<CreateBaseEntry> {

        public CreateBaseEntry() {
        }

        /**
         * The single-entry message reads the first DN. This cannot fail, because launchImport has
         * already rejected an empty list.
         */
        @Override
        final void launchImportOption(final Path installPath, final Path instancePath,
                final String backendName, final SetupConsole console) throws SetupException {
            // Creates the base entries.
            console.handleStartTask(baseDns.size() > 1 ? SetupMessages.INFO_PROGRESS_CREATING_BASE_ENTRIES.get()
                    : SetupMessages.INFO_PROGRESS_CREATING_BASE_ENTRY.get(baseDns.get(0).toString()));
            // Writes one base entry per DN to a temporary LDIF file, which is then imported
            // quietly.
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
     * Imports sample data.
     *
     * @param  nbEntries
     *          Number of entries to generate and import
     * @return The fluent API object
     * @throws ArgumentException
     *              If {@code nbEntries} is a negative number.
     */
    public static ImportSampleData importSampleData(final int nbEntries) throws ArgumentException {
        return new ImportSampleData(nbEntries);
    }

    /** Import option where the backend will contain the generated data. */
    public static final class ImportSampleData extends ImportDataMethod<ImportSampleData> {

        private static final String DEFINE_SUFFIX_TEMPLATE_TOKEN = "define suffix";
        private static final String DEFINE_NUM_USERS_TOKEN = "define numusers";
        private static final String DEFINE_SUFFIX_BRANCH_TOKEN = "branch: [suffix]";
        private static final String DEFINE_PEOPLE_BRANCH_TOKEN = "branch: ou=People,[suffix]";
        private final int nbEntries;

        /**
         * Zero is accepted and gives a template with "define numusers=0". Only negative counts are
         * refused.
         */
        private ImportSampleData(final int nbEntries) throws ArgumentException {
            if (nbEntries < 0) {
                throw new ArgumentException(SetupMessages.ERR_SETUP_NB_SAMPLE_DATA_NEGATIVE.get());
            }
            this.nbEntries = nbEntries;
        }

        /**
         * The template is rewritten for this object's base DNs and entry count, then imported.
         */
        @Override
        final void launchImportOption(
                final Path installPath, final Path instancePath, final String backendName, final SetupConsole console)
                throws SetupException {
            // Generate the sample data.
            console.handleStartTask(SetupMessages.INFO_PROGRESS_IMPORT_AUTOMATICALLY_GENERATED_NON_VERBOSE.get(nbEntries));
            final String tempTemplateFile = createTempTemplateFile(installPath).getAbsolutePath();
            final ArgumentsBuilder importLdifArgs = new ArgumentsBuilder()
                    .add("--countRejects")
                    .add("--templateFile", tempTemplateFile)
                    .add("--randomSeed", 0);
            runImportLdif(instancePath, backendName, importLdifArgs);
            console.successEndTask();
        }

        /**
         * Creates a temporary template file from the provided one by configuring it, using the information provided.
         *
         * @throws SetupException
         *              if an IO error occurred.
         */
        private File createTempTemplateFile(Path installPath) throws SetupException {
            final List<String> templateLines = new ArrayList<>();
            try {
                // The template is read as UTF-8 from the installation directory, not the instance
                // directory.
                final List<String> lines = Files.readAllLines(
                        Paths.get(installPath.toString(), SetupConstants.MAKE_TEMPLATE_FILE_RELATIVE_PATH.toString()),
                        StandardCharsets.UTF_8);
                // An explicit iterator is used because the branch cases consume the rest of their
                // block from the same iterator.
                for (Iterator<String> it = lines.iterator(); it.hasNext();) {
                    final String line = it.next();
                    if (line.startsWith(DEFINE_SUFFIX_TEMPLATE_TOKEN)) {
                        // Write the define suffix lines
                        writeDefineBaseDn(templateLines);
                    } else if (line.startsWith(DEFINE_NUM_USERS_TOKEN)) {
                        templateLines.add("define numusers=" + nbEntries);
                    } else if (line.startsWith(DEFINE_SUFFIX_BRANCH_TOKEN)) {
                        // The template's own suffix branch block is dropped up to its blank
                        // separator line. One branch per base DN replaces it.
                        consumeLinesUntilEmpty(it);
                        writeBranchDefinition(templateLines);
                    } else if (line.startsWith(DEFINE_PEOPLE_BRANCH_TOKEN)) {
                        // The body of the People branch is kept and repeated once for each base
                        // DN.
                        final List<String> peopleBranchDefinition = consumeLinesUntilEmpty(it);
                        writePeopleBranchDefinition(templateLines, peopleBranchDefinition);
                    } else {
                        // Write the line as is.
                        templateLines.add(line);
                    }
                }
                // The file is deleted on JVM exit, not after the import. It must outlive
                // runImportLdif, which reads it.
                final File templateFile = File.createTempFile("opendj-setup-template", ".ldif");
                templateFile.deleteOnExit();
                SetupUtils.createFile(templateFile.toPath(), templateLines);
                return templateFile;
            } catch (IOException e) {
                throw new SetupException(SetupMessages.INFO_ERROR_CREATING_TEMP_FILE.get(), e);
            }
        }

        /** Read and consume the lines until it finds an empty one. */
        private List<String> consumeLinesUntilEmpty(final Iterator<String> it) throws IOException {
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

        /**
         * Suffix numbering starts at 1 and follows baseDns order, like writeDefineBaseDn, so
         * [suffixN] resolves to the Nth base DN.
         */
        private void writeBranchDefinition(final List<String> templateLines) {
            int suffixIndex = 1;
            for (Dn baseDn : baseDns) {
                // For the second base DN, "branch: [suffix]" becomes "branch: [suffix2]".
                templateLines.add(DEFINE_SUFFIX_BRANCH_TOKEN.replace("suffix", "suffix" + suffixIndex++));
                templateLines.add("objectClass: top");
                // The structural object class comes from the base DN's RDN, so each base entry
                // matches its naming attribute.
                templateLines.add("objectClass: " + StaticUtils.getObjectClassName(baseDn.rdn()));
                // The blank line ends the entry block in the template.
                templateLines.add("");
            }
        }

        private void writePeopleBranchDefinition(final List<String> templateLines,
                final List<String> peopleBranchDefinition) {
            // Uses the same 1-based numbering as writeDefineBaseDn. With two base DNs this writes
            // "branch: ou=People,[suffix1]" and "branch: ou=People,[suffix2]".
            for (int suffixIndex = 1; suffixIndex <= baseDns.size(); suffixIndex++) {
                templateLines.add(DEFINE_PEOPLE_BRANCH_TOKEN.replace("suffix", "suffix" + suffixIndex));
                templateLines.addAll(peopleBranchDefinition);
                templateLines.add("");
            }
        }

        /** Creates a define suffix line for each base Dn. */
        private void writeDefineBaseDn(final List<String> templateLines) {
            int suffixIndex = 1;
            for (Dn baseDn : baseDns) {
                // For example, "define suffix1=dc=example,dc=com" for the first base DN.
                templateLines.add("define suffix" + suffixIndex++ + "=" + baseDn);
            }
        }

        @Override
        ImportSampleData getThis() {
            return this;
        }
    }

    /**
     * Import ldif file.
     *
     * @param  ldifFilesToImport
     *          The LDIF files to import
     * @return The fluent API object
     * @throws ArgumentException
     *          If the LDIF files cannot be found or cannot be read, or if the {@code ldifFilesToImport} is empty.
     */
    public static ImportDataFromLdifFile importFromLdif(final String... ldifFilesToImport) throws ArgumentException {
        final List<Path> paths = new ArrayList<>();
        // Strings are only converted to paths here. Existence and readability are checked in the
        // constructor.
        for (String ldifFilePath : Reject.checkNotNull(ldifFilesToImport)) {
            paths.add(Paths.get(ldifFilePath));
        }
        return new ImportDataFromLdifFile(paths);
    }

    /**
     * Import ldif file.
     *
     * @param  ldifFilesToImport
     *          The LDIF file path to import
     * @return The fluent API object
     * @throws ArgumentException
     *          If the LDIF files cannot be found or cannot be read, or if the {@code ldifFilesToImport} is empty.
     */
    public static ImportDataFromLdifFile importFromLdif(final Path... ldifFilesToImport) throws ArgumentException {
        return new ImportDataFromLdifFile(Arrays.asList(Reject.checkNotNull(ldifFilesToImport)));
    }

    /**
     * Import ldif file.
     *
     * @param  ldifFilesToImport
     *          The LDIF file path to import
     * @return The fluent API object
     * @throws ArgumentException
     *          If the LDIF files cannot be found or cannot be read, or if the {@code ldifFilesToImport} is empty.
     */
    public static ImportDataFromLdifFile importFromLdif(final List<Path> ldifFilesToImport) throws ArgumentException {
        return new ImportDataFromLdifFile(ldifFilesToImport);
    }

    /** Import ldif file option. */
    public static final class ImportDataFromLdifFile extends ImportDataMethod<ImportDataFromLdifFile> {
        private final List<Path> ldifFilesToImport = new ArrayList<>();
        private Path rejectedEntiesFilePath;
        private Path skippedEntriesFilePath;

        private ImportDataFromLdifFile(final List<Path> ldifFiles) throws ArgumentException {
            // An empty file list is refused as an unchecked failure, before any path is checked.
            Reject.ifTrue(
                    Reject.checkNotNull(ldifFiles).isEmpty(),
                    "At least one LDIF file to import must be specified");
            for (Path ldifFilePath : ldifFiles) {
                // Each file must exist and be readable when this object is built. The path
                // returned by the check is the one stored.
                ldifFilesToImport.add(
                        Utils.validatePathToExistingReadableFile(
                                ldifFilePath, SetupMessages.ERR_SETUP_UNABLE_TO_READ_LDIF_FILE));
            }
        }

        /**
         * The path of the file where rejected entries will be stored.
         *
         * @param rejectFile
         *          The path to the file where rejected entries will be stored.
         * @return The fluent API object.
         * @throws ArgumentException
         *              Indicates that the provided {@code rejectFile} cannot be written to.
         */
        public ImportDataFromLdifFile rejectedEntriesFilePath(final String rejectFile) throws ArgumentException {
            return rejectedEntriesFilePath(Paths.get(Reject.checkNotNull(rejectFile)));
        }

        /**
         * The path of the file where rejected entries will be stored.
         *
         * @param rejectFile
         *          The path to the file where rejected entries will be stored.
         * @return The fluent API object.
         * @throws ArgumentException
         *              Indicates that the provided {@code rejectFile} cannot be written to.
         */
        public ImportDataFromLdifFile rejectedEntriesFilePath(final Path rejectFile) throws ArgumentException {
            // Checked for writability when set. Without a call, import-ldif gets no --rejectFile
            // option.
            rejectedEntiesFilePath =
                    SetupUtils.validatePathToWritableFile(rejectFile, SetupMessages.ERR_SETUP_CANNOT_WRITE_REJECTED_ENTRIES_FILE);
            return this;
        }

        /**
         * The path of the file where skipped entries will be stored.
         *
         * @param skipFile
         *          The path to the file where skipped entries will be stored.
         * @return The fluent API object.
         * @throws ArgumentException
         *              Indicates that the provided {@code skipFile} cannot be written to.
         */
        public ImportDataFromLdifFile skippedEntriesFilePath(final String skipFile) throws ArgumentException {
            return skippedEntriesFilePath(Paths.get(Reject.checkNotNull(skipFile)));
        }

        /**
         * The path of the file where skipped entries will be stored.
         *
         * @param skipFile
         *          The path to the file where skipped entries will be stored.
         * @return The fluent API object.
         * @throws ArgumentException
         *              Indicates that the provided {@code skipFile} cannot be written to.
         */
        public ImportDataFromLdifFile skippedEntriesFilePath(final Path skipFile) throws ArgumentException {
            skippedEntriesFilePath = SetupUtils.validatePathToWritableFile(
                    skipFile, SetupMessages.ERR_SETUP_CANNOT_WRITE_SKIPPED_ENTRIES_FILE);
            return this;
        }

        /**
         * Files are imported in one tool run, as repeated --ldifFile options in the order given.
         */
        @Override
        final void launchImportOption(final Path installPath, final Path instancePath,
                final String backendName, final SetupConsole console) throws SetupException {
            // Import the ldif file.
            console.handleStartTask(SetupMessages.INFO_PROGRESS_IMPORTING_LDIF_FILE.get(
                    org.braledex.util.Utils.joinAsString(", ", ldifFilesToImport)));
            final ArgumentsBuilder importLdifArgs = new ArgumentsBuilder();
            for (Path filePath : ldifFilesToImport) {
                importLdifArgs.add("--ldifFile", filePath);
            }
            // Reject and skip files are passed only when they were set.
            importLdifArgs
                    .addIfNotNull("--rejectFile", rejectedEntiesFilePath)
                    .addIfNotNull("--skipFile", skippedEntriesFilePath);
            runImportLdif(instancePath, backendName, importLdifArgs);
            console.successEndTask();
        }

        @Override
        ImportDataFromLdifFile getThis() {
            return this;
        }
    }


    /**
     * Returns a new {@code LocalBackend} object with the provided {@code backendName} configured as a
     * local backend of the first available backend type.
     *
     * @param backendName
     *          The name of the backend to configure
     * @return The fluent API object
     */
    public static LocalBackend localBackend(final String backendName) {
        return new LocalBackend(backendName);
    }

    /**
     * Creates and configures a Local Backend.
     *
     * @see DirectoryServerSetup#addLocalBackend(LocalBackend)
     */
    public static final class LocalBackend {
        /**
         * Each LocalBackend has its own helper. backendType checks against this helper's type
         * list.
         */
        private final BackendTypeHelper backendTypeHelper = new BackendTypeHelper();
        private final String backendName;
        private final List<ImportDataMethod<?>> importDataMethods = new ArrayList<>();
        private ManagedObjectDefinition<? extends BackendCfgClient, ? extends BackendCfg> resolvedBackendType;

        private LocalBackend(final String backendName) {
            // Blank names are refused at once, so getName never returns a blank value.
            this.backendName = Reject.checkNotBlank(backendName, "local backend name must be a non blank string");
            // The default backend type is the first one the helper offers. Without any type no
            // backend can be built, so construction fails.
            final BackendTypeHelper.BackendTypeUIAdapter[] backendTypes = backendTypeHelper.getBackendTypeUIAdaptors();
            if (backendTypes.length == 0) {
                // This should never happen.
                throw new IllegalStateException("No backend type available");
            }
            // backendType can change this default later.
            resolvedBackendType = backendTypes[0].getBackend();
        }

        private ManagedObjectDefinition<? extends BackendCfgClient, ? extends BackendCfg> backendType() {
            return resolvedBackendType;
        }

        /**
         * Sets the backend type for the backend being configured.
         *
         * @param backendType
         *          The backend type to configure.
         * @return The {@code LocalBackend} object being configured.
         * @throws ArgumentException
         *             If there is no supported type matching {@code backendType}
         */
        public LocalBackend backendType(final String backendType) throws ArgumentException {
            final BackendTypeHelper.BackendTypeUIAdapter resolvedBackendType =
                    BackendTypeHelper.getBackendTypeAdapter(Reject.checkNotNull(backendType));
            // The name did not match any type. The error lists the names that are accepted.
            if (resolvedBackendType == null) {
                throw new ArgumentException(ToolMessages.ERR_INSTALLDS_NO_SUCH_BACKEND_TYPE.get(
                        backendType, backendTypeHelper.getPrintableBackendTypeNames()));
            }
            return backendType(resolvedBackendType.getBackend());
        }

        /**
         * Sets the backend type for the backend being configured.
         *
         * @param backendType
         *          The backend type to configure.
         * @return The {@code LocalBackend} object being configured
         * @throws ArgumentException
         *             If there is no supported type matching {@code backendType}
         */
        public LocalBackend backendType(final ManagedObjectDefinition<? extends BackendCfgClient, ? extends BackendCfg> backendType)
                throws ArgumentException {
            // Only types known to this helper are accepted, even if a definition object is passed
            // directly.
            if (!backendTypeHelper.getBackendTypes().contains(Reject.checkNotNull(backendType))) {
                throw new ArgumentException(ToolMessages.ERR_INSTALLDS_NO_SUCH_BACKEND_TYPE.get(
                        backendType.getUserFriendlyName(),
                        backendTypeHelper.getPrintableBackendTypeNames()));
            }
            resolvedBackendType = backendType;
            return this;
        }

        /**
         * The import methods used to initialize the backend.
         *
         * @param importDataMethods
         *          The method used to import data in the backend.
         * @return The {@code LocalBackend} object being configured
         */
        public LocalBackend importData(final ImportDataMethod<?>... importDataMethods) {
            return importData(Arrays.asList(Reject.checkNotNull(importDataMethods)));
        }

        /**
         * The import method used to initialize the backend.
         *
         * @param importDataMethods
         *          The method used to import data in the backend.
         * @return The {@code LocalBackend} object being configured
         */
        public LocalBackend importData(final List<ImportDataMethod<?>> importDataMethods) {
            // The whole list is checked for nulls before anything is added. Import methods are
            // appended, never replaced, and run in this order.
            Reject.ifTrue(Reject.checkNotNull(importDataMethods).contains(null), "Import data method cannot be null");
            this.importDataMethods.addAll(importDataMethods);
            return this;
        }

        /** @return the base dns that this local backend is currently configured with. */
        private List<Dn> getBaseDns() {
            // Concatenated in import-method order. The same DN in two methods of one backend
            // appears twice here, and addLocalBackend rejects it.
            final List<Dn> baseDnStr = new ArrayList<>();
            for (ImportDataMethod<?> importDataMethod : importDataMethods) {
                baseDnStr.addAll(importDataMethod.baseDns);
            }
            return baseDnStr;
        }

        /** @return The name of the backend */
        private String getName() {
            return backendName;
        }

        /** @return The import methods used to create the base entries of this backend. */
        private List<ImportDataMethod<?>> getImportDataMethod() {
            // This is the live list, not a copy.
            return importDataMethods;
        }
    }

    /**
     * Creates a new {@code DirectoryServerSetup} object.
     *
     * @return the {@code DirectoryServerSetup}
     */
    public static DirectoryServerSetup newDirectorySetup() {
        return new DirectoryServerSetup();
    }

    /** List of all the local backends. We keep the insertion order. */
    private final Map<String, LocalBackend> localBackends = new LinkedHashMap<>();
    /**
     * Union of base DNs across all added backends. No base DN may belong to two backends.
     */
    private final Set<Dn> serverBaseDns = new HashSet<>();

    private DirectoryServerSetup() {
    }

    @Override
    DirectoryServerSetup getThis() {
        return this;
    }

    /**
     * Adds the provided local backend to the ones that will be configured.
     *
     * @param localBackend
     *          The local backend configurator to add
     * @throws ArgumentException
     *          If a configured backend with the same name or one of the same base dns already exists.
     */
    public DirectoryServerSetup addLocalBackend(final LocalBackend localBackend) throws ArgumentException {
        // The name check runs before any base DN is recorded.
        final String newBackendName = Reject.checkNotNull(localBackend).getName();
        if (localBackends.containsKey(newBackendName)) {
            throw new ArgumentException(SetupMessages.ERR_SETUP_LOCAL_BACKEND_NAME_EXISTS.get(newBackendName));
        }
        // Avoid duplicate between one of the new base dn and the already configured base dns.
        final Set<Dn> newBaseDns = new HashSet<>();
        for (Dn newBaseDn : localBackend.getBaseDns()) {
            // Set.add returns false for a DN that is already present. This catches repeats within
            // this backend, and contains catches clashes with other backends.
            if (serverBaseDns.contains(newBaseDn) || !newBaseDns.add(newBaseDn)) {
                throw new ArgumentException(SetupMessages.ERR_SETUP_LOCAL_BASE_DN_EXISTS.get(newBaseDn));
            }
        }
        serverBaseDns.addAll(newBaseDns);

        // The backend is stored only after its name and all its base DNs pass the checks.
        localBackends.put(newBackendName, localBackend);
        return this;
    }

    /** Clears the local backends which are currently configured in the {@code DirectoryServerSetup} object. */
    public void clearLocalBackends() {
        // The names and base DNs are cleared together. Stale DNs would otherwise block re-adding
        // the same backends.
        localBackends.clear();
        serverBaseDns.clear();
    }

    @Override
    void validateSubCommand() throws SetupException {
        // Nothing to do here.
    }

    @Override
    void configureFrontEndServerSubCommand(RootCfgClient config) throws SetupException {
        createLocalBackends(config);
    }

    /** Creates the local backends. */
    private void createLocalBackends(final RootCfgClient config) throws SetupException {
        // With no backends only the connection handlers are configured.
        if (localBackends.isEmpty()) {
            return;
        }
        // Backends are created in the order they were added. The first failure stops the loop, so
        // earlier backends stay in the config.
        for (LocalBackend backend : localBackends.values()) {
            try {
                // The backend's base DNs are taken from its import methods as they stand now.
                BackendCreationHelper.createBackend(config, backend.getName(), backend.getBaseDns(), backend.backendType(),
                        productionModeEnabled());
            } catch (Exception e) {
                // Every failure, checked or unchecked, is wrapped with the backend type and the
                // cause's message.
                throw new SetupException(
                        SetupMessages.ERR_CONFIGDS_SET_BACKEND_TYPE.get(backend.backendType(), e.getMessage()), e);
            }
        }
    }

    @Override
    void runSubCommandPostConfigurationActions(final SetupConsole console) throws SetupException {
        // Imports run after configuration, backend by backend in insertion order, and each
        // backend's methods in the order they were added.
        for (LocalBackend backend : localBackends.values()) {
            for (ImportDataMethod<?> importDataMethod : backend.getImportDataMethod()) {
                importDataMethod.launchImport(getInstallPath(), getInstancePath(), backend.getName(), console);
            }
        }
    }

    @Override
    void runSubCommandPostStartActions(SetupConsole console) throws SetupException {
        // Nothing to do here.
    }

    @Override
    LocalizableMessageDescriptor.Arg0 getStartServerLocalizableMessage() {
        return SetupMessages.INFO_PROGRESS_STARTING_NON_VERBOSE;
    }
}
