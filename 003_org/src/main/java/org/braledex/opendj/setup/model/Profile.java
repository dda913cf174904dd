package org.braledex.opendj.setup.model;

import com.braledex.opendj.cli.ArgumentException;
import com.braledex.opendj.cli.ArgumentsBuilder;
import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.util.StaticUtils;
import com.braledex.opendj.util.Version;

import groovy.lang.Binding;
import groovy.util.GroovyScriptEngine;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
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
import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.opendj.config.client.ManagementContext;
import org.braledex.opendj.config.client.ldap.LdapManagementContext;
import org.braledex.opendj.config.dsconfig.DsConfig;
import org.braledex.opendj.config.server.FileContentResolver;
import org.braledex.opendj.ldap.ByteStringBuilder;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.util.LambdaExceptionUtils;
import org.braledex.util.Reject;
import org.braledex.util.Strings;
import org.braledex.util.annotations.VisibleForTesting;
import org.evdevex.messages.SetupMessages;
import org.evdevex.server.extensions.SaltedSHA512PasswordStorageScheme;
import org.evdevex.server.tools.ImportLdif;

/**
 * Defines a profile with attributes {@link #getName()} and {@link #getVersion()}. A profile defines a set of
 * {@link Parameter}s and must be resolved (by calling {@link #resolveParameterValues(Path, ParameterValuesProvider)}
 * method) before being used.
 *
 */
public final class Profile implements Comparable<Profile> {

    /** Pattern that a profile name must match. */
    public static final Pattern PROFILE_NAME_PATTERN = Pattern.compile("(\\w(\\w|\\s|-)*)");
    private static final PropertyResolver SYSTEM_PROPERTY_RESOLVER = PropertyResolvers.systemPropertyResolver();
    private static final PropertyResolver ENV_VARIABLE_RESOLVER = PropertyResolvers.environmentVariablePropertyResolver();
    /** Main groovy script mandatory to define a profile. */
    @VisibleForTesting
    static final Path PROFILE_GROOVY_FILE = Paths.get("profile.groovy");
    /** Optional groovy script to define parameters that can be resolved before execution. */
    public static final Path PROFILE_PARAMETERS_GROOVY_FILE = Paths.get("parameters.groovy");

    private final String name;
    private final String userFriendlyName;
    private final Version version;
    private final Path dirPath;
    private final ResourcesManager resources = new ResourcesManager();
    private final ParameterFactory parameterFactory = new ParameterFactory();
    private final Set<Parameter<?>> parameters = new LinkedHashSet<>();
    private SubstitutionService substitutionService;
    /** Current parameter values provider. */
    private ParameterValuesProvider parameterValuesProvider = parameter -> null;
    private SetupConfiguration setupConfig;

    /** Provides the values of profile parameters. */
    public interface ParameterValuesProvider {

        /**
         * Returns the value to associate to the given {@code parameter} or null if no value was provided, in that case,
         * the profile might rely on parameter's default value(s).
         *
         * @param parameter
         *            parameter for which the value is asked
         * @return the value to associate to the given {@code parameter} or null if no value was provided
         */
        String getValueOrNullIfDefault(Parameter<?> parameter);

        /**
         * Callback that an instance of this can optionally implement to perform actions on provided
         * {@code resolvedParameterNames} after they have been resolved.
         *
         * @param resolvedParameterNames
         *            list of parameter names that were successfully resolved with values
         * @param profileName
         *            name of the profile
         * @throws ArgumentException
         *             if an error occurs
         */
        default void postResolutionActions(final Collection<String> resolvedParameterNames, final String profileName)
                throws ArgumentException {
            // nothing by default
        }
    }

    /** Set of values indexed by parameter name. */
    public static class ParameterValues implements ParameterValuesProvider {

        private final Map<String, String> variableNameToValue = new HashMap<>();

        /**
         * Registers a value for a given parameter. An {@code ArgumentException} will be thrown if a same parameter is
         * provided more than once, as this class would not be able to decide which one is the correct one.
         *
         * @param name
         *            parameter name
         * @param value
         *            value to associate to the given parameter
         * @return this parameter values instance after the value associated to the given {@code parameterName}
         * @throws ArgumentException
         *             if a parameter is already registered with the same name
         */
        public final ParameterValues parameter(final String name, final Object value) throws ArgumentException {
            // A name can be registered only once, whatever value it was first given.
            if (variableNameToValue.containsKey(name)) {
                throw new ArgumentException(SetupMessages.ERR_SETUP_DS_PROFILE_SAME_PARAMETER_MULTIPLE_VALUES.get(name));
            }
            // A null value is kept as null, which makes the profile fall back to the default. It
            // still counts as registered, so a later call with the same name is rejected.
            variableNameToValue.put(name, Objects.toString(value, null));
            return this;
        }

        @Override
        public String getValueOrNullIfDefault(final Parameter<?> parameter) {
            return variableNameToValue.get(parameter.getVariableName());
        }

        /**
         * This is a live view of the registered names, not a copy.
         */
        protected final Set<String> registeredParameterNames() {
            return variableNameToValue.keySet();
        }

    }

    /**
     * A parameter represents a script content that can contextually retrieve its value based on the parameter name and
     * the profile being resolved.
     *
     * @param <T>
     *            type of the parameter value
     */
    public class Parameter<T> {

        /** Variable name for this parameter. */
        private final String variableName;
        /** Property name used for template substitutions. */
        private String property;
        /** Parameter type. */
        private final ParameterType<T> type;
        /** Default value to associated to this parameter. */
        private T defaultValue;
        /** Flag whether this parameter belongs to advanced profile arguments. */
        private boolean advanced;
        /** Command line description. */
        private String descriptionMsg;
        /** Command line argument help. */
        private String helpMsg;
        /** Command line prompt. */
        private String promptMsg;
        /** Parameter value for this profile parameter (null until it is resolved). */
        private T value;

        private Parameter(final ParameterType<T> type, final String variableName) {
            this.variableName = Reject.checkNotBlank(variableName, "Parameter variable name cannot be null nor blank");
            this.type = Reject.checkNotNull(type, "Profile parameter type cannot be null");
            // Parameters are equal by variable name only, so this rejects a second parameter with
            // the same name in this profile even if its type differs.
            if (parameters.contains(this)) {
                throw new IllegalArgumentException(
                        "There is already a parameter '" + variableName + "' registered in profile " + Profile.this);
            }
            // Registration happens inside the constructor, so every factory call adds the
            // parameter to the profile's set in creation order.
            parameters.add(this);
        }

