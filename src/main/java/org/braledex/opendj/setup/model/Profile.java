package org.braledex.opendj.setup.model;

import static java.util.Objects.requireNonNull;
import static org.braledex.util.Reject.checkNotBlank;
import static org.evdevex.messages.ServerMessages.*;

import com.braledex.opendj.cli.ArgumentException;
import com.braledex.opendj.cli.ArgumentsBuilder;
import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.Utils;
import com.braledex.opendj.util.HostPort;
import com.braledex.opendj.util.StaticUtils;
import com.braledex.opendj.util.Version;
import com.braledex.opendj.util.VersionMismatchException;

import groovy.lang.Binding;
import groovy.util.GroovyScriptEngine;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.codehaus.groovy.control.customizers.ImportCustomizer;
import org.braledex.config.resolvers.ChainedPropertyResolver;
import org.braledex.config.resolvers.PropertyResolver;
import org.braledex.config.resolvers.PropertyResolvers;
import org.braledex.config.resolvers.SubstitutionException;
import org.braledex.config.resolvers.SubstitutionService;
import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.LocalizableMessageDescriptor;
import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.opendj.config.AdminException;
import org.braledex.opendj.config.ExpressionException;
import org.braledex.opendj.config.Expressions;
import org.braledex.opendj.config.ValueOrExpression;
import org.braledex.opendj.config.dsconfig.DsConfig;
import org.braledex.opendj.config.server.FileContentResolver;
import org.braledex.opendj.ldap.ByteStringBuilder;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.schema.Schema;
import org.braledex.opendj.ldif.EntryReader;
import org.braledex.opendj.ldif.Ldif;
import org.braledex.opendj.ldif.LdifEntryReader;
import org.braledex.opendj.ldif.LdifEntryWriter;
import org.braledex.opendj.server.config.client.BackendIndexCfgClient;
import org.braledex.opendj.server.config.client.LdifBackendCfgClient;
import org.braledex.opendj.server.config.client.MemoryBackendCfgClient;
import org.braledex.opendj.server.config.client.PluggableBackendCfgClient;
import org.braledex.opendj.server.config.client.ProxyBackendCfgClient;
import org.braledex.opendj.server.config.client.ReplicationDomainCfgClient;
import org.braledex.opendj.server.config.client.ReplicationSynchronizationProviderCfgClient;
import org.braledex.opendj.server.config.client.RootCfgClient;
import org.braledex.opendj.server.config.meta.BackendIndexCfgDefn;
import org.braledex.opendj.server.config.meta.JeBackendCfgDefn;
import org.braledex.opendj.server.config.meta.LocalBackendCfgDefn;
import org.braledex.opendj.server.config.meta.ReplicationDomainCfgDefn;
import org.braledex.util.LambdaExceptionUtils;
import org.braledex.util.Reject;
import org.braledex.util.Strings;
import org.braledex.util.annotations.VisibleForTesting;
import org.evdevex.server.extensions.PBKDF2HmacSHA256PasswordStorageScheme;
import org.evdevex.server.loggers.ServerLoggers;
import org.evdevex.server.tools.ImportLdif;
import org.evdevex.server.types.DirectoryEnvironmentConfig;

/**
 * Setup profile representation.
 * <p>
 * A profile provides a way to pre-configure a directory server instance with some configuration.
 * </p><p>
 * A profile is a folder, named after the profile version, that contains:
 *   - a mandatory "profile.groovy" script with the server configuration setup instructions
 *   - an optional "parameters.groovy" script that defines the profile parameters (@see {@link Parameter})
 *   - resource files such as .ldif, .ldif template files and schema files
 */
public final class Profile implements Comparable<Profile> {

    /**
     * Marks members that Groovy profile scripts call by name. Changing their name, visibility or
     * signature breaks existing scripts without any compile error.
     */
    @interface VisibleForProfileScripts {}

    /**
     * A name must start with a word character, then may hold word characters, whitespace and
     * hyphens. The empty string never matches, so a version folder directly under the profiles
     * root (which gets the name "") is rejected by the constructor.
     */
    public static final Pattern PROFILE_NAME_PATTERN = Pattern.compile("(\\w(\\w|\\s|-)*)");

    private static final PropertyResolver SYSTEM_PROPERTY_RESOLVER = PropertyResolvers.systemPropertyResolver();

    private static final PropertyResolver ENV_VARIABLE_RESOLVER = PropertyResolvers.environmentVariablePropertyResolver();

    /**
     * The mandatory script in every profile folder. It is also run as the setup step.
     */
    @VisibleForTesting
    static final Path PROFILE_GROOVY_FILE = Paths.get("profile.groovy");

    private static final Path PROFILE_PARAMETERS_GROOVY_FILE = Paths.get("parameters.groovy");

    private final String name;
    private final Version version;

    /**
     * Always absolute, and always a version folder.
     */
    private final Path dirPath;

    /**
     * Bound as "resource" in profile scripts.
     */
    private final ResourcesManager resources = new ResourcesManager();

    private final ParameterFactory parameterFactory = new ParameterFactory();
    /**
     * Filled by Parameter constructors while parameters.groovy runs.
     */
    private final Set<Parameter<?, ?>> parameters = new LinkedHashSet<>();

    private final String userFriendlyName;

    /**
     * Created on first template substitution and then reused for every later template of this
     * profile.
     */
    private SubstitutionService substitutionService;
    /**
     * Placeholder until resolveParameterValues installs the real provider.
     */
    private ParameterValuesProvider parameterValuesProvider = (p) -> null;

    /** Current setup configuration, set when the profile parameter values are resolved. */
    private SetupConfiguration setupConfig;

    /** Exports the whole profiles list to the profiles version file of the instance.
     * @param profiles the profiles list to export
     * @param instancePath OpenDJ instance root
     * @throws SetupException in case this class cannot write the file at profileVersionsPath */
    public static void createProfileVersionFile(Collection<Profile> profiles, Path instancePath) throws SetupException {
      Path profileVersionsPath =
              instancePath.resolve(Installation.PROFILES_VERSION_FILE_RELATIVE_PATH).toAbsolutePath();
      List<String> profileVersionsContent = profiles.stream().map(Profile::toString).collect(Collectors.toList());

      try {
          List<OpenOption> openOptions = new ArrayList<>();
          // An existing versions file is appended to, never rewritten. Otherwise the parent
          // directory is created if needed, and Files.write with no options creates the file.
          if (Files.exists(profileVersionsPath)) {
              openOptions.add(StandardOpenOption.APPEND);
          } else if (!Files.exists(profileVersionsPath.getParent())) {
              Files.createDirectories(profileVersionsPath.getParent());
          }

          // One line per profile, in the iteration order of the given collection.
          Files.write(profileVersionsPath, profileVersionsContent, openOptions.toArray(new OpenOption[0]));
      } catch (IOException e) {
        throw new SetupException(ERR_SETUP_UNABLE_TO_WRITE_FILE.get(profileVersionsPath, e));
      }
    }

    /**
     * Throws when a setup deployment definition is malformed.
     * <p>
     * For example, when it contains 2 versions of the same profile.
     *
     * @param profiles the profiles to verify for duplication
     * @throws ArgumentException when {@code profiles} contains duplicate information */
    public static void rejectIfContainsDuplicatedProfiles(Collection<Profile> profiles) throws ArgumentException {
        // Rejects two entries with the same name whatever their versions. The error names the
        // second one met. An empty or one-element collection always passes.
        Collection<Profile> uniqueProfile = new ArrayList<>();
        for (Profile profile : profiles) {
            if (uniqueProfile.stream().anyMatch(p -> p.hasSameName(profile))) {
                throw new ArgumentException(ERR_SETUP_DS_PROFILE_SAME_PROFILE_MULTIPLE_VERSIONS.get(profile.getName()));
            }
            uniqueProfile.add(profile);
        }
    }

    /**
     * Creates a helper to configure a JE backend (with indexes).
     *
     * @return a helper to configure a JE backend
     */
    private static BackendCreationHelper newBackend() {
        return new BackendCreationHelper();
    }

    /** Provides profile parameter values.
     * <p>
     * The following example demonstrates how to configure parameters for a profile with the following parameter:
     * <pre>{@code
     * booleanParameter("withSecurity")
     * }</pre>
     * You can setup it:
     * <pre>{@code
     * parameters().parameter("withSecurity", true)
     *             .parameter("dsMinGbDisk", 200)
     *             .parameter(...)
     * }</pre>
     *
     * @return the container that holds values for profile parameters
     */
    public static ParameterValues parameters() {
        return new ParameterValues();
    }

    /**
     * Returns the list of supported profiles in a sorted set.
     * <p>
     * Returns an empty list if it cannot be retrieved
     *
     * @return the list of supported profiles in a sorted set
     */
    public static SortedSet<Profile> availableProfiles() {
        try {
            // The IOException of any nested directory listing escapes the stream through
            // rethrowFunction. It is turned into an empty set here, so one unreadable folder hides
            // every profile.
            return retrieveProfilesInTree(Installation.installPath()
                                              .resolve("template")
                                              .resolve("setup-profiles"));
        } catch (IOException ignored) {
            return Collections.emptySortedSet();
        }
    }