        /**
         * Sets the default value to associate to this parameter.
         *
         * @param defaultValue
         *            default value to associate to this parameter
         * @return {@code this}
         */
        public final Parameter<T> defaultValue(final T defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        /**
         * Sets the description message of this parameter.
         *
         * @param description
         *            description message
         * @return {@code this}
         */
        public final Parameter<T> description(final String description) {
            this.descriptionMsg = Reject.checkNotBlank(description, "Profile parameter description cannot be null nor blank");
            return this;
        }

        /**
         * Sets the help message to give to the command line argument.
         *
         * @param helpMsgLines
         *            help message lines
         * @return {@code this}
         */
        public final Parameter<T> help(final String... helpMsgLines) {
            helpMsg = validateAndJoinLines("help", "", helpMsgLines);
            return this;
        }

        /**
         * Sets the default value to associate to this {@code parameter} by parsing the provided {@code defaultValue}
         * string. The string will be parsed according to the type of the parameter.
         *
         * A {@code SetupException} is thrown if the given {@code defaultValue} cannot be parsed
         *
         * @param defaultValue
         *            string value to parse and associate to the default value of this parameter
         * @return {@code this}
         * @throws SetupException
         *             if {@code defaultValue} cannot be parsed to a value matching this parameter type
         */
        public final Parameter<T> defaultValue(final String defaultValue) throws SetupException {
            try {
                this.defaultValue = parseStringValue(defaultValue);
            } catch (ArgumentException e) {
                throw new SetupException(e.getMessageObject(), e);
            }
            return this;
        }

        /**
         * Flags this parameter as an advanced one.
         *
         * @return {@code this}
         */
        public final Parameter<T> advanced() {
            this.advanced = true;
            return this;
        }

        /**
         * Defines the prompt message to use for the profile parameter command line argument. If not supplied, the
         * profile will rely on parameter's description to use in the prompt message.
         *
         * @param promptMsgLines
         *            prompt message lines to use for the profile parameter command line argument
         * @return {@code this}
         */
        public final Parameter<T> prompt(final String... promptMsgLines) {
            promptMsg = validateAndJoinLines("prompt", System.lineSeparator(), promptMsgLines);
            return this;
        }

        private String validateAndJoinLines(final String fieldName, final String separator,
                final String... lines) {
            // Help lines are concatenated with no separator, for example ("a ", "b") gives "a b".
            // Prompt lines are joined with the platform line separator instead.
            final String joinedLines = String.join(separator,
                    Reject.checkNotNull(lines, "Profile parameter " + fieldName + " cannot be null"));
            return Reject.checkNotBlank(joinedLines, "Profile parameter " + fieldName + " cannot be blank");
        }

        /**
         * Sets the property name associated to this parameter.
         *
         * @param property
         *            property name associated to this parameter
         * @return {@code this}
         */
        public final Parameter<T> property(final String property) {
            this.property = Reject.checkNotBlank(property, "Profile parameter property cannot be null nor blank");
            return this;
        }

        /**
         * Resolves and returns the value to associate to this parameter according to the given provider
         * {@link #parameterValuesProvider} or to the parameter default value if the provider has provided a
         * {@code null} value for this parameter.
         *
         * @return the value associated to this parameter.
         * @throws ArgumentException
         *             if the value associated to this parameter cannot be converted to a valid parameter value
         */
        @VisibleForProfileScripts
        public final T resolveValue() throws ArgumentException {
            // A null from the provider means "use the default". A parameter with neither a
            // provided value nor a default is an error, not a null value.
            final String strValue = parameterValuesProvider.getValueOrNullIfDefault(this);
            if (strValue == null) {
                if (defaultValue == null) {
                    throw new ArgumentException(
                            SetupMessages.ERR_SETUP_DS_PROFILE_MISSING_PARAMETER_VALUE.get(variableName, getName()));
                }
                return value(defaultValue);
            }
            return value(parseStringValue(strValue));
        }

        /**
         * Sets the value of this parameter.
         *
         * @param value
         *            the value of the parameter
         * @return the given {@code value}
         */
        private T value(final T value) {
            // A parameter holds a value at most once: a second resolveValue() or value() call on
            // the same parameter throws instead of overwriting.
            if (this.value != null) {
                throw new IllegalStateException("A value has already been associated to parameter '" + this + "'");
            }
            this.value = value;
            return value;
        }

        /**
         * Parsing the given {@code strValue} String to the parameter value.
         *
         * @param strValue
         *            the String value to convert
         * @return the parameter value matching {@code strValue}
         * @throws ArgumentException
         *             if {@code strValue} cannot be successfully parsed to a valid parameter value
         */
        public T parseStringValue(final String strValue) throws ArgumentException {
            final String profile = getUserFriendlyName();
            try {
                // NumberFormatException is caught first because it is itself an
                // IllegalArgumentException and would otherwise reach the generic branch below.
                return type.parse.apply(strValue);
            } catch (NumberFormatException e) {
                LocalizableMessage message = SetupMessages.ERR_SETUP_DS_INVALID_PROFILE_PARAM_VALUE.get(
                        profile, variableName, strValue,
                        SetupMessages.ERR_SETUP_PROFILE_INVALID_NUMBER_PARAMETER_VALUE.get(type));
                throw new ArgumentException(message, e);
            } catch (Exception e) {
                // parseBoolean signals a bad value with IllegalArgumentException. It lands here
                // and is reported with the accepted values listed.
                if (ParameterType.BOOLEAN.equals(type)) {
                    throw new ArgumentException(SetupMessages.ERR_SETUP_PROFILE_INVALID_ENUM_PARAMETER_VALUE.get(
                            strValue, variableName, profile, "true, false"), e);
                } else if (ParameterType.PASSWORD.equals(type)) {
                    throw new ArgumentException(SetupMessages.ERR_SETUP_PROFILE_INVALID_PWD_PARAMETER_VALUE.get(
                            profile, variableName, e.getLocalizedMessage()), e);
                }
                throw new ArgumentException(SetupMessages.ERR_SETUP_DS_INVALID_PROFILE_PARAM_VALUE.get(
                        profile, variableName, strValue, e.getLocalizedMessage()), e);
            }

        }

        /**
         * Returns true if this parameter is considered as an advanced one.
         *
         * @return true if this parameter is considered as an advanced one
         */
        public final boolean isAdvanced() {
            return advanced;
        }

        /**
         * Returns the default value associated to this parameter.
         *
         * @return the default value associated to this parameter
         */
        public final T getDefaultValue() {
            return defaultValue;
        }

        /**
         * Returns the description message of this parameter.
         *
         * @return the description message of this parameter
         */
        public final LocalizableMessage getDescriptionMsg() {
            return descriptionMsg != null ? LocalizableMessage.raw(descriptionMsg)
                    : SetupMessages.INFO_SETUP_INTERACTIVE_PROFILE_PARAMETER_GENERIC_DESC.get(variableName);
        }

        /** Returns the help message to use by the command line argument of this parameter. */
        public final LocalizableMessage getHelpMsg() {
            // Help falls back to the description and is null when neither is set.
            return helpMsg != null ? LocalizableMessage.raw(helpMsg)
                    : descriptionMsg != null ? LocalizableMessage.raw(descriptionMsg) : null;
        }

        /** Returns the prompt message to use by the command line argument of this parameter. */
        public final LocalizableMessage getPromptMsg() {
            if (promptMsg != null) {
                return LocalizableMessage.raw(promptMsg);
            }
            // Without an explicit prompt, the prompt is built from the description, or from the
            // variable name when there is no description.
            return descriptionMsg != null
                    ? SetupMessages.INFO_SETUP_INTERACTIVE_PROFILE_PROVIDE_THE.get(descriptionMsg)
                    : SetupMessages.INFO_SETUP_INTERACTIVE_PROFILE_PARAMETER_GENERIC_PROMPT.get(variableName);
        }

        /**
         * Returns the variable name of this parameter.
         *
         * @return the variable name of this parameter
         */
        public final String getVariableName() {
            return variableName;
        }

        /**
         * Returns the type of this parameter.
         *
         * @return the type of this parameter
         */
        public final ParameterType<T> getType() {
            return type;
        }

        /**
         * Returns the property name associated to this parameter.
         *
         * @return the property name associated to this parameter
         */
        final String getPropertyName() {
            return property;
        }

        @Override
        public final boolean equals(final Object obj) {
            return obj instanceof Parameter && variableName.equals(((Parameter<?>) obj).variableName);
        }

        @Override
        public final int hashCode() {
            return variableName.hashCode();
        }

        @Override
        public final String toString() {
            return Strings.joinAsString(", ", variableName, property, type, defaultValue, value);
        }

        /**
         * Returns the resolved value of this parameter.
         *
         * @return the resolved value of this parameter, or null if not resolved yet
         */
        public final T getValue() {
            return value;
        }

    }

    /**
     * Parameter with an enumerated list of allowed values.
     *
     * @param <T3>
     *            type of the enumerated parameter, that must be enumerated
     */
    public final class EnumParameter<T3> extends Parameter<T3> {
        /**
         * Insertion order is kept so the allowed values appear in the error message in the order
         * they were declared.
         */
        private final Set<T3> allowedValues = new LinkedHashSet<>();

        private EnumParameter(final ParameterType<T3> type, final String variableName,
                final Collection<T3> allowedValues) {
            super(type, variableName);
            Reject.ifTrue(allowedValues.isEmpty(),
                    "Enum parameter '" + getVariableName() + "' must accept at least one value");
            this.allowedValues.addAll(allowedValues);
        }

        /**
         * Returns the values allowed for this parameter.
         *
         * @return the values allowed for this parameter
         */
        public Collection<T3> getAllowedValues() {
            return allowedValues;
        }

        /**
         * In addition of simply parsing the parameter, an additional validation of the parsed value is done. If the
         * {@code strValue} has a value that is not one of the enumerated allowed values, an
         * {@code ArgumentException} is thrown. The {@code String} value matching {@code strValue} must be one of
         * the ones given as allowed values on this {@code EnumParameter} instance creation.
         *
         * @param strValue
         *            a string value for one of the enumerated values, as provided by CLI for instance
         * @return the enumerated value matching the given {@code strValue}
         * @throws ArgumentException
         *             if the {@code strValue} has a value that is not one of the enumerated allowed values,
         *             or if a wrong format has been given
         */
        @Override
        public T3 parseStringValue(final String strValue) throws ArgumentException {
            // The string is parsed with the base type first, so format errors are reported before
            // the membership check. The check compares parsed values, so for String enums the
            // match is exact and case-sensitive.
            final T3 value = super.parseStringValue(strValue);
            if (!allowedValues.contains(value)) {
                final String allowedValuesStr = allowedValues.stream()
                        .map(Object::toString).collect(Collectors.joining(", "));
                throw new ArgumentException(
                        SetupMessages.ERR_SETUP_PROFILE_INVALID_ENUM_PARAMETER_VALUE.get(
                                strValue, getVariableName(), Profile.this.getName(), allowedValuesStr));
            }
            return value;
        }
    }

    /**
     * Profile generic parameter factory allowing to create profile parameter.
     */
    @VisibleForProfileScripts
    public final class ParameterFactory {

        private ParameterFactory() {
        }

        /**
         * Creates a boolean parameter with the given {@code variableName}.
         *
         * @param variableName
         *            name of the profile parameter
         * @return the created boolean parameter
         */
        @VisibleForProfileScripts
        public Parameter<Boolean> booleanParameter(final String variableName) {
            return new Parameter<>(ParameterType.BOOLEAN, variableName);
        }

        /**
         * Creates a domain parameter with the given {@code variableName}.
         *
         * @param variableName
         *            name of the profile parameter
         * @return the created domain parameter
         */
        @VisibleForProfileScripts
        public Parameter<Dn> domainParameter(final String variableName) {
            return new Parameter<>(ParameterType.DOMAIN, variableName);
        }

        /**
         * Creates a double parameter with the given {@code variableName}.
         *
         * @param variableName
         *            name of the profile parameter
         * @return the created double parameter
         */
        @VisibleForProfileScripts
        public Parameter<Double> doubleParameter(final String variableName) {
            return new Parameter<>(ParameterType.DOUBLE, variableName);
        }

        /**
         * Creates a parameter with a custom {@code type} parameter, with the given {@code variableName}.
         *
         * @param type
         *            type to associate to the parameter
         * @param variableName
         *            name of the profile parameter
         * @param <T>
         *            type of the parameter to create
         * @return the created parameter
         */
        @VisibleForProfileScripts
        public <T> Parameter<T> customParameter(final ParameterType<T> type, final String variableName) {
            return new Parameter<>(type, variableName);
        }

        /**
         * Creates an enumeration String parameter with the given {@code variableName} and allowed values.
         *
         * @param variableName
         *            name of the profile parameter
         * @param allowedValues
         *            list of allowed values for this profile parameter
         * @return the created parameter
         */
        @VisibleForProfileScripts
        public EnumParameter<String> enumStringParameter(final String variableName, final String... allowedValues) {
            return new EnumParameter<>(ParameterType.STRING, variableName, Arrays.asList(allowedValues));
        }

        /**
         * Creates a float parameter with the given {@code variableName}.
         *
         * @param variableName
         *            name of the profile parameter
         * @return the created float parameter
         */
        @VisibleForProfileScripts
        public Parameter<Float> floatParameter(final String variableName) {
            return new Parameter<>(ParameterType.FLOAT, variableName);
        }

        /**
         * Creates an integer parameter with the given {@code variableName}.
         *
         * @param variableName
         *            name of the profile parameter
         * @return the created integer parameter
         */
        @VisibleForProfileScripts
        public Parameter<Integer> integerParameter(final String variableName) {
            return new Parameter<>(ParameterType.INTEGER, variableName);
        }