    /**
     * Returns a map of profiles grouped by user friendly name in a sorted set ordered by profile version.
     *
     * @return a map of profiles grouped by user friendly name in a sorted set ordered by profile version
     */
    public static SortedMap<String, SortedSet<Profile>> availableProfilesGroupedByFriendlyName() {
        // Keys compare case-insensitively, so display names differing only in case share one
        // group, keyed by the first spelling met.
        SortedMap<String, SortedSet<Profile>> profilesGroupedByName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Profile profile : Profile.availableProfiles()) {
            String name = profile.getUserFriendlyName();
            profilesGroupedByName.computeIfAbsent(name, (k) -> new TreeSet<>()).add(profile);
        }
        return profilesGroupedByName;
    }

    static SortedSet<Profile> retrieveProfilesInTree(Path rootPath) throws IOException {
        return walkFolderTree(
                rootPath,
                LambdaExceptionUtils.rethrowFunction(p -> retrieveProfilesInTree(p, "")));
    }

    private static SortedSet<Profile> retrieveProfilesInTree(Path path, String name) throws IOException {
        if (path == null || !Files.isDirectory(path)) {
            return Collections.emptySortedSet();
        }

        Version version = parseProfileVersion(path);
        // A folder is a profile when its name parses as a version and it holds a readable
        // profile.groovy. Any other folder is walked deeper, and its lowercased name is appended
        // to the profile name. For example, setup-profiles/am/config/6.5.0 gives profile
        // "am-config" at version 6.5.0.
        if (version != null && isValidProfileFolder(path)) {                           // The folder is a well-formed profile folder
            return new TreeSet<>(Collections.singleton(new Profile(name, version, path)));
        }

        // The root is walked with an empty prefix, so each first-level folder's own name starts
        // the profile name.
        String newName = toName(name, path);
        return walkFolderTree(
                path,
                LambdaExceptionUtils.rethrowFunction(p -> retrieveProfilesInTree(p, newName)));
    }

    private static String toName(String namePrefix, Path p) {
        String normalizedFolderName = p.getFileName().toString().toLowerCase();
        return Strings.isBlank(namePrefix) ? normalizedFolderName : namePrefix + "-" + normalizedFolderName;
    }

    private static SortedSet<Profile> walkFolderTree(Path rootPath, Function<Path, Collection<Profile>> retrieveProfiles)
            throws IOException {
        try (Stream<Path> directories = Files.list(rootPath)) {
            return directories.filter(Files::isDirectory)
                    .map(retrieveProfiles)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toCollection(TreeSet::new));
        }
    }

    static Version parseProfileVersion(Path dir) {
        String folderName = dir.getFileName().toString();
        try {
            // Hyphens are accepted as separators, so a folder named "7-0-0" reads as version
            // 7.0.0. Any parse failure means "not a version folder", never an error.
            return Version.version(folderName.replaceAll("-", "\\."));
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isValidProfileFolder(Path folder) {
        try {
            // The empty profile name only feeds error messages, which are discarded here.
            validateProfileFolder(folder, "");
            return true;
        } catch (ArgumentException invalidProfileFolder) {
            return false;
        }
    }

    /**
     * Retrieves a Profile instance.
     *
     * @param name the name to assigns to the profile
     * @param folder folder that contains profile resources (files required to setup profile). The folder name
     *               specifies the Profile version number (for instance, a valid Profile folder name is "7.0.0").
     * @return a Profile instance representing the profile in {@code folder}
     * @throws ArgumentException when it cannot retrieve a profile instance for {@code name} and {@code folder}
     *      parameters
     */
    public static Profile newSetupProfile(String name, Path folder) throws ArgumentException {
        // Folder checks come before the version check, so a missing folder or script is reported
        // first.
        validateProfileFolder(folder, name);

        Version version = parseProfileVersion(folder);
        if (version == null) {
            throw new ArgumentException(ERR_SETUP_PROFILE_INVALID_VERSION_FOLDER.get(folder, folder));
        }

        return new Profile(name, version, folder);
    }

    private static void validateProfileFolder(Path folder, String profile) throws ArgumentException {
        if (!Files.exists(Objects.requireNonNull(folder, "Profile folder cannot be null"))
                || !Files.isDirectory(folder)) {
            throw new ArgumentException(ERR_SETUP_PROFILE_INVALID_FOLDER.get(folder, profile));
        }

        Path mainScript = folder.resolve(PROFILE_GROOVY_FILE);
        // profile.groovy is mandatory, and parameters.groovy is optional. Either one, when
        // present, must be a readable regular file.
        if (!Files.exists(mainScript) || fileIsInvalid(mainScript)) {
            throw new ArgumentException(ERR_SETUP_PROFILE_MISSING_MANDATORY_SCRIPT_FILE.get(profile, PROFILE_GROOVY_FILE));
        }

        Path optionalParametersScript = folder.resolve(PROFILE_PARAMETERS_GROOVY_FILE);
        if (Files.exists(optionalParametersScript) && fileIsInvalid(optionalParametersScript)) {
            throw new ArgumentException(ERR_SETUP_PROFILE_INVALID_PARAMETERS_SCRIPT_FILE.get(
                    PROFILE_PARAMETERS_GROOVY_FILE,
                    profile));
        }
    }

    private static boolean fileIsInvalid(Path path) {
        return !Files.isRegularFile(path) || !Files.isReadable(path);
    }

    private Profile(String name, Version version, Path dirPath) {
        Reject.unless(PROFILE_NAME_PATTERN.matcher(requireNonNull(name)).matches(),
                "Profile name must match pattern '" + PROFILE_NAME_PATTERN + "'");
        // The pattern is checked against the raw name, and only then is the name normalized. For
        // example, "My Profile" is stored as "my_profile".
        this.name = name.toLowerCase().replaceAll("\\s+", "_");
        this.version = requireNonNull(version, "Profile version cannot be null");
        // Stored absolute so that startsWith and relativize in resolveResourcePath compare against
        // absolute resource paths.
        this.dirPath = requireNonNull(dirPath, "Profile directory path cannot be null").toAbsolutePath();
        this.userFriendlyName = retrieveUserFriendlyName();
    }

    private String retrieveUserFriendlyName() {
        try {
            // name.txt sits beside the version folders, so all versions of a profile share one
            // display name. Any failure falls back to the profile name, including a missing file
            // and an empty file (get(0) throws).
            return Files.readAllLines(dirPath.resolveSibling("name.txt")).get(0);
        } catch (Exception fallbackToProfileId) {
            return name;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Profile)) {
            return false;
        }
        Profile profile = (Profile) obj;
        // Identity is name plus version. The TreeSets built by the folder walk keep only one entry
        // when two folders yield the same name and version.
        return hasSameName(profile) && version.equals(profile.version);
    }

    @Override
    public int hashCode() {
        return name.hashCode() + version.hashCode();
    }

    @Override
    public int compareTo(Profile other) {
        // Same-name profiles sort by descending version, so a TreeSet lists the newest version of
        // each profile first. Different names sort ascending by name. resolveResourcePath relies
        // on this newest-first order when it takes the first match.
        return hasSameName(other)
                ? other.getVersion().compareTo(version)
                : name.compareTo(other.name);
    }

    @Override
    public String toString() {
        // This "name:version" form is what the profile versions file stores. For example,
        // "am-config:6.5.0", with the version always written with three numbers.
        return name + ":" + version.toString(Version.VersionFormat.THREE_DIGITS);
    }

    /**
     * Indicates whether some {@code profile} refers to the same profile as this instance (regardless of its version).
     *
     * @param profile another profile
     * @return {@code true} if the {@code other} profile has the same name as this instance
     */
    public boolean hasSameName(Profile profile) {
        return name.equals(profile.name);
    }

    /**
     * Return this profile name.
     *
     * @return this profile name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns this profile user friendly name.
     *
     * @return this profile user friendly name
     */
    public String getUserFriendlyName() {
        return userFriendlyName;
    }

    /**
     * Returns this profile version number.
     *
     * @return this profile version number
     */
    public Version getVersion() {
        return version;
    }

    /**
     * Returns the folder path that contains this profile resources.
     * <p>
     * This folder contains the mandatory "profile.groovy" script and an optional "parameters.groovy" script that
     * defines the profile parameters.
     *
     * @return the folder path that contains this profile resources
     */
    public Path getPath() {
        return dirPath;
    }

    @VisibleForTesting
    ParameterFactory getParameterFactory() {
        return parameterFactory;
    }

    @VisibleForTesting
    Collection<Parameter<?, ?>> getParameters() {
        return parameters;
    }

    @VisibleForTesting
    ResourcesManager getResourcesManager() {
        return resources;
    }

    /**
     * Executes "parameters.groovy" file to initialize profile.
     *
     * @return the list of parameters retrieved from the "parameters.groovy" file
     * @throws SetupException if an exception occurs when running profile management script from
     *                        the "parameters.groovy" file
     */
    public Collection<Parameter<?, ?>> loadParameterDefinitions() throws SetupException {
        // Without parameters.groovy the profile simply has no parameters, and an empty collection
        // is returned.
        Path parametersGroovyFile = dirPath.resolve(PROFILE_PARAMETERS_GROOVY_FILE);

        if (Files.exists(parametersGroovyFile)) {
            try {
                // Allows definition of profile parameters in the "parameters.groovy" file
                runGroovy(PROFILE_PARAMETERS_GROOVY_FILE, Collections.<String, Object> singletonMap("define", parameterFactory));
            } catch (Exception e) {
                throw new SetupException(ERR_SETUP_PROFILE_SCRIPT_EXECUTION.get(parametersGroovyFile, e), e);
            }
        }

        return parameters;
    }

    /**
     * Resolves profile parameter values by using provider.
     *
     * @param context the context in which the method is called
     * @param setupConfig the setup configuration
     * @param parameterValuesProvider a profile parameter values provider
     * @throws ArgumentException if some profile parameter is malformed
     * @throws SetupException if the profile parameter definitions cannot be loaded
     */
    public void resolveParameterValues(ExecutionContext context,
                                       SetupConfiguration setupConfig,
                                       ParameterValuesProvider parameterValuesProvider) throws ArgumentException, SetupException {
        // Both fields must be set before any parameter is resolved. resolveValues reads the
        // provider, and setup-derived defaults are computed by reflection on setupConfig.
        this.setupConfig = requireNonNull(setupConfig, "Setup configuration cannot be null");
        this.parameterValuesProvider = requireNonNull(parameterValuesProvider, "Profile parameter values provider cannot be null");

        // Definitions are loaded only when none are registered yet. Loading twice would re-declare
        // every parameter and hit the duplicate name check in the Parameter constructor.
        if (parameters.isEmpty()) {
            loadParameterDefinitions();
        }

        for (Parameter<?, ?> parameter : parameters) {
            parameter.resolveValues(context);
        }

        List<String> paramNames = parameters.stream().map(Parameter::getVariableName).collect(Collectors.toList());
        // Called only after every parameter resolved without error. It receives the variable names
        // in declaration order.
        parameterValuesProvider.postResolutionActions(paramNames, name);
    }

    private Path toNormalizedAbsolutePath(String pathStr) {
        Path path = Paths.get(pathStr).normalize();
        // normalize runs before the path is resolved. A relative path is taken against the profile
        // folder, which is already absolute.
        return path.isAbsolute() ? path : dirPath.resolve(path);
    }

    private Path resolveResourcePath(String resourcePath) throws SetupException {
        Path resourceAbsolutePath = toNormalizedAbsolutePath(resourcePath);
        // An existing file is used as is. So is a path that resolves outside the profile folder,
        // even if it does not exist; callers report the missing file later. Only missing paths
        // inside the profile folder fall back to other versions.
        if (Files.exists(resourceAbsolutePath) || !resourceAbsolutePath.startsWith(dirPath)) {
            return resourceAbsolutePath;
        }

        Path resourceRelativePath = dirPath.relativize(resourceAbsolutePath);
        // Searches this profile and every installed version of it that is not newer than this one,
        // newest first, and takes the first that holds the resource. For example, 7.0.0 looks in
        // 7.0.0 and then 6.5.0. The search covers only profiles under the installation template
        // tree, whatever folder this profile was loaded from.
        return availableProfiles().stream()
                .filter(this::isNewerVersionOf)
                .map(p -> p.getPath().resolve(resourceRelativePath))
                .filter(path -> Files.exists(path))
                .findFirst()
                .orElseThrow(() -> new SetupException(
                        ERR_SETUP_PROFILE_SEARCH_RESOURCE_IN_OTHER_VERSIONS.get(resourceRelativePath, this)));
    }

    private boolean isNewerVersionOf(Profile profile) {
        // True also for the same version, so this profile itself is part of the fallback search.
        return hasSameName(profile) && version.isNewerThanOrEqualTo(profile.getVersion());
    }

    /**
     * Executes the setup for this profile.
     *
     * @param configFilePath the DJ configuration file path
     * @param console the CLI console
     * @throws SetupException in case an error occurred during profile setup
     */
    public void run(Path configFilePath, SetupConsole console) throws SetupException {
        // Parameter resolution is what sets setupConfig, so this rejects running a profile whose
        // parameters were never resolved.
        requireNonNull(setupConfig, "Profile " + this + " parameters must have been resolved before run");

        Map<String, Object> variables = new HashMap<>();
        variables.put("console", console);
        variables.put("ds", new ScriptOperations(configFilePath));
        variables.put("resource", resources);
        // Parameters are added after the fixed bindings. A parameter whose variable name is
        // console, ds or resource therefore replaces that binding in the script.
        addParametersAsVariable(variables);

        try {
            runGroovy(PROFILE_GROOVY_FILE, variables);
        } catch (Exception e) {
            throw new SetupException(ERR_SETUP_PROFILE_SCRIPT_EXECUTION.get(getUserFriendlyName(), e), e);
        }
    }

    private void addParametersAsVariable(Map<String, Object> variables) {
        for (Parameter<?, ?> parameter : parameters) {
            // Scripts see a multivalued parameter as a list, possibly empty. A single-valued one
            // is seen as its first value, or null when it has none. Expressions reach the script
            // as their raw expression text, not evaluated.
            variables.put(parameter.getVariableName(),
                    parameter.isMultivalued() ? parameter.getValuesOrExpressions() : parameter.getValueOrExpression());
        }
    }

    private void runGroovy(Path script, Map<String, Object> vars) throws Exception {
        // A new engine is created for each script, rooted at the profile folder. Scripts therefore
        // resolve relative script names against that folder.
        GroovyScriptEngine engine = new GroovyScriptEngine(dirPath.toString());

        ImportCustomizer importCustomizer = new ImportCustomizer();
        // These classes and static members are imported into every profile script, so scripts can
        // use them without import statements. For example, Files helpers can be called
        // unqualified.
        addImports(importCustomizer, Dn.class, LocalizableMessage.class,
                Parameter.class, Paths.class, SetupException.class)
            .addStaticImport(LocalizableMessage.class.getCanonicalName(), "raw")
            .addStaticStars(Files.class.getCanonicalName());
        engine.getConfig().addCompilationCustomizers(importCustomizer);

        // The variables map becomes the script binding, so its keys are the names scripts see.
        engine.run(script.getFileName().toString(), new Binding(vars));
    }

    private ImportCustomizer addImports(ImportCustomizer importCustomizer, Class<?>... classes) {
        for (Class<?> clazz : classes) {
            importCustomizer.addImports(clazz.getCanonicalName());
        }

        return importCustomizer;
    }

    /**
     * Context in which the profile parameter values are resolved.
     */
    public enum ExecutionContext {
        /**
         * Default value at setup related methods are called.
         * <p>
         * For example, {@link SetupConfiguration#keyManagerProviderName()}.
         */
        DURING_SETUP,
        /**
         * Default value at setup related methods are NOT called.
         */
        POST_SETUP
    }

    /**
     * Allows setup profile scripts to declare their own parameters to use in parameters/profile scripts.
     * <p>
     * Once a parameter is declared it must be defined with one of the provided methods:
     *   stringParameter("parameter1")...
     *
     * See the documentation for each method for more details.
     */
    @VisibleForProfileScripts // public in purpose
    public final class ParameterFactory {
        /**
         * Only Profile creates the factory. Scripts receive it as the "define" binding.
         */
        private ParameterFactory() {
            // private constructor in purpose
        }

        /**
         * Returns a new boolean parameter.
         *
         * @param variableName the profile parameter variable name
         * @return a new boolean parameter
         */
        @VisibleForProfileScripts // public method required by scripts
        public EnumParameter<Boolean> booleanParameter(String variableName) {
            Map<Boolean, String> values = new LinkedHashMap<>();
            values.put(true, "true");
            values.put(false, "false");
            // Parsing is case-insensitive, so "TRUE" gives true. The allowed values are listed as
            // true then false.
            return new EnumParameter<>(variableName, Boolean.class.getSimpleName(), (string) -> stringToBoolean(variableName, string), values);
        }

        private boolean stringToBoolean(String variableName, String string) throws ArgumentException {
            switch (string.toLowerCase()) {
            case "true":
                return true;
            case "false":
                return false;
            default: throw new ArgumentException(ERR_SETUP_PROFILE_INVALID_ENUM_PARAMETER_VALUE.get(
                    string, variableName, getUserFriendlyName(), "true, false"));
            }
        }

        /**
         * Returns a new domain parameter.
         * <p>
         * A domain parameter is a parameter value whose format is only a succession of dot (.) separated words.
         * For instance :
         *  - acme.com is a valid domain name
         *  - acme is a valid domain name
         *
         * @param variableName the profile parameter variable name
         * @return a new domain parameter
         */
        @VisibleForProfileScripts // public method required by scripts
        public DomainParameter domainParameter(String variableName) {
            return new DomainParameter(variableName);
        }

        /**
         * Returns a new Double number parameter.
         *
         * @param variableName the profile parameter variable name
         * @return a new Double number parameter
         */
        @VisibleForProfileScripts // public method required by scripts
        public NumberParameter<Double> doubleParameter(String variableName) {
            return new NumberParameter<>(
                    variableName,
                    INFO_SETUP_PROFILE_DECIMAL_NUMBER_PARAMETER_SYNTAX.get(),
                    Double::parseDouble);
        }

        /**
         * Returns a new Distinguished Name parameter.
         *
         * @param variableName the profile parameter variable name
         * @return a new Distinguished Name parameter
         */
        @VisibleForProfileScripts // public method required by scripts
        public DnParameter dnParameter(String variableName) {
            return new DnParameter(variableName);
        }

        /**
         * Returns a new string enum parameter.
         *
         * @param variableName the profile parameter variable name
         * @param allowedValues the set of allowed the values for the returned parameter
         * @return a new string enum parameter
         */
        @VisibleForProfileScripts // public method required by scripts
        public EnumParameter<String> enumStringParameter(String variableName, Map<String, String> allowedValues) {
            // The identity parser makes string enum matching case-sensitive. The keys of the map
            // are the allowed values, and its values are their descriptions.
            return new EnumParameter<>(variableName, String.class.getSimpleName(), String::toString, allowedValues);
        }

        /**
         * Returns a new Float number parameter.
         *
         * @param variableName the profile parameter variable name
         * @return a new Float number parameter
         */
        @VisibleForProfileScripts // public method required by scripts
        public NumberParameter<Float> floatParameter(String variableName) {
            return new NumberParameter<>(
                    variableName,
                    INFO_SETUP_PROFILE_DECIMAL_NUMBER_PARAMETER_SYNTAX.get(),
                    Float::parseFloat);
        }

        /**
         * Returns a new Integer parameter.
         *
         * @param variableName the profile parameter variable name
         * @return a new Integer parameter
         */
        @VisibleForProfileScripts // public method required by scripts
        public NumberParameter<Integer> integerParameter(String variableName) {
            return new NumberParameter<>(
                    variableName,
                    INFO_SETUP_PROFILE_NUMBER_PARAMETER_SYNTAX.get(),
                    this::parseInt);
        }

        /**
         * Turns an empty parse result into NumberFormatException, so NumberParameter reports it
         * like the other number parsers.
         */
        private Integer parseInt(String strNumber) {
            Optional<Integer> optionalInteger = StaticUtils.parseInt(strNumber);
            if (optionalInteger.isEmpty()) {
                throw new NumberFormatException("Value '" + strNumber + "' cannot be parsed as an integer");
            }

            return optionalInteger.get();
        }

        /**
         * Returns a new Long number parameter.
         *
         * @param variableName the profile parameter variable name
         * @return a new Long number parameter
         */
        @VisibleForProfileScripts // public method required by scripts
        public NumberParameter<Long> longParameter(String variableName) {
            return new NumberParameter<>(
                    variableName,
                    INFO_SETUP_PROFILE_NUMBER_PARAMETER_SYNTAX.get(),
                    Long::parseLong);
        }

        /**
         * Returns a new password parameter.
         *
         * @param variableName the profile parameter variable name
         * @return a new password parameter
         */
        @VisibleForProfileScripts // public method required by scripts
        public PasswordParameter passwordParameter(String variableName) {
            return new PasswordParameter(variableName);
        }

        /**
         * Returns a new path parameter.
         * <p>
         * A path is an absolute or relative path to a file or a directory.
         *
         * @param variableName the profile parameter variable name
         * @return a new path parameter
         */
        @VisibleForProfileScripts // public method required by scripts
        public PathParameter pathParameter(String variableName) {
            return new PathParameter(variableName);
        }

        /**
         * Returns a new String parameter.
         *
         * @param variableName the profile parameter variable name
         * @return a new String parameter
         */
        @VisibleForProfileScripts // public method required by scripts
        public StringParameter stringParameter(String variableName) {
            return new StringParameter(variableName);
        }

        /**
         * Returns a new host:port parameter.
         *
         * @param variableName the profile parameter variable name
         * @return a new host:port parameter
         */
        @VisibleForProfileScripts // public method required by scripts
        public HostPortParameter hostPortParameter(String variableName) {
            return new HostPortParameter(variableName);
        }
    }

    /** Profile parameter value provider interface. */
    public interface ParameterValuesProvider {
        /** Returns the values of a parameter.
         * @param parameter parameter whose returned value a method must return
         * @return the parameter strings values */
        List<String> getValues(Parameter<?, ?> parameter);

        /** Callback method called when a profile parameters have been resolved.
         * <p>
         * Using this callback is useful in order to log the parameter set.
         * 
         * @param resolvedParameterNames
         *             the parameter variable names whose value as been resolved
         * @param profileName
         *             the profile name that identifies the profile that has just been setuped
         * @throws ArgumentException
         *             when something wrong happened in the callback processing */
        default void postResolutionActions(Collection<String> resolvedParameterNames, String profileName)
                throws ArgumentException {
        }
    }

    /**
     * Profile parameters provider implementation.
     */
    public static class ParameterValues implements ParameterValuesProvider {
        private final Map<String, List<String>> variableNameToValues = new HashMap<>();

        /** Declares some values for a profile parameter whose variable name is equal to {@code name}.
         * @param name parameter variable name whose values are declared here
         * @param values the parameter values
         * @return this instance to facilitate method chaining */
        public final ParameterValues parameter(String name, Object... values) {
            List<String> parameterValues = variableNameToValues.computeIfAbsent(name, __ -> new LinkedList<>());
            for (Object value : values) {
                // Objects.toString(value, null) keeps a null argument as a null entry, not the
                // text "null". Repeated calls for the same name append to the earlier values.
                parameterValues.add(Objects.toString(value, null));
            }

            return this;
        }

        @Override
        public final List<String> getValues(Parameter<?, ?> parameter) {
            final List<String> values = variableNameToValues.get(parameter.getVariableName());
            // Read-only view of the stored list. Later parameter() calls for the same name are
            // visible through it.
            return values != null ? Collections.unmodifiableList(values) : Collections.emptyList();
        }

        /**
         * Returns parameter names registered in this instance.
         *
         * @return parameter names registered in this instance
         */
        protected final Set<String> registeredParameterNames() {
            // Live key set of this provider, not a copy.
            return variableNameToValues.keySet();
        }
    }

    /**
     * Parameter visitor interface.
     *
     * @param <R> Return type of this operation.
     * @param <P> A developer-defined parameter type that is passed to each visitor visit method.
     * @param <E> An optional exception that can be thrown by the visitor visit methods.
     */
    public interface ParameterVisitor<R, P, E extends Exception> {
        /**
         * Visits a Domain parameter.
         *
         * @param p a developer-defined parameter
         * @param parameter the parameter to visit
         * @return an R result
         * @throws E if an exception occurs during visit
         */
        R visitParameter(P p, DomainParameter parameter) throws E;

        /**
         * Visits a Distinguished Name parameter.
         *
         * @param p a developer-defined parameter
         * @param parameter the parameter to visit
         * @return an R result
         * @throws E if an exception occurs during visit
         */
        R visitParameter(P p, DnParameter parameter) throws E;

        /**
         * Visits an Enum parameter.
         *
         * @param p a developer-defined parameter
         * @param parameter the parameter to visit
         * @return an R result
         * @throws E if an exception occurs during visit
         */
        R visitParameter(P p, EnumParameter<?> parameter) throws E;

        /**
         * Visits a Host:Port parameter.
         *
         * @param p a developer-defined parameter
         * @param parameter the parameter to visit
         * @return an R result
         * @throws E if an exception occurs during visit
         */
        R visitParameter(P p, HostPortParameter parameter) throws E;

        /**
         * Visits a Number parameter.
         *
         * @param p a developer-defined parameter
         * @param parameter the parameter to visit
         * @return an R result
         * @throws E if an exception occurs during visit
         */
        R visitParameter(P p, NumberParameter<?> parameter) throws E;

        /**
         * Visits a Path parameter.
         *
         * @param p a developer-defined parameter
         * @param parameter the parameter to visit
         * @return an R result
         * @throws E if an exception occurs during visit
         */
        R visitParameter(P p, PathParameter parameter) throws E;

        /**
         * Visits a Password parameter.
         *
         * @param p a developer-defined parameter
         * @param parameter the parameter to visit
         * @return an R result
         * @throws E if an exception occurs during visit
         */
        R visitParameter(P p, PasswordParameter parameter) throws E;

        /**
         * Visits a String parameter.
         *
         * @param p a developer-defined parameter
         * @param parameter the parameter to visit
         * @return an R result
         * @throws E if an exception occurs during visit
         */
        R visitParameter(P p, StringParameter parameter) throws E;
    }

    /**
     * A profile setup parameter definition.
     * <p>
     * A parameter is made of the following information:
     *   - syntax ({@link #getSyntax()}): indication on what is the value format expected by this parameter
     *   - prompt message ({@link #getPromptForValueMsg()}: message used by setup interactive mode prompt to ask
     *     parameter value
     *   - description when no value set ({@link #getDescriptionIfNoValueSetMsg}): the message to display when this
     *     parameter does not have any value set in the parameter values definition (a default value could be used)
     *   - help message ({@link #getHelpMsg()}): help message to display to the setup tool user that wants to know the
     *     meaning of the parameter
     *   - general description ({@link #getDescriptionMsg()}): description of the parameter displayed by the setup tool
     *     user through the documentation command.
     *   - optional status ({@link #isOptional()}): indicates whether the parameter can be omitted while setuping the
     *     profile it belongs to after invocation
     *   - multivalued status ({@link #isMultivalued()}): indicates whether the parameter can accept multiple values
     *   - additional prompt message ({@link #getAddAnotherValueMsg()}
     *
     * This class must not be instantiated by hand definition but with the methods defined by
     * the {@link ParameterFactory} class.
     *
     * @param <P> Parameter builder type
     * @param <T> Parameter value type
     * @see ParameterFactory
     */
    public abstract class Parameter<P extends Parameter<P, T>, T> {
        private final String variableName;
        /**
         * Insertion order is kept, so getValue and getValueOrExpression return the first value
         * added.
         */
        private final Collection<ValueOrExpression<T>> values = new LinkedList<>();

        /** String that describes the parameter allowed values. */
        String syntax;

        /** Indicates whether the parameter value(s) can be expressions. */
        boolean expressionAllowed;

        private String setupConfMethod;
        private ValueOrExpression<T> defaultValue;
        private boolean advanced;
        private boolean multivalued;
        private boolean optional;
        private String property;
        private LocalizableMessage addAnotherValueMsg;
        private LocalizableMessage descriptionMsg;
        private LocalizableMessage descriptionIfNoValueSetMsg;
        private LocalizableMessage helpMsg;
        private LocalizableMessage optionalPromptMsg;
        private LocalizableMessage promptForValueMsg;

        /**
         * Localized syntax is stored as plain text.
         */
        private Parameter(String variableName, LocalizableMessage syntax) {
            this(variableName, requireNonNull(syntax, "Parameter localized syntax cannot be null").toString());
        }

        private Parameter(String variableName, String syntax) {
            this.variableName = checkNotBlank(variableName, "Parameter variable name cannot be null nor blank");
            this.syntax = checkNotBlank(syntax, "Parameter syntax cannot be null nor blank");

            // Parameters register themselves in the owning profile at construction;
            // ParameterFactory is an inner class for this reason. Equality is by variable name
            // only, so a second declaration with the same name fails whatever its type. This is
            // also why running parameters.groovy twice on one instance fails.
            if (parameters.contains(this)) {
                throw new IllegalArgumentException("There is already a parameter '"
                        + variableName + "' registered in profile " + Profile.this);
            }
            // The LinkedHashSet keeps declaration order. Parameters are therefore resolved, and
            // bound into the profile script, in the order parameters.groovy declares them.
            parameters.add(this);

            // Generic messages built from the variable name. The builder methods may replace them
            // later.
            addAnotherValueMsg = INFO_SETUP_INTERACTIVE_MULTIVALUED_PARAMETER_ADD_VALUE_DEFAULT_PROMPT.get(variableName);
            descriptionIfNoValueSetMsg =
                    INFO_SETUP_INTERACTIVE_OPTIONAL_PARAMETER_NOT_SET_DEFAULT_DESCRIPTION.get(variableName);
            descriptionMsg = INFO_SETUP_INTERACTIVE_PROFILE_PARAMETER_GENERIC_DESC.get(variableName);
            optionalPromptMsg = INFO_SETUP_INTERACTIVE_SET_OPTIONAL_PARAMETER_VALUE_DEFAULT_PROMPT.get(variableName);
            promptForValueMsg = INFO_SETUP_INTERACTIVE_PROFILE_PARAMETER_GENERIC_PROMPT.get(variableName);
        }

        /**
         * Sets parameter default value from setup configuration using the method named {@code setupConfMethod}.
         *
         * @param setupConfMethod the setup configuration method, calling {@link SetupConfiguration} public method that
         * return a string suitable to set the parameter value
         * @return this parameter builder
         * @throws SetupException if {@link SetupConfiguration} has no such method
         */
        public final P defaultValueFromSetupTool(String setupConfMethod) throws SetupException {
            try {
                // Checks only that a public no-argument method of that name exists on
                // SetupConfiguration. It is invoked later, and only when resolving DURING_SETUP
                // with no provided value.
                getSetupConfigurationMethod(notBlank(setupConfMethod, "default value at setup ID"));
                this.setupConfMethod = setupConfMethod;
                return getThis();
            } catch (ArgumentException e) {
                throw new SetupException(e);
            }
        }

        /**
         * Sets parameter default value.
         *
         * @param defaultValue the default value
         * @return this parameter builder
         */
        public final P defaultValue(T defaultValue) {
            this.defaultValue = ValueOrExpression.newValue(defaultValue);
            return getThis();
        }

        /**
         * Sets parameter default value from a string with parameter value type.
         *
         * @param defaultValue default value as a string, will be parse as {@literal <T>} data type
         * @return this parameter builder
         * @throws SetupException if {@code defaultValue} does not match this parameter type {@literal <T>}
         */
        public final P defaultValue(String defaultValue) throws SetupException {
            try {
                // Parsed with this parameter's own parser and expression setting at call time. An
                // invalid default fails while parameters.groovy is running, not at resolution.
                this.defaultValue = parseStringValueOrExpression(defaultValue);
                return getThis();
            } catch (ArgumentException e) {
                throw new SetupException(e);
            }
        }

        /** Sets parameter description.
         * @param descriptionMsg parameter description
         * @return this parameter builder
         * @throws IllegalArgumentException if {@code descriptionMsg} is null or blank */
        public final P description(String descriptionMsg) {
            this.descriptionMsg = LocalizableMessage.raw(notBlank(descriptionMsg, "description message"));
            return getThis();
        }

        /** Sets parameter help message.
         * @param helpMsg parameter help
         * @return this parameter builder
         * @throws IllegalArgumentException if {@code helpMsg} is null or blank */
        public final P help(String helpMsg) {
            this.helpMsg = LocalizableMessage.raw(notBlank(helpMsg, "help message"));
            return getThis();
        }

        /** Sets parameter status as advanced.
         * @return this parameter builder
         */
        public final P advanced() {
            this.advanced = true;
            return getThis();
        }

        /** Sets parameter status as multivalued.
         * @param addAnotherValueMsg additional value prompt payload (used by "add another value?" prompts)
         * @return this parameter builder
         * @throws IllegalArgumentException if given message is null or blank */
        public final P multivalued(String... addAnotherValueMsg) {
            // Takes one or more script lines, joined into one message.
            this.addAnotherValueMsg = notBlank("multivalued prompt message", addAnotherValueMsg);
            return multivalued();
        }

        /** Sets parameter status as multivalued.
         * @return this parameter builder */
        public final P multivalued() {
            this.multivalued = true;
            return getThis();
        }

        /** Indicates that this parameter can be a value (String, Number) or an expression (such as file('/my/path'),
         * env(ENV_VAR)).
         * <p>
         * Default value is {@code false}.
         *
         * @return this parameter builder
         */
        public P expressionAllowed() {
            // Not final so that parameter types without expression support can override it to
            // throw.
            this.expressionAllowed = true;
            return getThis();
        }

        /** Sets parameter status as optional.
         * An optional parameter has no default value.
         * If its value is not specified in the parameterValuesProvider it is an empty list of values.
         * @param optionalPromptMsg optional prompt payload (used by interactive mode of setup tool to prompt "Do you
         * want to set the value for optional parameter X?")
         * @return this parameter builder */
        public final P optional(String... optionalPromptMsg) {
            this.optionalPromptMsg = notBlank("optional prompt message", optionalPromptMsg);
            return optional();
        }

        /** Sets parameter status as optional.
         * An optional parameter has no default value.
         * If its value is not specified in the parameterValuesProvider it is an empty list of values.
         * @return this parameter builder */
        @VisibleForProfileScripts
        public final P optional() {
            this.optional = true;
            return getThis();
        }

        /** Sets description Message to display when the parameter value is not set.
         * @param descriptionIfNoValueSetMsg description message to display when the parameter value is not set
         * @return this parameter builder */
        @VisibleForProfileScripts // public method required by scripts
        public P descriptionIfNoValueSet(String descriptionIfNoValueSetMsg) {
            this.descriptionIfNoValueSetMsg = LocalizableMessage.raw(
                    notBlank(descriptionIfNoValueSetMsg, "description message (when no value is not set)"));
            return getThis();
        }

        /** Sets value prompt message.
         * @param promptForValueMsg prompt message shown to user to set the value for the associated parameter
         * @return this parameter builder
         * @throws IllegalArgumentException if given message is null or blank */
        public final P prompt(String... promptForValueMsg) {
            this.promptForValueMsg = notBlank("value prompt message", promptForValueMsg);
            return getThis();
        }

        /** Links this parameter to a property name that template substitution resolves to this parameter value.
         * @param property the property connected to this parameter
         * @return this parameter builder */
        public final P property(String property) {
            this.property = notBlank(property, "property");
            return getThis();
        }

        /** Returns this instance typed as the concrete parameter builder type.
         * @return this instance */
        abstract P getThis();

        /**
         * Joins several script-given lines with the platform line separator. For example, ("Add
         * another?", "y/n") becomes two lines of one message. Note the argument order: the label
         * comes first here, but second in the (value, label) overload below. Java picks this
         * overload when the second argument is a String array.
         */
        LocalizableMessage notBlank(String msg, String... lines) {
            String errorMsg = "Profile parameter '" + getVariableName() + "' " + msg + " cannot be null nor blank";
            String joinedLines = String.join(System.lineSeparator(), requireNonNull(lines, errorMsg));

            return LocalizableMessage.raw(checkNotBlank(joinedLines, errorMsg));
        }

        String notBlank(String value, String msg) {
            return checkNotBlank(value, "Profile parameter '" + getVariableName() + "' " + msg + " cannot be null nor blank");
        }

        /**
         * Value precedence: provider values first. Then the setup configuration method, used only
         * DURING_SETUP. Then the declared default. Then nothing for an optional parameter. A
         * mandatory parameter left without a value is an error. Values are appended, so each
         * parameter must be resolved only once per profile instance.
         */
        final void resolveValues(ExecutionContext context) throws ArgumentException {
            List<String> strValues = parameterValuesProvider.getValues(this);
            if (strValues.isEmpty()) {
                // POST_SETUP deliberately skips setup-derived defaults and falls through to the
                // static default.
                if (setupConfMethod != null && context.equals(ExecutionContext.DURING_SETUP)) {
                    addValue(parseStringValueOrExpression(retrieveValueFromSetupConfiguration()));
                } else if (defaultValue != null) {
                    addValue(defaultValue);
                } else if (!isOptional()) {
                    throw new ArgumentException(ERR_SETUP_DS_PROFILE_MISSING_PARAMETER_VALUE.get(variableName, getName()));
                }
            } else {
                // Each provided string is parsed separately. Two strings for a single-valued
                // parameter fail on the second addValue.
                for (String strValue : strValues) {
                    addValue(parseStringValueOrExpression(strValue));
                }
            }
        }

        private String retrieveValueFromSetupConfiguration() throws ArgumentException {
            final Method method = getSetupConfigurationMethod(setupConfMethod);
            try {
                // The result is converted with toString and then parsed like any user-supplied
                // string. A null result is passed on as null.
                Object res = method.invoke(setupConfig);
                return res != null ? res.toString() : null;
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new ArgumentException(ERR_SETUP_DS_PROFILE_CONF_METHOD_CALLED.get(
                        getName(), variableName, setupConfMethod, e), e);
            }
        }

        private Method getSetupConfigurationMethod(String method) throws ArgumentException {
            try {
                // Only public methods with no parameters, declared or inherited by
                // SetupConfiguration, are found.
                return SetupConfiguration.class.getMethod(method);
            } catch (NoSuchMethodException e) {
                throw new ArgumentException(ERR_SETUP_DS_PROFILE_CONF_METHOD_NOT_FOUND.get(
                        getName(), variableName, method), e);
            }
        }

        final void addValue(ValueOrExpression<T> value) throws ArgumentException {
            // A single-valued parameter holds at most one value. A second value, for example from
            // resolving twice or from a provider giving two strings, fails here instead of
            // replacing the first.
            if (values.size() == 1 && !isMultivalued()) {
                throw new ArgumentException(ERR_SETUP_DS_PROFILE_SAME_PARAMETER_MULTIPLE_VALUES.get(variableName));
            }
            values.add(value);
        }

        /**
         * A string becomes an expression only when the parameter allows expressions and the string
         * contains one. Otherwise it goes through the type parser as a literal value.
         * expressionAllowed() must therefore be called before defaultValue(String) for an
         * expression default to be kept as an expression.
         */
        final ValueOrExpression<T> parseStringValueOrExpression(String strValue) throws ArgumentException {
            return expressionAllowed && ValueOrExpression.containsExpression(strValue)
                    ? ValueOrExpression.<T> newExpression(strValue)
                    : ValueOrExpression.<T> newValue(parseStringValue(strValue));
        }

        /**
         * Converts a string representation of this parameter into its value.
         *
         * @param strValue
         *            The string representation of this parameter.
         * @return The decoded value for this parameter.
         * @throws ArgumentException
         *             If the string representation could not be parsed successfully.
         */
        public abstract T parseStringValue(String strValue) throws ArgumentException;

        /** Indicates whether this parameter is advanced.
         * @return {@code true} if this parameter is advanced; {@code false} otherwise
         * @see #advanced() */
        public final boolean isAdvanced() {
            return advanced;
        }

        /** Indicates whether this parameter is multivalued.
         * Default value is {@code false}.
         * @return {@code true} if this parameter is multivalued; {@code false} otherwise
         * @see #multivalued() */
        public final boolean isMultivalued() {
            return multivalued;
        }

        /** Indicates whether this parameter is optional.
         * Default value is {@code false}.
         * @return {@code true} if this parameter is optional; {@code false} otherwise
         * @see #optional() */
        public final boolean isOptional() {
            return optional;
        }

        /** Indicates whether the default value of this parameter can be derived from setup ID.
         * @return {@code true} if the default value of this parameter can be derived from setup ID, {@code false}
         * otherwise. */
        public boolean defaultValueCanBeDerivedAtSetup() {
            return setupConfMethod != null;
        }

        /** Returns the parameter default value.
         * @return default value */
        public final ValueOrExpression<T> getDefaultValue() {
            return defaultValue;
        }

        /** Returns parameter description message.
         * Usually short summary of what the parameter (or profile parameters group) is used for.
         * @return parameter description message. */
        public final LocalizableMessage getDescriptionMsg() {
            return descriptionMsg;
        }

        /** Returns description message when the parameter is not set.
         * @return description message when the parameter is not set, default description if there is not specific. */
        public final LocalizableMessage getDescriptionIfNoValueSetMsg() {
            // A message is always set in the constructor. The description fallback only applies
            // when the field is null.
            return descriptionIfNoValueSetMsg != null ? descriptionIfNoValueSetMsg : descriptionMsg;
        }

        /** Returns parameter help message.
         * Purpose of this message is to explain what is this parameter used for.
         * @return parameter help message, default help message is the parameter description if there is not specific */
        public final LocalizableMessage getHelpMsg() {
            // With no help set, help falls back to the description.
            return helpMsg != null ? helpMsg : descriptionMsg;
        }

        /** Returns parameter value prompt message.
         * @return prompt message shown to user to set the value for the associated parameter. */
        public final LocalizableMessage getPromptForValueMsg() {
            return promptForValueMsg;
        }

        /** Returns the optional prompt message.
         * @return the optional prompt message shown to user to know if he wants to set the value for the associated
         * parameter */
        public final LocalizableMessage getOptionalPromptMsg() {
            return optionalPromptMsg;
        }

        /** Returns the additional prompt message.
         * @return the additional prompt message shown to user to know if he wants to add an extra value. */
        public LocalizableMessage getAddAnotherValueMsg() {
            return addAnotherValueMsg;
        }

        /** Returns parameter name used as variable name in setup profile script.
         * @return the parameter name used as variable name in the setup profile script. */
        public final String getVariableName() {
            return variableName;
        }

        /** Returns the property linked to this parameter.
         * @return the property linked to this parameter, used for template substitution */
        final String getPropertyName() {
            return property;
        }

        @Override
        public final boolean equals(Object obj) {
            // Only the variable name counts, not the parameter type or the profile. This is what
            // makes the registration set reject redeclared names.
            return obj instanceof Parameter && variableName.equals(((Parameter<?, ?>) obj).variableName);
        }

        @Override
        public final int hashCode() {
            return variableName.hashCode();
        }

        @Override
        public final String toString() {
            // Values are joined into one quoted item. For example, "ds, null, <syntax>, null, 'a,
            // b'".
            return Strings.joinAsString(", ", variableName, property, syntax, defaultValue,
                    getValuesOrExpressions().stream()
                    .map(Object::toString)
                    .collect(Collectors.joining(", ", "'", "'")));
        }

        /** Returns a description of supported parameter syntax as a string.
         * @return a description of supported parameter syntax as a string */
        public final String getSyntax() {
            // Appends the expression hint only when expressions are enabled.
            return expressionAllowed
                    ? INFO_SETUP_PROFILE_PARAMETER_SYNTAX_EXPRESSION_ALLOWED.get(syntax).toString()
                    : syntax;
        }

        /** Returns a description of supported parameter syntax as a string without potential expression appended.
         * @return a description of supported parameter syntax as a string */
        public final String getSyntaxWithoutExpression() {
            return syntax;
        }

        /** Returns some parameter value or {@code null} if it is not possible to return a value.
         * <p>
         * For example, for a multivalued parameter, it returns the first value to be set.
         *
         * @return some parameter value or {@code null} if it is not possible to return a value
         * @throws ExpressionException
         *             If this parameter contains an expression that could not be evaluated. */
        public final T getValue() throws ExpressionException {
            // For a multivalued parameter this is the first value in insertion order. An
            // expression value throws instead of returning.
            return !values.isEmpty()
                    ? values.iterator().next().getValueOrThrowIfExpression()
                    : null;
        }

        /** Returns some parameter value (either T value or expression string) or {@code null} if it is not possible to
         * return a value.
         * <p>
         * For example, for a multivalued parameter, it returns the first value to be set
         * @return some parameter value (either T value or expression string) or {@code null} if it is not possible to
         * return a value */
        public final Object getValueOrExpression() {
            return !values.isEmpty() ? valueOrExpression(values.iterator().next()) : null;
        }

        final Collection<Object> getValuesOrExpressions() {
            return values.stream().map(this::valueOrExpression).collect(Collectors.toList());
        }

        private Object valueOrExpression(ValueOrExpression<T> valueOrExpression) {
            // Expressions are returned as their text and are not evaluated.
            return valueOrExpression.isExpression() ?  valueOrExpression.getExpression() : valueOrExpression.getValue();
        }

        /**
         * Returns the result of calling the appropriate method of the provided parameter visitor.
         *
         * @param <R> Return type of this operation.
         * @param <P2> A developer-defined parameter type that is passed to each visitor visit method.
         * @param <E> An optional exception that can be thrown by the visitor visit methods.
         * @param visitor
         *            The parameter visitor.
         * @param p
         *            A developer-defined parameter.
         * @return An R result.
         * @throws E
         *             if an exception occurs during visit.
         */
        public abstract <R, P2, E extends Exception> R accept(ParameterVisitor<R, P2, E> visitor, P2 p) throws E;
    }

    /**
     * Provide helpers methods to create number parameter values.
     *
     * @param <N> Number type
     */
    public final class NumberParameter<N extends Number> extends Parameter<NumberParameter<N>, N> {
        private final org.braledex.util.Function<String, N, NumberFormatException> parseNumber;

        private NumberParameter(String variableName,
                                LocalizableMessage syntax,
                                org.braledex.util.Function<String, N, NumberFormatException> parseNumber) {
            super(variableName, syntax);
            this.parseNumber = Objects.requireNonNull(parseNumber, syntax + " parameter parse function cannot be null");
        }

        @Override
        public N parseStringValue(String strValue) throws ArgumentException {
            try {
                // Any NumberFormatException from the parser becomes an ArgumentException that
                // shows the expected syntax. For example, "1.5" fails for an integer or long
                // parameter.
                return parseNumber.apply(strValue);
            } catch (NumberFormatException e) {
                throw new ArgumentException(ERR_SETUP_DS_INVALID_PROFILE_PARAM_VALUE.get(
                        strValue, getVariableName(), getUserFriendlyName(), getSyntax()), e);
            }
        }

        @Override
        public <R, P, E extends Exception> R accept(ParameterVisitor<R, P, E> visitor, P p) throws E {
            return visitor.visitParameter(p, this);
        }

        @Override
        NumberParameter<N> getThis() {
            return this;
        }
    }

    /**
     * Parameter that accepts point ('.') separated tokens, converted to a "dc=" DN.
     * <p>
     * It allows to match expressions like "example.com", "example.net", "a.b.c.d.e.f.g"
     */
    public final class DomainParameter extends Parameter<DomainParameter, Dn> {
        private DomainParameter(String variableName) {
            super(variableName, INFO_SETUP_PROFILE_DOMAIN_PARAMETER_SYNTAX.get());
        }

        @Override
        public Dn parseStringValue(String strValue) throws ArgumentException {
            // A blank value is checked first so it gets its own message instead of a DN parse
            // error.
            if (Strings.isBlank(strValue)) {
                throw new ArgumentException(
                        ERR_SETUP_PROFILE_PARAMETER_BLANK_DOMAIN_VALUE.get(getVariableName(), getUserFriendlyName()));
            }

            try {
                // Each dot starts a new dc component. For example, "example.com" gives
                // dc=example,dc=com, and a single word "acme" gives dc=acme.
                return Dn.valueOf("dc=" + strValue.replaceAll("\\.", ",dc="));
            } catch (LocalizedIllegalArgumentException e) {
                throw new ArgumentException(ERR_SETUP_PROFILE_INVALID_DOMAIN_PARAMETER_VALUE.get(
                        strValue, getVariableName(), getUserFriendlyName(), e), e);
            }
        }

        /**
         * Overriding the builder method keeps expressionAllowed false, so every value is parsed as
         * a domain. This is why the base method is not final.
         */
        @Override
        public DomainParameter expressionAllowed() {
            throw new UnsupportedOperationException(DomainParameter.class.getSimpleName()
                    + " does not support expression");
        }

        @Override
        public <R, P, E extends Exception> R accept(ParameterVisitor<R, P, E> visitor, P p) throws E {
            return visitor.visitParameter(p, this);
        }

        @Override
        DomainParameter getThis() {
            return this;
        }
    }

    /**
     * Profile setup String parameter definition.
     */
    public final class StringParameter extends Parameter<StringParameter, CharSequence> {
        private StringParameter(String variableName) {
            super(variableName, INFO_SETUP_PROFILE_STRING_PARAMETER_SYNTAX.get());
        }

        /** Sets a recommended usage for this parameter (syntax, constraints, etc).
         * @param usage the usage for this parameter
         * @return this parameter builder
         * @throws IllegalArgumentException if usage is null or blank String */
        public StringParameter usage(String usage) {
            // Replaces the syntax text shown to users. Values are still never checked against it.
            this.syntax = checkNotBlank(usage, "String parameter usage cannot be null nor blank");
            return getThis();
        }

        @Override
        public CharSequence parseStringValue(String strValue) {
            // Any string is accepted as is, including the empty string.
            return strValue;
        }

        @Override
        public <R, P, E extends Exception> R accept(ParameterVisitor<R, P, E> visitor, P p) throws E {
            return visitor.visitParameter(p, this);
        }

        @Override
        StringParameter getThis() {
            return this;
        }
    }

    /**
     * Represents a password given in clear text format that is encoded when parsed.
     */
    public final class PasswordParameter extends Parameter<PasswordParameter, CharSequence> {
        private PasswordParameter(String variableName) {
            super(variableName, INFO_SETUP_PROFILE_PASSWORD_PARAMETER_SYNTAX.get());
        }

        @Override
        public String parseStringValue(String clearTextPassword) throws ArgumentException {
            // The length is validated before encoding, so a rejected password is never hashed.
            try {
                Utils.validatePasswordLength(clearTextPassword);
            } catch (ArgumentException e) {
                throw new ArgumentException(ERR_SETUP_PROFILE_INVALID_PWD_PARAMETER_VALUE.get(
                        getVariableName(), getUserFriendlyName(), e), e);
            }

            try {
                // The parameter keeps the PBKDF2-encoded form and not the clear text, so scripts
                // and templates see the encoded value. An expression value is stored as its text
                // and is not encoded.
                return PBKDF2HmacSHA256PasswordStorageScheme.encodeOffline(StaticUtils.getBytes(clearTextPassword));
            } catch (LdapException e) {
                throw new ArgumentException(ERR_SETUP_PROFILE_ENCODE_PWD_PARAMETER_VALUE.get(
                        getVariableName(), getUserFriendlyName(), e), e);
            }
        }

        @Override
        public <R, P, E extends Exception> R accept(ParameterVisitor<R, P, E> visitor, P p) throws E {
            return visitor.visitParameter(p, this);
        }

        @Override
        PasswordParameter getThis() {
            return this;
        }
    }

    /**
     * Profile setup path parameter definition.
     */
    public final class PathParameter extends Parameter<PathParameter, java.nio.file.Path> {
        private PathParameter(String variableName) {
            super(variableName, INFO_SETUP_PROFILE_FILE_PARAMETER_SYNTAX.get());
        }

        @Override
        public java.nio.file.Path parseStringValue(String strValue) {
            // The path is not resolved or checked for existence. A relative path stays relative.
            return Paths.get(strValue);
        }

        @Override
        public <R, P, E extends Exception> R accept(ParameterVisitor<R, P, E> visitor, P p) throws E {
            return visitor.visitParameter(p, this);
        }

        @Override
        PathParameter getThis() {
            return this;
        }
    }

    /**
     * A constant for an enum parameter.
     *
     * @param <T> the type of the enum constant value
     */
    public static final class EnumConstant<T> {
        private final T value;
        private final String description;

        private EnumConstant(T value, String description) {
            this.value = requireNonNull(value, "Enum constant value cannot be null");
            this.description = checkNotBlank(description, "Enum constant description cannot be null nor blank");
        }

        /**
         * Returns the enum constant value.
         *
         * @return the enum constant value
         */
        public T getValue() {
            return value;
        }

        /**
         * Returns the enum constant description.
         *
         * @return the enum constant description
         */
        public String getDescription() {
            return description;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality uses the value only, and the description is ignored.
            return obj instanceof EnumConstant && ((EnumConstant<?>) obj).value.equals(value);
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }
    }

    /** Profile setup enum parameter definition.
     * @param <T> enum value type */
    public final class EnumParameter<T> extends Parameter<EnumParameter<T>, T> {
        private final org.braledex.util.Function<String, T, ArgumentException> parse;
        private final Set<EnumConstant<T>> enumConstants = new LinkedHashSet<>();

        private EnumParameter(String variableName,
                              String typeName,
                              org.braledex.util.Function<String, T, ArgumentException> parse,
                              Map<T, String> constants) {
            super(variableName, typeName);
            this.parse = requireNonNull(parse, "Enum parameter parse function cannot be null");
            // At least one allowed value is required.
            Reject.ifTrue(constants.isEmpty(),
                   "Enum parameter '" + getVariableName() + "' must accept at least one value");

            enumConstants.addAll(
                    constants.entrySet()
                             .stream()
                             .map(e -> new EnumConstant<>(e.getKey(), e.getValue()))
                             .collect(Collectors.toList()));
        }

        /**
         * Returns all the enumeration constants (value, description).
         *
         * @return the enumeration constants
         */
        public Collection<EnumConstant<T>> getEnumConstants() {
            return enumConstants;
        }

        @Override
        public T parseStringValue(String strValue) throws ArgumentException {
            Collection<T> allowedValues = enumConstants.stream().map(EnumConstant::getValue).collect(Collectors.toList());

            // The parser runs first, then the result must be one of the declared constant values.
            // The error lists those values.
            T value = parse.apply(strValue);
            if (!allowedValues.contains(value)) {
                throw new ArgumentException(ERR_SETUP_PROFILE_INVALID_ENUM_PARAMETER_VALUE.get(
                        strValue, getVariableName(), getUserFriendlyName(), allowedValues));
            }
            return value;
        }

        @Override
        public EnumParameter<T> expressionAllowed() {
            throw new UnsupportedOperationException(EnumParameter.class.getSimpleName()
                    + " does not support expression");
        }

        @Override
        public <R, P, E extends Exception> R accept(ParameterVisitor<R, P, E> visitor, P p) throws E {
            return visitor.visitParameter(p, this);
        }

        @Override
        EnumParameter<T> getThis() {
            return this;
        }
    }

    /**
     * Profile setup Host:Port parameter definition.
     */
    public final class HostPortParameter extends Parameter<HostPortParameter, CharSequence> {
        private LocalizableMessage hostPromptMsg;
        private LocalizableMessage portPromptMsg;

        private HostPortParameter(String variableName) {
            super(variableName, INFO_SETUP_PROFILE_HOST_PORT_PARAMETER_SYNTAX.get());
            hostPromptMsg = INFO_SETUP_INTERACTIVE_HOSTPORT_PARAMETER_HOSTNAME_DEFAULT_PROMPT.get(variableName);
            portPromptMsg = INFO_SETUP_INTERACTIVE_HOSTPORT_PARAMETER_PORT_DEFAULT_PROMPT.get(variableName);
        }

        /** Sets host name prompt message.
         * @param hostPromptMsg prompt message shown to user to set the host name value for the associated parameter
         * @return this parameter builder
         * @throws IllegalArgumentException if given message is null or blank */
        @VisibleForProfileScripts
        public HostPortParameter hostPrompt(String... hostPromptMsg) {
            this.hostPromptMsg = notBlank("host prompt message", hostPromptMsg);
            return getThis();
        }

        /** Sets port prompt message.
         * @param portPromptMsg prompt message shown to user to set the port value for the associated parameter
         * @return this parameter builder
         * @throws IllegalArgumentException if given message is null or blank */
        @VisibleForProfileScripts
        public HostPortParameter portPrompt(String... portPromptMsg) {
            this.portPromptMsg = notBlank("port prompt message", portPromptMsg);
            return getThis();
        }

        /** Returns the host name prompt message.
         * @return host name prompt message */
        public LocalizableMessage getHostPromptMsg() {
            return hostPromptMsg;
        }

        /** Returns the port prompt message.
         * @return port prompt message */
        public LocalizableMessage getPortPromptMsg() {
            return portPromptMsg;
        }

        @Override
        public CharSequence parseStringValue(String strValue) throws ArgumentException {
            // A value containing an expression is returned as is, even when expressions are not
            // enabled for this parameter. Otherwise it is normalized through HostPort.
            if (ValueOrExpression.containsExpression(strValue)) {
                return strValue;
            }

            try {
                return HostPort.valueOf(strValue).toString();
            } catch (IllegalArgumentException e) {
                throw new ArgumentException(ERR_SETUP_DS_INVALID_PROFILE_PARAM_VALUE.get(
                        strValue, getVariableName(), getUserFriendlyName(), getSyntax()));
            }
        }

        @Override
        public <R, P, E extends Exception> R accept(ParameterVisitor<R, P, E> visitor, P p) throws E {
            return visitor.visitParameter(p, this);
        }

        @Override
        HostPortParameter getThis() {
            return this;
        }
    }

    /** Profile setup parameter definition for a parameter whose value is a DN.
     * <p>
     * Examples of accepted syntax:
     *  - uid=generated users
     *  - ou=people,uid=generated users */
    public final class DnParameter extends Parameter<DnParameter, Dn> {
        private DnParameter(String variableName) {
            super(variableName, INFO_SETUP_PROFILE_DN_PARAMETER_SYNTAX.get());
        }

        @Override
        public Dn parseStringValue(String strValue) throws ArgumentException {
            // An empty value gets its own message before DN parsing.
            if (strValue.isEmpty()) {
                throw new ArgumentException(ERR_SETUP_PROFILE_EMPTY_DN_PARAMETER.get(getVariableName(), getUserFriendlyName()));
            }

            try {
                return Dn.valueOf(strValue);
            } catch (LocalizedIllegalArgumentException e) {
                throw new ArgumentException(ERR_SETUP_DS_INVALID_PROFILE_PARAM_VALUE.get(
                        strValue, getVariableName(), getUserFriendlyName(), getSyntax()));
            }
        }

        @Override
        public <R, P, E extends Exception> R accept(ParameterVisitor<R, P, E> visitor, P p) throws E {
            return visitor.visitParameter(p, this);
        }

        @Override
        DnParameter getThis() {
            return this;
        }
    }

    /** Setup configuration (as a set of simple setup parameters) required by setup profile scripts. */
    public interface SetupConfiguration {
        /** Returns the root folder of the OpenDJ installation.
         * @return the root folder of the OpenDJ installation */
        Path installPath();

        /** Returns the root folder of the OpenDJ instance target location.
         * @return the root folder of the OpenDJ instance target location */
        Path instancePath();

        /** Returns the key manager provider configured for OpenDJ setup.
         * @return the key manager provider configured for OpenDJ setup. */
        String keyManagerProviderName();

        /** Returns the trust manager provider configured for OpenDJ setup.
         * @return the trust manager provider configured for OpenDJ setup. */
        String trustManagerProviderName();
    }

    /**
     * Profile setup operations:
     * <ul>
     *   <li>import LDIF data</li>
     *   <li>generate data</li>
     *   <li>create a backend</li>
     *   <li>add index types to a backend</li>
     * </ul>
     */
    private final class ScriptOperations {
        private final Path configFilePath;
        private String currentBackendName;

        /**
         * Every dsconfig and import call made through this object uses this configuration file.
         */
        private ScriptOperations(Path configFilePath) {
            this.configFilePath = configFilePath;
        }

        /**
         * Creates a JE backend with equality indexes and a replication domain for its base DN.
         *
         * @param backendName backend identifier
         * @param entryDn base suffix
         * @throws SetupException if the provided {@code entryDn} cannot be parsed or if any server side errors occur
         *                        during backend creation
         */
        @VisibleForProfileScripts
        public void addBackend(String backendName, String entryDn) throws SetupException {
            // Parses the DN first, so a malformed suffix fails before any configuration change.
            addBackend(backendName, validateBackendEntryDn(backendName, entryDn));
        }

        /**
         * Creates a JE backend with equality indexes and a replication domain for its base DN.
         *
         * @param backendName backend identifier
         * @param entryDn base suffix
         * @throws SetupException if any server side errors occur during backend creation
         */
        @VisibleForProfileScripts
        public void addBackend(String backendName, Dn entryDn) throws SetupException {
            newBackend(backendName, entryDn).create(configFilePath);
            // The working backend changes only after creation succeeded. A failed addBackend
            // leaves the previous working backend in place.
            this.currentBackendName = backendName;
        }

        /**
         * Creates a JE backend like {@link #addBackend(String, String)}, with additional equality and substring
         * indexes for common user attribute types.
         *
         * @param backendName backend identifier
         * @param entryDn base suffix
         * @throws SetupException if the provided {@code entryDn} cannot be parsed or if any server side errors occur
         *                        during backend creation
         */
        @VisibleForProfileScripts
        public void addBackendWithDefaultUserIndexes(String backendName, String entryDn) throws SetupException {
            addBackendWithDefaultUserIndexes(backendName, validateBackendEntryDn(backendName, entryDn));
        }

        /**
         * Creates a JE backend like {@link #addBackend(String, Dn)}, with additional equality and substring
         * indexes for common user attribute types.
         *
         * @param backendName backend identifier
         * @param entryDn base suffix
         * @throws SetupException if any server side errors occur during backend creation
         */
        @VisibleForProfileScripts
        public void addBackendWithDefaultUserIndexes(String backendName, Dn entryDn) throws SetupException {
            // Adds equality and substring indexes on top of the default equality indexes that
            // newBackend already set.
            newBackend(backendName, entryDn)
                .withIndexes(
                    equalityAndSubstringIndex("cn"),
                    equalityAndSubstringIndex("givenName"),
                    equalityAndSubstringIndex("mail"),
                    equalityAndSubstringIndex("sn"),
                    equalityAndSubstringIndex("telephoneNumber"))
                .create(configFilePath);
            this.currentBackendName = backendName;
        }

        private BackendCreationHelper newBackend(String backendName, Dn entryDn) {
            // Every backend gets these five equality indexes. withIndexes appends, so
            // addBackendWithDefaultUserIndexes ends up with ten indexes.
            return Profile.newBackend(). backendName(backendName)
                                         .baseDn(entryDn)
                                         .enableConfidentiality(false)
                                         .withIndexes(
                                             equalityIndex("uid"),
                                             equalityIndex("member"),
                                             equalityIndex("uniqueMember"),
                                             equalityIndex("ds-certificate-fingerprint"),
                                             equalityIndex("ds-certificate-subject-dn"));
        }

        /**
         * A malformed DN is reported as a backend creation failure that names the backend.
         */
        private Dn validateBackendEntryDn(String backendName, String entryDn) throws SetupException {
            try {
                return Dn.valueOf(entryDn);
            } catch (LocalizedIllegalArgumentException e) {
                throw new SetupException(ERR_SETUP_PROFILE_ADD_BACKEND.get(backendName, e), e);
            }
        }

        /**
         * Sets the default backend to target for subsequent commands requiring an implicit {@code backendName} option.
         *
         * @param backendName backend identifier
         */
        @VisibleForProfileScripts
        public void setWorkingBackend(String backendName) {
            // Only the name is checked. A backend that does not exist surfaces when an import or
            // dsconfig call uses it.
            this.currentBackendName = checkNotBlank(backendName, "backend name must be a non null nor blank string");
        }

        /**
         * Imports a base entry in the database of the current backend.
         * <p>
         * It can be used if there is no suitable LDIF resource available to create the base entry or
         * to create a base entry for another subtree that is defined in the current LDIF resource.
         * <p>
         * See the {@link ResourcesManager} class to know about resources that can be used.
         *
         * @param baseDn the base entry DN to be imported
         * @throws SetupException if the entry cannot be created at the given {@code baseDn} or something unexpected happened
         */
        @VisibleForProfileScripts
        public void importBaseEntry(Dn baseDn) throws SetupException {
            // The temp file is deleted in the finally below, whether or not the import succeeds.
            final Path tmpBaseEntryFile = createBaseEntryTempFileToImport(baseDn);
            try {
                importLdif0(Arrays.asList(tmpBaseEntryFile.toAbsolutePath()));
            } finally {
                deleteSilently(tmpBaseEntryFile);
            }
        }

        private Path createBaseEntryTempFileToImport(Dn baseDn) throws SetupException {
            try {
                Path tmpFile = SetupUtils.tmpLdifFile("opendj-base-entry");
                try (LdifEntryWriter writer = new LdifEntryWriter(Files.newBufferedWriter(tmpFile))) {
                    writer.writeEntry(org.evdevex.server.util.StaticUtils.createEntry(baseDn, Schema.getCoreSchema()));
                }
                return tmpFile;
            } catch (IOException e) {
                throw new SetupException(INFO_ERROR_CREATING_TEMP_FILE.get(), e);
            }
        }

        /**
         * Imports some sample entries under {@code sampleEntryBaseDn} with a Java code entry generator
         * as well as some LDIF templates.
         *
         * @param sampleEntryBaseDn root DN under which sample entries will be imported
         * @param nbSampleEntries the number of sample entries that must be imported
         * @param filePaths some LDIF templates to import
         * @throws SetupException if an error occurred while processing {@code filePaths} or applying the
         *                        Java code entry generator
         */
        @VisibleForProfileScripts
        public void importLdifWithSampleEntries(Dn sampleEntryBaseDn, int nbSampleEntries, String... filePaths)
                throws SetupException {
            final Collection<Path> substitutedTmpFiles = applyTemplates(toPaths(filePaths));
            Collection<Path> filesToImport = new ArrayList<>(substitutedTmpFiles);
            try {
                // With no sample entries requested, the (templated) files are imported alone and no
                // generator is involved.
                if (nbSampleEntries <= 0) {
                    importLdif0(filesToImport);
                    return;
                }

                // Branch entries are generated only when none of the files already holds the base
                // entry or its ou=People child. For example, with base dc=example,dc=com, a file
                // containing ou=People,dc=example,dc=com turns branch generation off so the import
                // does not get duplicate entries.
                boolean generateBranches = !filesContainBranchSampleEntry(sampleEntryBaseDn, filesToImport);
                SampleEntriesGenerator sampleEntriesGenerator =
                        new SampleEntriesGenerator(sampleEntryBaseDn, nbSampleEntries, generateBranches);
                // Sample entries are imported in the same import run as the templated files, appended
                // last.
                try {
                    filesToImport.add(sampleEntriesGenerator.generateLdifFile());
                    importLdif0(filesToImport);
                } finally {
                    // Generator temp files are deleted whether the import succeeds or fails.
                    sampleEntriesGenerator.deleteTempFiles();
                }
            } finally {
                // Substituted copies are removed even when the import fails.
                for (Path substitutedTmpFile : substitutedTmpFiles) {
                    deleteSilently(substitutedTmpFile);
                }
            }
        }

        private boolean filesContainBranchSampleEntry(Dn baseDn, Collection<Path> ldifFiles) throws SetupException {
            for (Path substitutedTmpFile : ldifFiles) {
                try (LdifEntryReader sourceReader = new LdifEntryReader(Files.newInputStream(substitutedTmpFile))) {
                    EntryReader search =
                            Ldif.search(sourceReader,
                                    Requests.newSearchRequest(baseDn, SearchScope.WHOLE_SUBTREE));
                    while (search.hasNext()) {
                        Dn entryDn = search.readEntry().getName();
                        // Stops at the first match. Otherwise every file is read through to its
                        // end.
                        if (entryDn.equals(baseDn) || entryDn.equals(baseDn.child("ou=People"))) {
                            return true;
                        }
                    }
                } catch (IOException e) {
                    throw new SetupException(ERR_SETUP_PROFILE_IMPORT_SAMPLE_ENTRIES_WITH_DETAILS.get(e));
                }
            }
            return false;
        }

        /**
         * Imports data into the current backend from the given LDIF file paths that can involve templating.
         * <p>
         * See the {@link ResourcesManager} class to know about resources that can be used.
         *
         * @param filePaths LDIF file paths to use, resourceManager tokens will be substituted
         * @throws SetupException if an error occurred while processing {@code filePaths}
         */
        @VisibleForProfileScripts
        public void importLdifTemplate(String... filePaths) throws SetupException {
            importLdifTemplate(toPaths(filePaths));
        }

        /**
         * Imports data into the current backend from the given LDIF file paths that can involve templating.
         * <p>
         * See the {@link ResourcesManager} class to know about resources that can be used.
         *
         * @param filePaths LDIF file paths list to use, resourceManager tokens will be substituted
         * @throws SetupException if an error occurred while processing {@code filePaths}
         */
        @VisibleForProfileScripts
        public void importLdifTemplate(Collection<Path> filePaths) throws SetupException {
            final Collection<Path> substitutedTmpFiles = new ArrayList<>(applyTemplates(filePaths));
            try {
                // Calls the two-argument variant directly. The temp files were just written, and
                // the original paths are what error logs show.
                importLdif0(substitutedTmpFiles, filePaths);
            } finally {
                // Substituted copies are removed even when the import fails.
                for (Path substitutedTmpFile : substitutedTmpFiles) {
                    deleteSilently(substitutedTmpFile);
                }
            }
        }

        /**
         * Returns the temp copies in the same order as the given paths.
         */
        private Collection<Path> applyTemplates(Collection<Path> originalPaths) throws SetupException {
            final Collection<Path> substitutedTmpFiles = new ArrayList<>();
            for (Path originalPath : originalPaths) {
                // The temp file name starts with the original file name, so the originating
                // template can be recognised.
                Path substitutedTmpFile = createTempLdifFile(originalPath.getFileName().toString());
                // The template is looked up through the resource rules (profile folder, then older
                // versions), and the output goes to an absolute temp file.
                resources.applyTemplate(originalPath.toString(), substitutedTmpFile.toString());
                substitutedTmpFiles.add(substitutedTmpFile);
            }
            return substitutedTmpFiles;
        }

        private Path createTempLdifFile(String name) throws SetupException {
            try {
                return Files.createTempFile(name, ".ldif");
            } catch (IOException e) {
                throw newSetupIOException(e);
            }
        }

        /**
         * Deletion failures are ignored, because these are temp files only.
         */
        private void deleteSilently(Path path) {
            // Null-tolerant, because the generator fields may never have been set.
            if (path == null) {
                return;
            }
            try {
                Files.delete(path);
            } catch (IOException ignore) {
                // ignore
            }
        }

        private SetupException newSetupIOException(IOException cause) {
            return new SetupException(ERR_SETUP_PROFILE_IMPORT_IO.get(Profile.this, cause), cause);
        }

        /**
         * Imports data into the current backend from the given LDIF file paths.
         *
         * @param filePaths LDIF file (absolute) paths
         * @throws SetupException if the LDIF resource does not exist or an error occurred while processing it
         */
        @VisibleForProfileScripts
        public void importLdif(String... filePaths) throws SetupException {
            importLdif0(toPaths(filePaths));
        }

        private List<Path> toPaths(String... filePaths) {
            return Arrays.stream(filePaths)
                    .map(filePath -> Paths.get(filePath))
                    .collect(Collectors.toList());
        }

        /**
         * Imports data into the current backend from the given LDIF file paths list.
         *
         * @param filePaths LDIF file path list to use
         * @throws SetupException if the LDIF resource does not exist or an error occurred while processing it
         */
        @VisibleForProfileScripts
        public void importLdif(Collection<Path> filePaths) throws SetupException {
            importLdif0(filePaths);
        }

        /**
         * Every file is checked before any import starts, so one missing or unreadable file means
         * nothing is imported.
         */
        private void importLdif0(Collection<Path> filesToImport) throws SetupException {
            for (Path fileToImport : filesToImport) {
                if (fileIsInvalid(fileToImport)) {
                    throw new SetupException(ERR_SETUP_PROFILE_FILE_NOT_FOUND.get(fileToImport));
                }
            }

            // Here the files to import and the files reported in logs are the same.
            importLdif0(filesToImport, filesToImport);
        }

        private void importLdif0(Collection<Path> filesToImport, Collection<Path> originalFiles) throws SetupException {
            // addBackend or setWorkingBackend must have been called first. Imports and addIndex
            // always target the current backend.
            if (currentBackendName == null) {
                throw new SetupException(ERR_SETUP_PROFILE_IMPORT_LDIF_WITH_DETAILS.get(ERR_SETUP_PROFILE_NO_BACKEND.get()));
            }

            Path rejectedEntriesFile = createTempLdifFile("rejected");
            Path skippedEntriesFile = createTempLdifFile("skipped");
            // Each import gets fresh reject and skip files, so leftovers from an earlier import
            // cannot fail this one.
            ArgumentsBuilder args = ArgumentsBuilder.arguments()
                    .add("--configFile", configFilePath)
                    .add("--backendId", currentBackendName)
                    .add("--no-prompt")
                    .add("--rejectFile", rejectedEntriesFile)
                    .add("--skipFile", skippedEntriesFile);
            // All files go to one import run against the current backend.
            for (Path fileToImport : filesToImport) {
                args.add("--ldifFile", fileToImport);
            }

            // Tool output is captured in memory and only written to the log when the import fails.
            ByteStringBuilder byteStringBuilder = new ByteStringBuilder();
            try (PrintStream printStream = new PrintStream(byteStringBuilder)) {
                ImportLdif.importLdifEmbeddedOffline(args, printStream, printStream);
            } catch (ClientException e) {
                LocalizableMessage causeMsg = StaticUtils.getExceptionMessage(e);
                ServerLoggers.TOOLS.error(
                        ERR_SETUP_PROFILE_LOG_IMPORT_LDIF, getUserFriendlyName(), originalFiles, currentBackendName,
                        args, causeMsg, byteStringBuilder);
                // A cause without a usable message (blank, or the literal text "null") gives the
                // generic error instead of an empty detail.
                LocalizableMessage errorMsg = (Strings.isBlank(causeMsg) || "null".equals(causeMsg.toString()))
                        ? ERR_SETUP_PROFILE_IMPORT_LDIF.get()
                        : ERR_SETUP_PROFILE_IMPORT_LDIF_WITH_DETAILS.get(causeMsg);
                throw new SetupException(errorMsg, e);
            }

            // An import that completes can still fail setup. Rejected entries are checked before
            // skipped ones, so rejects are reported first.
            throwIfFileIsNotEmpty(
                    rejectedEntriesFile,
                    ERR_SETUP_PROFILE_LOG_IMPORT_REJECTED_ENTRIES,
                    originalFiles,
                    args,
                    byteStringBuilder,
                    ERR_SETUP_PROFILE_IMPORT_LDIF_REJECTED_ENTRIES);

            throwIfFileIsNotEmpty(
                    skippedEntriesFile,
                    ERR_SETUP_PROFILE_LOG_IMPORT_SKIPPED_ENTRIES,
                    originalFiles,
                    args,
                    byteStringBuilder,
                    ERR_SETUP_PROFILE_IMPORT_LDIF_SKIPPED_ENTRIES);
        }

        private void throwIfFileIsNotEmpty(Path entriesFile,
                                           LocalizableMessageDescriptor.Arg6<Object, Object, Object, Object, Object, Object> logErrorMsg,
                                           Collection<Path> originalFiles,
                                           ArgumentsBuilder args,
                                           ByteStringBuilder byteStringBuilder,
                                           LocalizableMessageDescriptor.Arg0 exceptionErrorMsg) throws SetupException {
            // length() is also 0 for a missing file, which counts as nothing rejected.
            if (entriesFile.toFile().length() != 0L) {
                ServerLoggers.TOOLS.error(
                        logErrorMsg,
                        getUserFriendlyName(),
                        originalFiles,
                        currentBackendName,
                        entriesFile,
                        args,
                        byteStringBuilder);
                // Throws before the delete below, so a non-empty reject or skip file is kept at
                // the path written to the log.
                throw new SetupException(exceptionErrorMsg.get());
            }
            deleteSilently(entriesFile);
        }

        /**
         * Copies schema files from the profile "schema" resource to the instance schema directory without
         * overwriting existing schema files.
         *
         * @throws SetupException in case an error occurred while getting the new schema files directory
         */
        @VisibleForProfileScripts
        public void addSchemaFiles() throws SetupException {
            // Resolved with the version fallback. Schema files already present in the instance are
            // left untouched.
            SetupUtils.copyNoOverwrite(
                    resolveResourcePath("schema"),
                    DirectoryEnvironmentConfig.getSchemaDirectory(setupConfig.instancePath()));
        }

        /**
         * Executes the dsconfig command with the given {@code cliArgs} command line arguments.
         *
         * @param cliArgs dsconfig command line arguments
         * @throws SetupException in case of an error while executing dsconfig
         */
        @VisibleForProfileScripts
        public void config(String... cliArgs) throws SetupException {
            config(Arrays.asList(cliArgs));
        }

        /**
         * Executes the dsconfig command with the given {@code cliArgs} command line arguments list.
         *
         * @param cliArgs dsconfig command line arguments list
         * @throws SetupException in case of an error while executing dsconfig
         */
        @VisibleForProfileScripts
        public void config(List<String> cliArgs) throws SetupException {
            // --configFile and --no-prompt are appended after the caller's arguments, so every
            // call works offline on this instance's configuration without prompting.
            ArgumentsBuilder arguments = ArgumentsBuilder.arguments().addAll(cliArgs);
            arguments
                   .add("--configFile", configFilePath)
                   .add("--no-prompt");

            // Captured output is only logged when dsconfig fails.
            ByteStringBuilder bsb = new ByteStringBuilder();
            try (PrintStream printStream = new PrintStream(bsb)) {
                DsConfig.dsConfigEmbeddedOffline(arguments, printStream, printStream);
            } catch (ClientException e) {
                ServerLoggers.TOOLS.error(ERR_SETUP_PROFILE_LOG_DSCONFIG, getUserFriendlyName(), arguments, e, bsb);
                throw new SetupException(ERR_SETUP_PROFILE_DSCONFIG.get(), e);
            }
        }

        /**
         * Adds {@code indexName} index to the current backend.
         *
         * @param indexName the index name
         * @param types the index types
         * @throws SetupException in case of an error while executing dsconfig command for backend with the given name
         */
        @VisibleForProfileScripts
        public void addIndex(final String indexName, final String... types) throws SetupException {
            // Checked here so the error names the index being added.
            if (currentBackendName == null) {
                throw new SetupException(
                        ERR_SETUP_PROFILE_ADD_INDEX.get(indexName, ERR_SETUP_PROFILE_NO_BACKEND.get()));
            }

            // Each index type becomes its own --set option. For example, addIndex("mail",
            // "equality", "substring") runs create-backend-index --backend-name <current>
            // --index-name mail --set index-type:equality --set index-type:substring.
            ArgumentsBuilder args = ArgumentsBuilder.arguments("create-backend-index",
                    "--backend-name", currentBackendName,
                    "--index-name", indexName);
            for (String type : types) {
                args.add("--set", "index-type:" + type);
            }

            config(args.toArray());
        }

        /**
         * Throws a SetupException with the provided exception {@code message} when there is something
         * wrong with the profile beeing installed.
         *
         * @param message error message
         * @throws SetupException a new instance of this class with {@code message}
         */
        @VisibleForProfileScripts
        public void failSetup(final String message) throws SetupException {
            // Lets a profile script abort setup with its own message. The text is used raw, not
            // localized.
            throw new SetupException(LocalizableMessage.raw(message));
        }

        /**
         * Builds a temporary make-ldif template from the installed one and generates sample
         * entries from it into a temporary LDIF file.
         */
        private final class SampleEntriesGenerator {
            /**
             * A fixed seed makes the generated sample data repeatable for the same base DN and
             * count.
             */
            private static final int SEED = 42;
            private static final String DEFINE_SUFFIX_TEMPLATE_TOKEN = "define suffix";
            private static final String DEFINE_NUM_USERS_TOKEN = "define numusers";
            private static final String DEFINE_SUFFIX_BRANCH_TOKEN = "branch: [suffix]";

            private final Dn baseDn;
            private final int nbEntries;
            private final boolean generateBranches;
            private Path tempTemplateFile;
            private Path sampleEntriesFile;

            private SampleEntriesGenerator(Dn baseDn, int nbEntries, boolean generateBranches) {
                Reject.ifTrue(Objects.requireNonNull(baseDn).isEmpty(),
                        "Root base DN for sample entries import cannot be empty");
                // Zero is accepted here. importLdifWithSampleEntries already skips the generator
                // for counts of zero or less.
                if (nbEntries < 0) {
                    throw new LocalizedIllegalArgumentException(ERR_SETUP_NB_SAMPLE_DATA_NEGATIVE.get());
                }
                this.baseDn = baseDn;
                this.nbEntries = nbEntries;
                this.generateBranches = generateBranches;
            }

            /**
             * Returns the absolute path of the generated LDIF file.
             */
            Path generateLdifFile() throws SetupException {
                try {
                    // Both temp paths are kept in fields so deleteTempFiles can remove them. A
                    // field left null by an earlier failure is skipped by deleteSilently.
                    tempTemplateFile = createTempTemplateFile().toAbsolutePath();
                    sampleEntriesFile = Files.createTempFile("opendj-setup-sample-entries", ".ldif");
                } catch (IOException e) {
                    throw new SetupException(INFO_ERROR_CREATING_TEMP_FILE.get(), e);
                }

                // generate random person entries using the template file
                try (org.braledex.opendj.ldif.EntryGenerator generator =
                            new org.braledex.opendj.ldif.EntryGenerator(tempTemplateFile.toString())
                     .setGenerateBranches(generateBranches)
                     .setRandomSeed(SEED);
                     LdifEntryWriter writer = new LdifEntryWriter(Files.newBufferedWriter(sampleEntriesFile))) {
                    while (generator.hasNext()) {
                        writer.writeEntry(generator.readEntry());
                    }
                    return sampleEntriesFile.toAbsolutePath();
                } catch (IOException e) {
                    throw new SetupException(ERR_SETUP_PROFILE_IMPORT_SAMPLE_ENTRIES_WITH_DETAILS.get(e), e);
                }
            }

            private Path createTempTemplateFile() throws SetupException, IOException {
                final List<String> templateLines = new ArrayList<>();
                final List<String> lines = Files.readAllLines(setupConfig.installPath()
                                                                             .resolve(SetupConstants.MAKE_TEMPLATE_FILE_RELATIVE_PATH));

                // Rewrites the installed make-ldif template. For example, base dc=example,dc=com
                // and 100 entries give "define suffix=dc=example,dc=com" and "define
                // numusers=100". The "branch: [suffix]" block is replaced by a minimal one. All
                // other lines are copied unchanged.
                for (Iterator<String> it = lines.iterator(); it.hasNext();) {
                    String line = it.next();
                    // Matches by line prefix, so any existing value on the define line is
                    // replaced.
                    if (line.startsWith(DEFINE_SUFFIX_TEMPLATE_TOKEN)) {
                        templateLines.add("define suffix=" + baseDn);
                    } else if (line.startsWith(DEFINE_NUM_USERS_TOKEN)) {
                        templateLines.add("define numusers=" + nbEntries);
                    } else if (line.startsWith(DEFINE_SUFFIX_BRANCH_TOKEN)) {
                        // The old branch block is dropped up to and including its terminating
                        // blank line. writeBranchDefinition adds a blank line back, so the next
                        // block stays separated.
                        consumeLinesUntilEmpty(it);
                        writeBranchDefinition(templateLines);
                    } else {
                        templateLines.add(line);
                    }
                }

                final Path templateFile = Files.createTempFile("opendj-setup-template", ".ldif");
                // deleteOnExit backs up the explicit delete in deleteTempFiles.
                templateFile.toFile().deleteOnExit();
                SetupUtils.createFile(templateFile, templateLines);

                return templateFile;
            }

            /**
             * Without a blank line, the whole remainder of the file is consumed.
             */
            private void consumeLinesUntilEmpty(Iterator<String> it) {
                while (it.hasNext()) {
                    String line = it.next();
                    if (line.isEmpty()) {
                        return;
                    }
                }
            }

            private void writeBranchDefinition(List<String> templateLines) {
                templateLines.add(DEFINE_SUFFIX_BRANCH_TOKEN);
                templateLines.add("objectClass: top");
                // The structural object class is derived from the base DN's RDN attribute, so the
                // branch entry fits whatever suffix is used.
                templateLines.add("objectClass: " + org.evdevex.server.util.StaticUtils.getObjectClassName(baseDn.rdn()));
                templateLines.add("");
            }

            /**
             * Called from a finally block, so it must not throw.
             */
            private void deleteTempFiles() {
                deleteSilently(tempTemplateFile);
                deleteSilently(sampleEntriesFile);
            }
        }
    }

    /**
     * Resource manipulation helper for profile setup.
     * <p>
     * Includes helper functions to ease profile configuration. A resource is either:
     *  - a .ldif file (defined in the setup profile resources)
     *  - something else (a certificate for instance)
     */
    @VisibleForTesting
    final class ResourcesManager {

        @VisibleForTesting
        ResourcesManager() {
            // private constructor in purpose
        }

        /**
         * Returns a suitable path to the requested file.
         *
         * @param path the requested resource (either relative to setup profile folder or an absolute path to a resource)
         * @return the path to resource requested by the {@code path} argument
         * @throws SetupException when the resource cannot be found in this profile or in its other versions
         */
        @VisibleForProfileScripts
        public Path file(String path) throws SetupException {
            return resolveResourcePath(path);
        }

        /**
         * Copies a file to {@code target} file after having replaced all known tokens from {@code template} file.
         * <p>
         * Tokens are resolved from the properties of the profile parameters (@see {@link Parameter#property(String)}),
         * from the profile files, from environment variables and from system properties.
         *
         * @param template the template file path
         * @param target the resulting file
         * @throws SetupException if one of the file parameter does not exists and could not be substituted or if an
         * unexpected IOException, filesystem problem occurred.
         * @see #file(String)
         * @see Parameter
         */
        @VisibleForProfileScripts
        public void applyTemplate(String template, String target) throws SetupException {
            Path filePath = resolveResourcePath(template);

            // A fallback path outside the profile folder may not exist, so existence and
            // readability are checked here.
            if (fileIsInvalid(filePath)) {
                throw new SetupException(ERR_SETUP_PROFILE_RESOURCE_FILE.get(filePath));
            }

            try {
                // The template is located with the version fallback. The target is not: a relative
                // target is resolved against this profile's folder and overwritten if it exists.
                Files.write(toNormalizedAbsolutePath(target), getSubstitutedLinesFromTemplate(filePath));
            } catch (IOException | SubstitutionException e) {
                throw new SetupException(ERR_SETUP_PROFILE_RESOURCE_SUBSTITUTION.get(Profile.this, filePath, e), e);
            }
        }

        private Collection<String> getSubstitutedLinesFromTemplate(Path templatePath)
                throws IOException, SubstitutionException {
            // The resolver chain is built once. Later changes to parameter values are still seen,
            // because resolveProperty reads the parameters on each lookup.
            if (substitutionService == null) {
                // Lookup order: parameter properties first, then files relative to the profile
                // folder, then environment variables, then system properties.
                substitutionService =
                        new SubstitutionService(
                                ChainedPropertyResolver.of(
                                        this::resolveProperty,
                                        new FileContentResolver(getPath()),
                                        ENV_VARIABLE_RESOLVER,
                                        SYSTEM_PROPERTY_RESOLVER));
            }

            // Substitution is line by line, so a placeholder cannot span two lines.
            return Files.readAllLines(templatePath).stream()
                    .map(LambdaExceptionUtils.rethrowFunction(line -> substitutionService.substitute(line)))
                    .collect(Collectors.toList());
        }

        private Optional<String> resolveProperty(String key, boolean sensitive) {
            // The first parameter linked to the key wins. Its first value, or its expression text,
            // is used. A parameter without a value yields an empty Optional, so the lookup moves
            // on to the next resolver.
            return parameters.stream()
                    .filter(p -> key.equals(p.getPropertyName()))
                    .findFirst()
                    .map(Parameter::getValueOrExpression)
                    .map(Object::toString);
        }
    }

    /**
     * Helper class that allows to define a suitable OpenDJ JE backend with indexes, etc.
     */
    private static final class BackendCreationHelper {
        private final List<IndexCreationHelper> indexes = new LinkedList<>();
        private String backendName;
        private Dn baseDn;
        private boolean confidentialityEnabled;

        /**
         * Sets the JE backend name.
         *
         * @param backendName the JE backend name
         * @return this backend helper instance to facilitate method chaining
         */
        private BackendCreationHelper backendName(String backendName) {
            this.backendName = backendName;
            return this;
        }

        /**
         * Sets the JE backend base DN.
         *
         * @param baseDn the JE backend base DN
         * @return this backend helper instance to facilitate method chaining
         */
        private BackendCreationHelper baseDn(Dn baseDn) {
            this.baseDn = baseDn;
            return this;
        }

        /**
         * Sets whether confidentiality is enabled for this backend and its indexes.
         *
         * @param confidentialityEnabled {@code true} if that backend confidentiality must be enabled
         * @return this backend helper instance to facilitate method chaining
         */
        private BackendCreationHelper enableConfidentiality(boolean confidentialityEnabled) {
            this.confidentialityEnabled = confidentialityEnabled;
            return this;
        }

        /**
         * Sets the JE backend indexes.
         *
         * @param indexes JE backend indexes
         * @return this backend helper instance to facilitate method chaining
         */
        private BackendCreationHelper withIndexes(IndexCreationHelper... indexes) {
            return this.withIndexes(Arrays.asList(indexes));
        }

        /**
         * Sets the JE backend indexes.
         *
         * @param indexes JE backend indexes
         * @return this backend helper instance to facilitate method chaining
         */
        private BackendCreationHelper withIndexes(List<IndexCreationHelper> indexes) {
            this.indexes.addAll(indexes);
            return this;
        }

        private void create(Path configFilePath) throws SetupException {
            // Name and base DN are required. The index list may be empty.
            requireNonNull(backendName, "Backend name must be set before creating a backend");
            requireNonNull(baseDn, "base DN must be set before creating a backend");

            try {
                try (org.braledex.opendj.config.client.ManagementContext context =
                        org.braledex.opendj.config.client.ldap.LdapManagementContext.newLdifManagementContext(configFilePath)) {
                    RootCfgClient config = context.getRootConfiguration();
                    // The backend must exist before its replication domain is added. Both are
                    // written to the same configuration file through one management context,
                    // closed on exit.
                    createBackend(config);
                    createReplicationDomain(config);
                }
            } catch (IOException | VersionMismatchException e) {
                LocalizableMessage errorMsg =
                        ERR_SETUP_PROFILE_ADD_BACKEND.get(backendName,
                                ERR_SETUP_MANAGEMENT_CONTEXT_FROM_CONFIG.get(configFilePath, e));
                throw new SetupException(errorMsg, e);
            }
        }

        private void createBackend(RootCfgClient config) throws SetupException {
            try {
                final org.braledex.opendj.server.config.client.PluggableBackendCfgClient backendCfgClient =
                        (PluggableBackendCfgClient) config.createBackend(JeBackendCfgDefn.getInstance(), backendName, null);
                backendCfgClient.setEnabled(ValueOrExpression.newValue(true));
                setBaseDn(backendCfgClient);
                backendCfgClient.setWritabilityMode(ValueOrExpression.newValue(LocalBackendCfgDefn.WritabilityMode.ENABLED));
                if (confidentialityEnabled) {
                    backendCfgClient.setConfidentialityEnabled(ValueOrExpression.newValue(true));
                }
                // The backend is committed before its indexes are created under it.
                backendCfgClient.commit();
                addBackendIndexes(backendCfgClient);
            } catch (org.braledex.opendj.ldap.LdapException | AdminException e) {
                throw new SetupException(ERR_SETUP_PROFILE_ADD_BACKEND.get(backendName, e), e);
            }
        }

        /**
         * Accepts only backend types that have a base DN property.
         */
        private void setBaseDn(final org.braledex.opendj.server.config.client.BackendCfgClient backendCfgClient) {
            Collection<ValueOrExpression<Dn>> allBaseDns = Expressions.asSetOfValueOrExpression(baseDn);
            if (backendCfgClient instanceof PluggableBackendCfgClient) {
                ((PluggableBackendCfgClient) backendCfgClient).setBaseDn(allBaseDns);
            } else if (backendCfgClient instanceof LdifBackendCfgClient) {
                ((LdifBackendCfgClient) backendCfgClient).setBaseDn(allBaseDns);
            } else if (backendCfgClient instanceof MemoryBackendCfgClient) {
                ((MemoryBackendCfgClient) backendCfgClient).setBaseDn(allBaseDns);
            } else if (backendCfgClient instanceof ProxyBackendCfgClient) {
                ((ProxyBackendCfgClient) backendCfgClient).setBaseDn(allBaseDns);
            } else {
                throw new IllegalArgumentException("Cannot setBaseDN() on " + backendCfgClient.getClass());
            }
        }

        /**
         * One index configuration entry per requested attribute, each committed on its own.
         */
        private void addBackendIndexes(final PluggableBackendCfgClient backendCfg)
                throws AdminException, org.braledex.opendj.ldap.LdapException {
            for (IndexCreationHelper index : indexes) {
                BackendIndexCfgClient indexCfg =
                        backendCfg.createBackendIndex(BackendIndexCfgDefn.getInstance(), index.name, null);
                // Every index gets an equality type. A substring type is added only when
                // requested.
                List<BackendIndexCfgDefn.IndexType> indexTypes = new LinkedList<>();
                indexTypes.add(BackendIndexCfgDefn.IndexType.EQUALITY);
                if (index.shouldCreateSubstringIndex) {
                    indexTypes.add(BackendIndexCfgDefn.IndexType.SUBSTRING);
                }
                indexCfg.setIndexType(Expressions.asSetOfValueOrExpression(indexTypes));
                // Indexes follow the backend's confidentiality setting, which newBackend always
                // sets to false.
                indexCfg.setConfidentialityEnabled(ValueOrExpression.newValue(confidentialityEnabled));
                indexCfg.commit();
            }
        }

        private void createReplicationDomain(RootCfgClient config) throws SetupException {
            try {
                // The replication provider is looked up by this fixed name, so it must already
                // exist in the configuration file.
                ReplicationSynchronizationProviderCfgClient replicationCfg =
                        (ReplicationSynchronizationProviderCfgClient) config.getSynchronizationProvider("Multimaster Synchronization");
                // The domain is named after the base DN's string form.
                ReplicationDomainCfgClient domainCfg =
                        replicationCfg.createReplicationDomain(ReplicationDomainCfgDefn.getInstance(), baseDn.toString(), null);
                domainCfg.setBaseDn(ValueOrExpression.newValue(baseDn));
                domainCfg.commit();
            } catch (org.braledex.opendj.ldap.LdapException | AdminException e) {
                throw new SetupException(ERR_SETUP_PROFILE_CREATE_REPLICATION_DOMAIN.get(baseDn, e), e);
            }
        }
    }

    /**
     * Holds one index to create. Equality is always created, and substring only when the flag is
     * set.
     */
    private static final class IndexCreationHelper {
        private final String name;
        private final boolean shouldCreateSubstringIndex;

        private IndexCreationHelper(String name, boolean substringIndex) {
            this.name = name;
            this.shouldCreateSubstringIndex = substringIndex;
        }

        /**
         * For example, "IndexCreationHelper(mail.equality, mail.substring)".
         */
        @Override
        public String toString() {
            String className = getClass().getSimpleName();
            return shouldCreateSubstringIndex
                    ? className + "(" + name + ".equality, " + name + ".substring)"
                    : className + "(" + name + ".equality)";
        }
    }

    /**
     * Used for the user attributes of addBackendWithDefaultUserIndexes.
     */
    private static IndexCreationHelper equalityAndSubstringIndex(String name) {
        return new IndexCreationHelper(name, true);
    }

    /**
     * Used for the indexes every backend created by ScriptOperations gets.
     */
    private static IndexCreationHelper equalityIndex(String name) {
        return new IndexCreationHelper(name, false);
    }
}