        /**
         * Creates a long parameter with the given {@code variableName}.
         *
         * @param variableName
         *            name of the profile parameter
         * @return the created long parameter
         */
        @VisibleForProfileScripts
        public Parameter<Long> longParameter(final String variableName) {
            return new Parameter<>(ParameterType.LONG, variableName);
        }

        /**
         * Creates a password parameter with the given {@code variableName}.
         *
         * @param variableName
         *            name of the profile parameter
         * @return the created password parameter
         */
        @VisibleForProfileScripts
        public Parameter<String> passwordParameter(final String variableName) {
            return new Parameter<>(ParameterType.PASSWORD, variableName);
        }

        /**
         * Creates a path parameter with the given {@code variableName}.
         *
         * @param variableName
         *            name of the profile parameter
         * @return the created path parameter
         */
        @VisibleForProfileScripts
        public Parameter<Path> pathParameter(final String variableName) {
            return new Parameter<>(ParameterType.PATH, variableName);
        }

        /**
         * Creates a string parameter with the given {@code variableName}.
         *
         * @param variableName
         *            name of the profile parameter
         * @return the created string parameter
         */
        @VisibleForProfileScripts
        public Parameter<String> stringParameter(final String variableName) {
            return new Parameter<>(ParameterType.STRING, variableName);
        }

    }

    /**
     * List of supported parameter types for a Setup profile.
     *
     * @param <T>
     *            type of the parameter
     */
    public static final class ParameterType<T> {

        public static final ParameterType<Boolean> BOOLEAN = new ParameterType<>("Boolean", ParameterType::parseBoolean);
        public static final ParameterType<Dn> DOMAIN = new ParameterType<>("Domain Name", ParameterType::domainStringToDn);
        static final ParameterType<Double> DOUBLE = new ParameterType<>("Double", Double::parseDouble);
        static final ParameterType<Float> FLOAT = new ParameterType<>("Float", Float::parseFloat);
        static final ParameterType<Integer> INTEGER = new ParameterType<>("Integer", Integer::parseInt);
        static final ParameterType<Long> LONG = new ParameterType<>("Long", Long::parseLong);
        static final ParameterType<Path> PATH = new ParameterType<>("Path", value -> Paths.get(value));
        /**
         * The parsed value of a password parameter is the salted SHA-512 encoded form. Clear text
         * never becomes the parameter value, and the length check runs before encoding.
         */
        public static final ParameterType<String> PASSWORD = new ParameterType<>("Password", ParameterType::encodePassword);
        static final ParameterType<String> STRING = new ParameterType<>("String", value -> value);

        private static boolean parseBoolean(final String value) {
            // Matching is case-insensitive: "TRUE" and "False" are accepted, but anything else is
            // rejected.
            switch (value.toLowerCase()) {
            case "true":
                return true;
            case "false":
                return false;
            default:
                throw new IllegalArgumentException("Boolean must be either 'true' or 'false'");
            }
        }

        @VisibleForTesting
        static Dn domainStringToDn(final String value) throws ArgumentException {
            if (Strings.isBlank(value)) {
                throw new ArgumentException(SetupMessages.ERR_SETUP_PROFILE_PARAMETER_BLANK_DOMAIN_VALUE.get());
            }
            // Each dot becomes an RDN separator, for example "a.b.c" gives "dc=a,dc=b,dc=c". A
            // blank value is rejected before this step.
            return Dn.valueOf("dc=" + value.replaceAll("\\.", ",dc="));
        }

        private static String encodePassword(final String clearTextPassword) throws ArgumentException {
            try {
                SetupUtils.validatePasswordLength(clearTextPassword);
                return SaltedSHA512PasswordStorageScheme.encodeOffline(StaticUtils.getBytes(clearTextPassword));
            } catch (LdapException e) {
                throw new ArgumentException(SetupMessages.ERR_SETUP_ENCODING_PASSWORD.get(e.getLocalizedMessage()), e);
            }
        }

        /**
         * Creates a new type of parameter with the given {@code name}.
         *
         * @param name
         *            parameter type name
         * @param parse
         *            function that knows how to parse a string value to the custom type
         * @param <T2>
         *            type of the parameter
         * @return the new parameter type
         */
        public static <T2> ParameterType<T2> of(final String name,
                final org.braledex.util.Function<String, T2, ArgumentException> parse) {
            return new ParameterType<>(name, parse);
        }

        private final org.braledex.util.Function<String, T, ArgumentException> parse;
        private final String name;

        private ParameterType(final String name, final org.braledex.util.Function<String, T, ArgumentException> parse) {
            this.name = name;
            this.parse = parse;
        }

        @Override
        public String toString() {
            return name;
        }

    }

    /**
     * Returns a new set of profile parameters: all of them must be registered before resolving the parameters, which
     * must be done before calling {@link #run(Path, SetupConsole)}. See {@link #resolveParameterValues(Path, ParameterValuesProvider)}
     * method.
     *
     * @return a new set of profile parameters.
     */
    public static ParameterValues parameters() {
        return new ParameterValues();
    }

    /**
     * Setup configuration from which profiles can retrieve the installation and instance path and the mode (production
     * or development).
     *
     * This class is used by {@link #resolveParameterValues(SetupConfiguration, ParameterValuesProvider)} method.
     *
     */
    public static interface SetupConfiguration {

        /** Returns the installation path. */
        Path installPath();

        /** Returns the instance path. */
        default Path instancePath() {
            // By default the instance lives in the installation directory.
            return installPath();
        }

        /** Returns true if production mode is enabled. */
        default boolean isProductionModeEnabled() {
            // Production mode is off unless an implementation overrides this.
            return false;
        }

    }

    /** Returns a setup configuration backed by the given Setup model. */
    public static SetupConfiguration buildInParameters(final Setup<?> model) {
        return new SetupConfiguration() {
            @Override
            public Path installPath() {
                return model.getInstallPath();
            }

            @Override
            public Path instancePath() {
                return model.getInstancePath();
            }

            @Override
            public boolean isProductionModeEnabled() {
                return model.productionModeEnabled();
            }
        };
    }

    /** Returns the sorted list of available profiles. */
    public static Collection<Profile> availableProfiles() {
        try {
            return retrieveProfilesInTree(Installation.installPath()
                    .resolve("template")
                    .resolve("setup-profiles"))
                    .stream()
                    .sorted(Profile::compareTo)
                    .collect(Collectors.toList());
        } catch (IOException e) {
            // A missing or unreadable setup-profiles directory yields no profiles instead of an
            // error.
            return Collections.emptyList();
        }
    }

    /** Recursively retrieves the profiles found under the given {@code rootPath}. */
    static Collection<Profile> retrieveProfilesInTree(final Path rootPath) throws IOException {
        // Each top-level folder starts with an empty name prefix, so its own name becomes the
        // first segment.
        return walkFolderTree(rootPath,
                LambdaExceptionUtils.rethrowFunction(folder -> retrieveProfilesInTree(folder, "")));
    }

    private static Collection<Profile> retrieveProfilesInTree(final Path path, final String name) throws IOException {
        if (path == null || !Files.isDirectory(path)) {
            return Collections.emptyList();
        }
        final Version version = parseProfileVersion(path.getFileName().toString());
        // A folder counts as a profile only when its name parses as a version and it holds a valid
        // profile.groovy. Otherwise it is treated as a name segment and searched further.
        if (version != null && isValidProfileFolder(path)) {
            return Collections.singletonList(new Profile(name, version, path));
        }
        // look for some nested profile(s)
        final String newName = toName(name, path);
        return walkFolderTree(path, LambdaExceptionUtils.rethrowFunction(p -> retrieveProfilesInTree(p, newName)));
    }

    private static String toName(final String namePrefix, final Path p) {
        final String normalizedFolderName = p.getFileName().toString().toLowerCase();
        return Strings.isBlank(namePrefix) ? normalizedFolderName : namePrefix + "-" + normalizedFolderName;
    }

    private static Collection<Profile> walkFolderTree(final Path rootPath,
            final Function<Path, Collection<Profile>> retrieveProfiles) throws IOException {
        try (final Stream<Path> directories = Files.list(rootPath)) {
            // Regular files under a profile tree are ignored; only directories are searched.
            return directories.filter(directory -> Files.isDirectory(directory))
                    .map(retrieveProfiles)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
        }
    }

    private static Version parseProfileVersion(final String folderName) {
        try {
            // Version folders use dashes in place of dots, for example "6-5-0" is parsed as
            // "6.5.0". Any parse failure means "not a version folder" and gives null.
            return Version.version(folderName.replaceAll("-", "\\."));
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isValidProfileFolder(final Path folder) {
        try {
            validateProfileFolder(folder, "");
            return true;
        } catch (ArgumentException invalidProfileFolder) {
            return false;
        }
    }

    /**
     * Creates a new profile with the given {@code name} from the Setup profile folder {@code folder}.
     *
     * @param name
     *            name to associate to the profile
     * @param folder
     *            folder containing the profile parameters to retrieve
     * @return the new profile
     * @throws ArgumentException
     *             if {@code folder} does not represent a valid profile folder
     */
    public static Profile newSetupProfile(final String name, final Path folder) throws ArgumentException {
        validateProfileFolder(folder, name);
        final Version version = parseProfileVersion(folder.getFileName().toString());
        // The folder name must parse as a version even when the profile name is given explicitly.
        if (version == null) {
            throw new ArgumentException(SetupMessages.ERR_SETUP_PROFILE_INVALID_VERSION_FOLDER.get(folder, folder));
        }
        return new Profile(name, version, folder);
    }

    private static void validateProfileFolder(final Path folder, final String profile) throws ArgumentException {
        // The null check runs before Files.exists so that a null folder fails with this message.
        if (!Files.exists(Reject.checkNotNull(folder, "Profile folder cannot be null")) || !Files.isDirectory(folder)) {
            throw new ArgumentException(SetupMessages.ERR_SETUP_PROFILE_INVALID_FOLDER.get(folder, profile));
        }
        final Path mainScript = folder.resolve(PROFILE_GROOVY_FILE);
        // profile.groovy is mandatory and must be a readable regular file.
        if (!Files.exists(mainScript) || fileIsInvalid(mainScript)) {
            throw new ArgumentException(
                    SetupMessages.ERR_SETUP_PROFILE_MISSING_MANDATORY_SCRIPT_FILE.get(profile, PROFILE_GROOVY_FILE));
        }
        final Path optionalParametersScript = folder.resolve(PROFILE_PARAMETERS_GROOVY_FILE);
        // parameters.groovy is optional, but when present it must be a readable regular file.
        if (Files.exists(optionalParametersScript) && fileIsInvalid(optionalParametersScript)) {
            throw new ArgumentException(
                    SetupMessages.ERR_SETUP_PROFILE_INVALID_PARAMETERS_SCRIPT_FILE.get(
                            PROFILE_PARAMETERS_GROOVY_FILE, profile));
        }
    }

    private static boolean fileIsInvalid(final Path path) {
        // A directory or an unreadable file counts as invalid.
        return !Files.isRegularFile(path) || !Files.isReadable(path);
    }

    private Profile(final String name, final Version version, final Path dirPath) {
        // Names must start with a word character and may then contain word characters, whitespace
        // and dashes. The blank name given to a top-level version folder does not match.
        Reject.ifFalse(PROFILE_NAME_PATTERN.matcher(Reject.checkNotNull(name)).matches(),
                "Profile name must match pattern '" + PROFILE_NAME_PATTERN + "'");
        // The name is stored lower-cased, so equals, hashCode and compareTo ignore the case of the
        // folder name.
        this.name = name.toLowerCase();
        this.version = Reject.checkNotNull(version, "Profile version cannot be null");
        this.dirPath = Reject.checkNotNull(dirPath, "Profile directory path cannot be null");
        // This must come last: the fallback uses toString(), which reads name and version.
        this.userFriendlyName = retrieveUserFriendlyName();
    }

    private String retrieveUserFriendlyName() {
        try {
            // Only the first line of name.txt is used. A missing or empty file falls back to
            // "name:version".
            return Files.readAllLines(dirPath.resolve("name.txt")).get(0);
        } catch (Exception fallBackToProfileId) {
            return toString();
        }
    }

    @Override
    public boolean equals(final Object obj) {
        // Two profiles are equal when both the lower-cased name and the version match. This is
        // consistent with hashCode and compareTo.
        return obj instanceof Profile
                && hasSameName((Profile) obj)
                && version.equals(((Profile) obj).version);
    }

    @Override
    public int hashCode() {
        return name.hashCode() + version.hashCode();
    }

    @Override
    public int compareTo(final Profile other) {
        return hasSameName(other) ? version.compareTo(other.version) : name.compareTo(other.name);
    }

    @Override
    public String toString() {
        return name + ":" + version;
    }

    /** Returns true if the current profile has the same name as {@code profile}. */
    boolean hasSameName(final Profile profile) {
        return name.equals(profile.name);
    }

    /** Returns this profile name. */
    public String getName() {
        return name;
    }

    /** Returns this profile user friendly name. */
    public String getUserFriendlyName() {
        return userFriendlyName;
    }

    /** Returns this profile version. */
    public Version getVersion() {
        return version;
    }

    /** Returns this profile directory path. */
    public Path getPath() {
        return dirPath;
    }

    /** A factory to create profile parameters. */
    @VisibleForTesting
    ParameterFactory getParameterFactory() {
        return parameterFactory;
    }

    /** Returns all the parameters known for this profile. */
    @VisibleForTesting
    Collection<Parameter<?>> getParameters() {
        return parameters;
    }

    /** Returns the profile resource manager. */
    @VisibleForTesting
    ResourcesManager getResourcesManager() {
        return resources;
    }

    /** Defines which values will be needed to resolve a profile and execute it. */
    public void resolveParameterValues(final Path installPath, final ParameterValuesProvider parameterValuesProvider)
            throws ArgumentException, SetupException {
        // Only the installation path is given, so the instance path and production mode use the
        // interface defaults.
        resolveParameterValues(() -> installPath, parameterValuesProvider);
    }

    /** Loads the parameter definitions from this profile, returning all definition loaded. */
    public Collection<Parameter<?>> loadParameterDefinitions() throws SetupException {
        final Map<String, Object> variables = new HashMap<>();
        variables.put("define", parameterFactory);
        addParametersAsVariable(variables);
        try {
            runGroovy(PROFILE_PARAMETERS_GROOVY_FILE, Collections.singletonMap("define", parameterFactory));
            // The live set is returned, including any parameters registered before this call.
            return parameters;
        } catch (Exception e) {
            // Any script failure, including a Groovy compilation error, is wrapped with the full
            // path of the failing script.
            throw new SetupException(SetupMessages.ERR_SETUP_PROFILE_SCRIPT_EXECUTION
                    .get(dirPath.resolve(PROFILE_PARAMETERS_GROOVY_FILE), e), e);
        }
    }

    /**
     * Defines which values will be needed to resolve a profile and execute it.
     *
     * @param setupConfig
     *            provides the setup values injected as profile parameters
     * @param aSetupParameterValueProvider
     *            actual profile parameter values provider
     * @throws ArgumentException
     *             if an error occurs
     * @throws SetupException
     *             if running the profile parameters script fails
     */
    public void resolveParameterValues(final SetupConfiguration setupConfig,
            final ParameterValuesProvider aSetupParameterValueProvider) throws ArgumentException, SetupException {
        // run() and ScriptOperations read setupConfig later, so a non-null value here is what
        // marks the profile as resolved.
        this.setupConfig = Reject.checkNotNull(setupConfig, "Setup configuration cannot be null");
        this.parameterValuesProvider =
                Reject.checkNotNull(aSetupParameterValueProvider, "Profile parameter values provider cannot be null");
        // Definitions are loaded only when none are registered yet and the optional parameters
        // script exists. Resolution is one-shot per
        // instance: a second call would register dsSetupInstallPath again and fail the duplicate
        // check in the Parameter constructor.
        if (parameters.isEmpty() && Files.exists(dirPath.resolve(PROFILE_PARAMETERS_GROOVY_FILE))) {
            loadParameterDefinitions();
        }
        // Snapshot taken before addSetupParameters(), so only script-defined parameters go through
        // resolveValue(). The three setup parameters already hold a value, and resolving them
        // again would make value() throw IllegalStateException.
        final Collection<Parameter<?>> parameterFromGroovyScript = new ArrayList<>(parameters);
        addSetupParameters();
        for (Parameter<?> parameter : parameterFromGroovyScript) {
            parameter.resolveValue();
        }

        final List<String> paramNames = parameters.stream()
                .map(Parameter::getVariableName)
                .collect(Collectors.toList());
        // The names passed here include the three setup parameters as well as the script-defined
        // ones.
        aSetupParameterValueProvider.postResolutionActions(paramNames, name);
    }

    private void addSetupParameters() {
        // Setup values reach scripts and templates as ordinary parameters with substitution
        // properties. They are assigned directly and bypass the values provider.
        parameterFactory.pathParameter("dsSetupInstallPath")
                .property("DS_SETUP_INSTALL_PATH")
                .value(setupConfig.installPath());
        parameterFactory.pathParameter("dsSetupInstancePath")
                .property("DS_SETUP_INSTANCE_PATH")
                .value(setupConfig.instancePath());
        parameterFactory.booleanParameter("dsSetupProductionModeEnabled")
                .property("DS_SETUP_PRODUCTION_MODE_ENABLED")
                .value(setupConfig.isProductionModeEnabled());
    }

    /** Executes this profile main script using the given configuration file and console. */
    void run(final Path configFilePath, final SetupConsole console) throws SetupException {
        // setupConfig is set only by resolveParameterValues, so this enforces resolve-before-run.
        Reject.checkNotNull(setupConfig, "Profile " + this + " parameters must have been resolved before run");
        final Map<String, Object> variables = new HashMap<>();
        variables.put("console", console);
        variables.put("ds", new ScriptOperations(configFilePath));
        variables.put("resource", resources);
        // Each parameter is bound as a script variable under its variable name. An unresolved
        // parameter is bound as null.
        addParametersAsVariable(variables);
        try {
            runGroovy(PROFILE_GROOVY_FILE, variables);
        } catch (Exception e) {
            throw new SetupException(
                    SetupMessages.ERR_SETUP_PROFILE_SCRIPT_EXECUTION.get(dirPath.resolve(PROFILE_GROOVY_FILE), e), e);
        }
    }

    private void addParametersAsVariable(final Map<String, Object> variables) {
        for (Parameter<?> parameter : parameters) {
            variables.put(parameter.getVariableName(), parameter.getValue());
        }
    }

    private void runGroovy(final Path script, final Map<String, Object> vars) throws Exception {
        // The engine's root is the profile directory, so scripts are found by file name and can
        // load sibling scripts.
        final GroovyScriptEngine engine = new GroovyScriptEngine(dirPath.toAbsolutePath().toString());
        final ImportCustomizer importCustomizer = new ImportCustomizer();
        // Scripts can use Dn, LocalizableMessage, Parameter, Paths, SetupException, raw(), of()
        // and the static Files methods without import statements.
        addImports(importCustomizer, Dn.class, LocalizableMessage.class, Parameter.class, Paths.class, SetupException.class)
            .addStaticImport(LocalizableMessage.class.getCanonicalName(), "raw")
            .addStaticImport(ParameterType.class.getCanonicalName(), "of")
            .addStaticStars(Files.class.getCanonicalName());
        engine.getConfig().addCompilationCustomizers(importCustomizer);
        engine.run(script.getFileName().toString(), new Binding(vars));
    }

    private ImportCustomizer addImports(final ImportCustomizer importCustomizer, final Class<?>... classes) {
        for (final Class<?> clazz : classes) {
            importCustomizer.addImports(clazz.getCanonicalName());
        }
        return importCustomizer;
    }

    /** Groovy script operations from which backend(s) can be set up and LDIF files can be imported. */
    private final class ScriptOperations {

        /** Configuration file being used, being written and read by successive ADD and IMPORT operations. */
        private final Path configFilePath;
        /** Name of the current backend, being added or imported. */
        private String currentBackendName;

        private ScriptOperations(final Path configFilePath) {
            this.configFilePath = configFilePath;
        }

        @VisibleForProfileScripts
        public void addBackend(final String backendName, final String entryDn) throws SetupException {
            addBackend(backendName, Dn.valueOf(entryDn));
        }

        @VisibleForProfileScripts
        public void addBackend(final String backendName, final Dn entryDn) throws SetupException {
            // Each operation opens its own LDIF management context on the configuration file and
            // closes it at the end of the call. This way changes made by one operation are on disk
            // before the next one reads the file.
            try (final ManagementContext context = LdapManagementContext.newLdifManagementContext(configFilePath)) {
                try {
                    SetupUtils.createBackend(context.getRootConfiguration(), backendName,
                            Collections.singletonList(entryDn), setupConfig.isProductionModeEnabled());
                } catch (Exception cause) {
                    // Any failure during creation, checked or not, is reported as a
                    // SetupException.
                    throw new SetupException(SetupMessages.ERR_CONFIGDS_SET_BACKEND_TYPE.get(cause.getMessage()), cause);
                }
                // The working backend changes only after the backend was created successfully.
                currentBackendName = backendName;
            } catch (IOException e) {
                throw new SetupException(
                        SetupMessages.ERR_SETUP_MANAGEMENT_CONTEXT_FROM_CONFIG.get(
                                configFilePath, e.getLocalizedMessage()), e);
            }
        }

        @VisibleForProfileScripts
        public void addBackendWithDefaultUserIndexes(final String backendName, final String entryDnStr)
                throws SetupException {
            // A malformed DN string is reported as a SetupException naming the backend, not as the
            // raw parse exception.
            final Dn entryDn;
            try {
                entryDn = Dn.valueOf(entryDnStr);
            } catch (LocalizedIllegalArgumentException e) {
                throw new SetupException(
                        SetupMessages.ERR_SETUP_PROFILE_ADD_BACKEND.get(backendName, e.getLocalizedMessage()), e);
            }
            addBackendWithDefaultUserIndexes(backendName, entryDn);
        }

        @VisibleForProfileScripts
        public void addBackendWithDefaultUserIndexes(final String backendName, final Dn entryDn) throws SetupException {
            try (final ManagementContext context = LdapManagementContext.newLdifManagementContext(configFilePath)) {
                try {
                    SetupUtils.createBackendWithDefaultIndexes(context.getRootConfiguration(), backendName,
                            Collections.singletonList(entryDn), setupConfig.isProductionModeEnabled());
                } catch (Exception cause) {
                    throw new SetupException(SetupMessages.ERR_CONFIGDS_SET_BACKEND_TYPE.get(cause.getMessage()), cause);
                }
                currentBackendName = backendName;
            } catch (IOException e) {
                final LocalizableMessage errorMsg = SetupMessages.ERR_SETUP_PROFILE_ADD_BACKEND.get(backendName,
                        SetupMessages.ERR_SETUP_MANAGEMENT_CONTEXT_FROM_CONFIG.get(
                                configFilePath, e.getLocalizedMessage()));
                throw new SetupException(errorMsg, e);
            }
        }

        @VisibleForProfileScripts
        public void setWorkingBackend(final String backendName) {
            // This selects an already existing backend for later importLdif and addIndex calls
            // without creating one.
            currentBackendName = Reject.checkNotBlank(backendName, "backend name must be a non null nor blank string");
        }

        @VisibleForProfileScripts
        public void importLdif(final String... filePaths) throws SetupException {
            // This throws IllegalStateException, not SetupException, when no backend was added or
            // selected.
            ensureBackendHasBeenCreated();
            final Path rejectedEntriesFile = createTempLdifFile("rejected");
            final Path skippedEntriesFile = createTempLdifFile("skipped");
            final Collection<Path> substitutedTmpFiles = new ArrayList<>();
            try {
                final ArgumentsBuilder args = ArgumentsBuilder.arguments()
                        .add("--configFile", configFilePath)
                        .add("--backendId", currentBackendName)
                        .add("--no-prompt")
                        .add("--rejectFile", rejectedEntriesFile)
                        .add("--skipFile", skippedEntriesFile);
                // The script's paths are kept as given so that error messages name the files the
                // script passed in, not the temporary copies.
                final Collection<String> originalPaths = Arrays.stream(filePaths).collect(Collectors.toList());
                // Every LDIF file is first passed through template substitution into a temporary copy,
                // and the import reads only those copies.
                substitutedTmpFiles.addAll(applyTemplates(originalPaths));
                for (Path substitutedTmpFile : substitutedTmpFiles) {
                    args.add("--ldifFile", substitutedTmpFile);
                }
                // Tool output is captured so it can be included in the error message instead of being
                // printed to the console.
                final ByteStringBuilder byteStringBuilder = new ByteStringBuilder();
                try (final PrintStream printStream = new PrintStream(byteStringBuilder.asOutputStream())) {
                    ImportLdif.importLdifEmbeddedOffline(args, printStream, printStream);
                } catch (final ClientException e) {
                    throw new SetupException(SetupMessages.ERR_SETUP_PROFILE_IMPORT_LDIF.get(
                            args, e.getLocalizedMessage(), byteStringBuilder), e);
                }

                // Any rejected entry fails the import, even though the import tool itself returned
                // normally.
                final String rejectedEntries = joinAllLines(rejectedEntriesFile);
                if (!rejectedEntries.isEmpty()) {
                    throw new SetupException(SetupMessages.ERR_SETUP_PROFILE_IMPORT_REJECTED_ENTRIES.get(
                            String.join(", ", originalPaths), Profile.this, rejectedEntries));
                }
                final String skippedEntries = joinAllLines(skippedEntriesFile);
                // Skipped entries also fail the import, reported with the warning message.
                if (!skippedEntries.isEmpty()) {
                    throw new SetupException(SetupMessages.WARN_SETUP_PROFILE_IMPORT_SKIPPED_ENTRIES.get(
                            String.join(", ", originalPaths), Profile.this, skippedEntries));
                }
            } finally {
                for (final Path substitutedTmpFile : substitutedTmpFiles) {
                    deleteSilently(substitutedTmpFile);
                }
                deleteSilently(rejectedEntriesFile);
                deleteSilently(skippedEntriesFile);
            }
        }

        private Path createTempLdifFile(final String name) throws SetupException {
            try {
                // The file goes to the default temporary directory.
                return Files.createTempFile(name, ".ldif");
            } catch (IOException e) {
                throw newSetupIOException(e);
            }
        }

        private Collection<Path> applyTemplates(final Collection<String> originalPaths) throws SetupException {
            final Collection<Path> substitutedTmpFiles = new ArrayList<>();
            for (String originalPath : originalPaths) {
                // The temporary copy's name starts with the template's file name, which makes it
                // easier to tell copies apart.
                final Path substitutedTmpFile = createTempLdifFile(Paths.get(originalPath).getFileName().toString());
                resources.applyTemplate(originalPath, substitutedTmpFile.toString());
                substitutedTmpFiles.add(substitutedTmpFile);
            }
            return substitutedTmpFiles;
        }

        private void deleteSilently(final Path path) {
            try {
                Files.delete(path);
            } catch (IOException ignored) {
                // Never mind
            }
        }

        private String joinAllLines(final Path path) throws SetupException {
            try {
                return String.join(System.lineSeparator(), Files.readAllLines(path));
            } catch (IOException e) {
                throw newSetupIOException(e);
            }
        }

        private SetupException newSetupIOException(final IOException cause) {
            return new SetupException(SetupMessages.ERR_SETUP_PROFILE_IMPORT_IO
                    .get(Profile.this, cause.getLocalizedMessage()), cause);
        }

        @VisibleForProfileScripts
        public void addSchemaFiles() throws SetupException {
            // The profile's schema folder is copied into the instance's db/schema folder. Existing
            // files there are kept.
            SetupUtils.copyNoOverwrite(
                    Profile.this.dirPath.resolve("schema").toFile(),
                    Profile.this.setupConfig.instancePath().resolve("db").resolve("schema").toFile());
        }

        @VisibleForProfileScripts
        public void config(final String... cliArgs) throws SetupException {
            final ArgumentsBuilder arguments = ArgumentsBuilder.arguments(cliArgs);
            // The configuration file and non-interactive flag are appended after the caller's
            // arguments, so scripts only pass the subcommand and its options.
            arguments.add("--configFile", configFilePath).add("--no-prompt");
            final ByteStringBuilder byteStringBuilder = new ByteStringBuilder();
            try (final PrintStream printStream = new PrintStream(byteStringBuilder.asOutputStream())){
                DsConfig.dsConfigEmbeddedOffline(arguments, printStream, printStream);
            } catch (final ClientException e) {
                throw new SetupException(SetupMessages.ERR_SETUP_PROFILE_DSCONFIG.get(
                        arguments, e.getLocalizedMessage(), byteStringBuilder), e);
            }
        }

        @VisibleForProfileScripts
        public void addIndex(final String indexName, final String... types) throws SetupException {
            ensureBackendHasBeenCreated();
            // Each type becomes its own --set: addIndex("cn", "equality", "substring") adds "--set
            // index-type:equality --set index-type:substring" to create-backend-index.
            ArgumentsBuilder args = ArgumentsBuilder.arguments("create-backend-index", "--backend-name",
                    currentBackendName, "--index-name", indexName);
            for (String type : types) {
                args.add("--set", "index-type:" + type);
            }
            config(args.toArray());
        }

        private void ensureBackendHasBeenCreated() {
            if (currentBackendName == null) {
                throw new IllegalStateException("A backend must have been created before import data or creating indexes!");
            }
        }

    }

    /** Annotation to mark classes/methods that will be directly called from groovy profile files. */
    @interface VisibleForProfileScripts {
    }

    /** Helper class to find, retrieve and manage profile resources (templates, ldif files, etc.). */
    @VisibleForTesting
    final class ResourcesManager {

        @VisibleForTesting
        ResourcesManager() {
        }

        /**
         * Resolves the profile file with the given {@code path} against the profile directory, unless it is absolute.
         *
         * @param path
         *            path of the profile's file to resolve
         * @return the resolved {@code String} path of the profile's file
         */
        @VisibleForProfileScripts
        public String file(final String path) {
            return resolveResourceFilePath(path).toString();
        }

        /**
         * Applies a substitution to all lines of the given {@code template} file to {@code target} file.
         *
         * @param template
         *            file to apply substitutions to
         * @param target
         *            target file on which the resulting substituted values are to be written
         * @throws SetupException
         *             if an error occurs during the substitution process
         */
        @VisibleForProfileScripts
        public void applyTemplate(final String template, final String target) throws SetupException {
            final Path filePath = resolveResourceFilePath(template);
            // Missing files, directories and unreadable files are reported before any target is
            // written.
            if (fileIsInvalid(filePath)) {
                throw new SetupException(SetupMessages.ERR_SETUP_PROFILE_RESOURCE_FILE.get(filePath));
            }
            try {
                // The target follows the same rule, so an absolute temporary path is written where
                // it is, while a relative one lands in the profile directory.
                Files.write(resolveResourceFilePath(target), getSubstitutedLinesFromTemplate(filePath));
            } catch (IOException | SubstitutionException e) {
                throw new SetupException(SetupMessages.ERR_SETUP_PROFILE_RESOURCE_SUBSTITUTION
                        .get(Profile.this, filePath, e.getLocalizedMessage()), e);
            }
        }

        private Collection<String> getSubstitutedLinesFromTemplate(final Path templatePath) throws IOException,
                SubstitutionException {
            // The substitution service is built once per profile and reused. Property lookups are
            // done at substitution time, so templates see the parameter values current when they
            // are applied.
            if (substitutionService == null) {
                // Lookup order is profile parameter properties, then file content, then
                // environment variables, then system properties. The first resolver that yields a
                // value wins.
                substitutionService = new SubstitutionService(ChainedPropertyResolver.of(
                        this::resolveProperty, new FileContentResolver(getPath()), ENV_VARIABLE_RESOLVER,
                        SYSTEM_PROPERTY_RESOLVER));
            }
            return Files.readAllLines(templatePath).stream()
                    .map(LambdaExceptionUtils.rethrowFunction(line -> substitutionService.substitute(line)))
                    .collect(Collectors.toList());
        }

        /**
         * Returns the value of the first parameter whose property name matches the given {@code key}.
         *
         * @param key
         *            key to resolved
         * @return the optional resolved value for the given key.
         */
        private Optional<String> resolveProperty(final String key) {
            // Parameters without a property name never match. A matching parameter that has no
            // value gives an empty result, so lookup moves on to the next resolver.
            return parameters.stream()
                    .filter(p -> key.equals(p.getPropertyName()))
                    .findFirst()
                    .map(Parameter::getValue)
                    .map(Object::toString);
        }

        private Path resolveResourceFilePath(final String filePathStr) {
            // Paths are normalized, then relative ones are resolved against the profile directory:
            // "ldif/base.ldif" becomes <profile dir>/ldif/base.ldif. Absolute paths are used as
            // is.
            final Path filePath = Paths.get(filePathStr).normalize();
            return filePath.isAbsolute() ? filePath : dirPath.resolve(filePath);
        }

    }

}
