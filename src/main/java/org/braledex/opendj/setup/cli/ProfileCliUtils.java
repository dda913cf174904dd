/*
 * Parses and checks the setup tool's profile options, turns them into Profile instances with
 * resolved parameter values, and renders profile help as console tables or as asciidoc. A profile
 * id "name" or "name:version" is matched by regex and then mapped to an available profile with the
 * same name and a version not newer than the one requested. If no version is given, the binary
 * version is requested. Parameter arguments "[profile/]name:value" are parsed and checked against
 * the chosen profiles. They are then fed, profile by profile, into a ParameterValuesFromArguments
 * collector that fails if any value it received goes unresolved.
 */
package org.braledex.opendj.setup.cli;

import static com.braledex.opendj.cli.CliMessages.ERR_ARGPARSER_NO_VALUE_FOR_ARGUMENT_WITH_LONG_ID;
import static com.braledex.opendj.util.StaticUtils.getExceptionMessage;
import static org.braledex.i18n.LocalizableMessage.EMPTY;
import static org.braledex.i18n.LocalizableMessage.raw;
import static org.braledex.opendj.setup.model.Profile.rejectIfContainsDuplicatedProfiles;
import static org.braledex.util.LambdaExceptionUtils.rethrowFunction;
import static org.evdevex.messages.ServerMessages.*;

import com.braledex.opendj.cli.ArgumentException;
import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.ReturnCode;
import com.braledex.opendj.cli.StringArgument;
import com.braledex.opendj.cli.TableBuilder;
import com.braledex.opendj.cli.TextTablePrinter;
import com.braledex.opendj.cli.Tool;
import com.braledex.opendj.cli.WrongUsageException;
import com.braledex.opendj.util.Version;
import com.braledex.opendj.util.Version.VersionFormat;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.setup.model.Profile;
import org.braledex.opendj.setup.model.Profile.DomainParameter;
import org.braledex.opendj.setup.model.Profile.EnumConstant;
import org.braledex.opendj.setup.model.Profile.EnumParameter;
import org.braledex.opendj.setup.model.Profile.ExecutionContext;
import org.braledex.opendj.setup.model.Profile.Parameter;
import org.braledex.opendj.setup.model.Profile.ParameterValues;
import org.braledex.opendj.setup.model.Profile.PasswordParameter;
import org.braledex.opendj.setup.model.Profile.SetupConfiguration;
import org.braledex.opendj.setup.model.SetupException;
import org.braledex.util.annotations.VisibleForTesting;

/**
 * Static helpers only; every entry point reads the set of available profiles from Profile rather
 * than holding state of its own.
 */
final class ProfileCliUtils {
  /** Major, minor and optional bug fix version. */
  static final Pattern PROFILE_VERSION_PATTERN = Pattern.compile("\\d+\\.\\d+(\\.\\d+)?");
  /**
   * In this pattern, the following are captured:
   * <ul>
   * <li>group 1: profile name
   * <li>group 4: version: '7.5' or '7.5.2', when given after a colon
   * </ul>
   */
  private static final Pattern PROFILE_NAME_AND_OPTIONAL_VERSION_PATTERN = Pattern.compile(Profile.PROFILE_NAME_PATTERN+ "(:("+PROFILE_VERSION_PATTERN+"))?");
  // Profile name of the parameters given without any profile prefix.
  private static final String UNSPECIFIED_PROFILE = "";
  /**
   * Caps the width of the second table column, where parameter values and descriptions go, in the
   * --help-profile output.
   */
  private static final int PARAMETER_VALUES_COLUMN_MAX_WIDTH = 66;

  /**
   * A parsed profile id. When no version was typed, requestedVersion holds the binary version and
   * useDefaultBinaryVersion records that, so help output can skip the version mismatch warning.
   */
  private static final class ProfileArgument {
    private final String name;
    private final Version requestedVersion;
    private final boolean useDefaultBinaryVersion;

    private ProfileArgument(String name, Version requestedVersion) {
      this.name = name;
      // The flag must be taken from the raw argument before the null is replaced by the binary
      // version, or it would always be false.
      this.useDefaultBinaryVersion = requestedVersion == null;
      this.requestedVersion = useDefaultBinaryVersion ? Version.binaryVersion() : requestedVersion;
    }
  }

  @VisibleForTesting
  static final class ParameterArgument {
    private final String rawValue;
    private final String name;
    private final String profileName;
    private final String value;

    @VisibleForTesting
    ParameterArgument(final String rawValue, final String profileName, final String name, final String value) {
      this.rawValue = rawValue;
      // A null profile is normalised to the empty marker, so hasUnspecifiedProfile and the
      // profileName.equals calls never see null.
      this.profileName = profileName != null ? profileName : UNSPECIFIED_PROFILE;
      this.name = name;
      this.value = value;
    }

    @Override
    public String toString() {
      return String.join(", ", "name=" + name,
          "profile=" + (profileName.equals(UNSPECIFIED_PROFILE) ? "undefined" : profileName),
          "value=" + value);
    }

    private boolean hasUnspecifiedProfile() {
      return profileName.equals(UNSPECIFIED_PROFILE);
    }
  }

  /**
   * Collects the values meant for one profile. Once the profile has resolved its parameters, it
   * reports any registered name that the profile did not consume.
   */
  private static final class ParameterValuesFromArguments extends Profile.ParameterValues {

    @Override
    public void postResolutionActions(Collection<String> resolvedParameterNames,
        String profileName) throws ArgumentException {
      // ensure all parameters were actually used
      String unusedParameters = registeredParameterNames().stream()
          .filter(param -> !resolvedParameterNames.contains(param)).collect(Collectors.joining(", "));
      // Example: "--set p/colour:red" given for a profile that never resolves "colour" leaves
      // "colour" in the joined list, and setup fails naming colour and the profile.
      if (!unusedParameters.isEmpty()) {
        throw new ArgumentException(
            ERROR_SETUP_PROFILE_PARAMETER_UNUSED.get(unusedParameters, profileName));
      }
    }
  }

  /**
   * Gives a one-line, comma-separated list of quoted profiles, or the no-profiles message. It is
   * embedded in the profile-not-found errors below.
   */
  static LocalizableMessage availableProfilesMsg() {
    SortedSet<Profile> availableProfiles = Profile.availableProfiles();
    return availableProfiles.isEmpty()
        ? INFO_SETUP_DESCRIPTION_NO_PROFILES_AVAILABLE.get()
        : INFO_SETUP_DESCRIPTION_AVAILABLE_PROFILES.get(
            availableProfiles.stream().map(p -> "'" + p + "'").collect(Collectors.joining(", ")));
  }

  /**
   * Builds the --help-all-profiles style text: a header, one line per user-friendly name grouping
   * all versions of that profile, then a footer pointing at --help-profile.
   */
  static LocalizableMessage availableProfilesDetailedMsg() {
    SortedMap<String, SortedSet<Profile>> allProfiles = Profile.availableProfilesGroupedByFriendlyName();
    final StringBuilder helpMsg = new StringBuilder();
    final String newLine = System.lineSeparator();
    // With no profiles, only the no-profiles line is returned, without header or footer.
    if (allProfiles.isEmpty()) {
      return raw(helpMsg.append(INFO_SETUP_DESCRIPTION_NO_PROFILES_AVAILABLE.get()).append(newLine));
    }

    helpMsg.append(INFO_HELP_SETUP_ALL_PROFILES_HEADER.get()).append(newLine).append(newLine);
    for (Entry<String, SortedSet<Profile>> e : allProfiles.entrySet()) {
      helpMsg.append(computeMessageForProfileNameAndVersions(e.getKey(), e.getValue())).append(newLine);
    }
    helpMsg.append(newLine)
           .append(INFO_HELP_SETUP_ALL_PROFILES_FOOTER.get("--help-profile", INFO_SETUP_PROFILE_PLACEHOLDER.get()))
           .append(newLine);
    return raw(helpMsg);
  }

  /**
   * Example: friendly name "My Profile" with versions 1.0.0 and 1.1.0 of profile "p" gives "* My
   * Profile (p:[1.0.0|1.1.0])". A single version is printed with the default Version format and no
   * brackets.
   */
  private static CharSequence computeMessageForProfileNameAndVersions(String name, SortedSet<Profile> profiles) {
    // An empty set is rejected up front because profiles.first() below needs at least one element.
    if (profiles.isEmpty()) {
      throw new IllegalArgumentException("Profile '" + name + "' has no available versions!");
    }

    final Profile firstProfile = profiles.first();
    String msg = "* " + name + " (" + firstProfile.getName() + ":";
    if (profiles.size() == 1) {
      msg += firstProfile.getVersion();
    } else {
      msg += profiles.stream()
          .map(p -> p.getVersion().toString(VersionFormat.THREE_DIGITS))
          .collect(Collectors.joining("|", "[", "]"));
    }
    return msg + ")";
  }

  /**
   * Resolves the --help-profile id and loads that profile's parameter definitions. It prints one
   * two-column table per parameter, with dashed separators between them. What the default rows
   * show depends on the execution context.
   */
  static void printProfileParametersHelp(final StringArgument helpProfileArg, final Tool tool,
      final ExecutionContext context) throws ClientException {
    final String profileId = helpProfileArg.getValue();
    // An absent or whitespace-only value is a usage error, raised before any parsing.
    if (profileId == null || profileId.isBlank()) {
      throw new WrongUsageException(ERR_ARGPARSER_NO_VALUE_FOR_ARGUMENT_WITH_LONG_ID.get("help-profile"));
    }

    try {
      final ProfileArgument profileArg = parseProfileArg(profileId);
      final Profile profile = createProfileFromArgument(profileArg);
      final Collection<Parameter<?, ?>> parameters = profile.loadParameterDefinitions();

      final String userFriendlyName = profile.getUserFriendlyName();
      final Version version = profile.getVersion();
      final Version requestedVersion = profileArg.requestedVersion;
      // The warning appears only when the user named a version explicitly and the match had a
      // different, older, version. The implicit binary version never warns.
      if (!profileArg.useDefaultBinaryVersion && !requestedVersion.equals(version)) {
        tool.println(WARN_PROFILE_PARAMETER_HELP_PROFILE_VERSION_NOT_FOUND.get(requestedVersion, version));
      }

      if (parameters.isEmpty()) {
        tool.printlnSurroundedByBlankLines(
            INFO_PROFILE_PARAMETER_NO_PARAMETERS.get(userFriendlyName, version));
        return;
      }

      tool.println(INFO_PROFILE_PARAMETER_HELP_HEADER.get(userFriendlyName, version));
      tool.println(LocalizableMessage.raw("-----------------------"));
      // Headings are turned off, so each table is just label/value rows.
      TextTablePrinter printer = new TextTablePrinter(tool.getOutputStream()).displayHeadings(false)
          .columnWidth(1, PARAMETER_VALUES_COLUMN_MAX_WIDTH);
      for (final Iterator<Parameter<?, ?>> it = parameters.iterator(); it.hasNext();) {
        buildParameterHelpContent(profile, it.next(), context).print(printer);
        // A separator goes between parameters and a blank line after the last one, so there is no
        // trailing separator.
        if (it.hasNext()) {
          tool.println(LocalizableMessage.raw("-----------------------"));
        } else {
          tool.println();
        }
      }
    } catch (final ArgumentException profileNotFound) {
      throw new WrongUsageException(getExceptionMessage(profileNotFound));
    } catch (final SetupException groovyRunFailure) {
      throw new ClientException(ReturnCode.ERROR_UNEXPECTED, groovyRunFailure);
    }
  }

  /**
   * Returns asciidoc listing every profile available in the current server, with its parameters.
   * Returns an empty message when no profile is available.
   */
  static LocalizableMessage printAntoraAsciidocForAvailableProfiles() throws ClientException {
    SortedMap<String, SortedSet<Profile>> allProfiles = Profile.availableProfilesGroupedByFriendlyName();
    if (allProfiles.isEmpty()) {
      return EMPTY;
    }
    final StringBuilder asciidoc = new StringBuilder();
    asciidoc.append("[[").append("default-setup-profiles").append("]]").append(System.lineSeparator())
            .append("= Default Setup Profiles").append(System.lineSeparator())
            .append("This page lists default profiles with their parameters.")
            .append(System.lineSeparator()).append(System.lineSeparator());
    // Every version in every group gets its own section, not just one per friendly name.
    for (SortedSet<Profile> profiles : allProfiles.values()) {
      for (Profile profile : profiles) {
        appendAntoraAsciidocForProfile(profile, asciidoc);
      }
    }
    return raw(asciidoc);
  }

  /**
   * Writes one section per profile version: an anchor "name-version", a title-cased heading, then
   * one asciidoc description-list entry per parameter with its optional description, default and
   * syntax or allowed values. A trailing " +" before a line break makes asciidoc keep the
   * following text in the same list item.
   */
  private static void appendAntoraAsciidocForProfile(final Profile profile, final StringBuilder asciidoc)
      throws ClientException {
    try {
      final String name = profile.getName();
      final Version version = profile.getVersion();
      asciidoc.append("[[").append(name).append("-").append(version).append("]]").append(System.lineSeparator())
              .append("== ").append(toTitleCase(profile.getUserFriendlyName())).append(" ").append(version)
              .append(System.lineSeparator());
      final Collection<Parameter<?, ?>> parameters = profile.loadParameterDefinitions();
      if (parameters.isEmpty()) {
        asciidoc.append("This profile has no parameters.").append(System.lineSeparator());
      } else {
        asciidoc.append("The `").append(name).append(":").append(version)
                .append("` profile has the following parameters:").append(System.lineSeparator());
        asciidoc.append(System.lineSeparator());
        for (final Parameter<?, ?> parameter : parameters) {
          final String variableName = parameter.getVariableName();
          asciidoc.append("`").append(variableName).append("`:: ");
          LocalizableMessage description = parameter.getHelpMsg();
          if (description != null) {
            asciidoc.append(description);
          }

          // getDefaultValue yields "" for a missing default and for passwords, so those parameters
          // get no Default line.
          final String defaultValue = getDefaultValue(parameter).toString();
          if (!defaultValue.isEmpty()) {
            asciidoc.append(" +").append(System.lineSeparator())
            .append("Default: ").append("`--").append("set").append(" ")
            .append(name).append("/")
            .append(variableName).append(":").append(defaultValue).append("`");
          }

          if (parameter instanceof EnumParameter) {
            appendAntoraAsciidocForEnumParameter((EnumParameter<?>) parameter, asciidoc);
          } else {
            asciidoc.append(" +").append(System.lineSeparator()).append("Syntax: ").append(parameter.getSyntax());
          }

          asciidoc.append(System.lineSeparator());
        }
        asciidoc.append(System.lineSeparator());
      }
    } catch (SetupException e) {
      throw new ClientException(ReturnCode.ERROR_UNEXPECTED, e);
    }
  }

  /**
   * Upper-cases the first character of each space-separated word, e.g. "my sample profile" becomes
   * "My Sample Profile". The trailing space added after the last word is removed by trim.
   */
  private static String toTitleCase(String title) {
    if (title.isEmpty()) {
      return title;
    }

    StringBuffer result = new StringBuffer(title.length());
    Stream.of(title.split(" ")).forEach(stringPart -> {
      char[] charArray = stringPart.toCharArray();
      charArray[0] = Character.toUpperCase(charArray[0]);
      result.append(charArray).append(" ");
    });

    return result.toString().trim();
  }

  /**
   * Lists the allowed values as bullets, adding the description only when it differs from the
   * value itself.
   */
  private static void appendAntoraAsciidocForEnumParameter(final EnumParameter<?> parameter, final StringBuilder asciidoc) {
    asciidoc.append(" +").append(System.lineSeparator())
            .append("This parameter takes one of the following values:").append(System.lineSeparator());
    for (EnumConstant<?> constant : parameter.getEnumConstants()) {
      final String value = constant.getValue().toString();
      final String description = constant.getDescription();
      if (value.equals(description)) {
        asciidoc.append("* `").append(value).append("`").append(System.lineSeparator());
      } else {
        asciidoc.append("* `").append(value).append("`: ").append(description).append(System.lineSeparator());
      }
    }
    asciidoc.append(System.lineSeparator());
  }

  /**
   * A --set without any --profile is rejected. A profile without parameters is allowed.
   */
  static void validateProfileArguments(StringArgument profilesArg, StringArgument profileParametersArg)
      throws ArgumentException {
    if (!profilesArg.isPresent() && profileParametersArg.isPresent()) {
      throw new ArgumentException(ERR_SETUP_DS_MISSING_PROFILE_NAME.get("--profile"));
    }
  }

  /**
   * Parses profile identifier, e.g. "ds:7.5.1" or "ds:7.5". If version is not specified, then it is assumed to be the
   * current binary version (e.g. "7.5.2" or "8.0.0").
   */
  @VisibleForTesting
  static ProfileArgument parseProfileArg(final String value) throws ArgumentException {
    // Example: "p:1.2" gives name "p" and version "1.2", while "p" alone gives no version group.
    // Anything not matching the whole pattern fails with the list of available profiles.
    final Matcher matcher = PROFILE_NAME_AND_OPTIONAL_VERSION_PATTERN.matcher(value);
    if (!matcher.matches()) {
      throw new ArgumentException(ERR_SETUP_DS_PROFILE_NOT_FOUND.get(value, availableProfilesMsg()));
    }

    // Group 4 holds the version only because of how many groups precede it; adding or removing a
    // group in either pattern shifts this index.
    String version = matcher.group(4);
    return new ProfileArgument(matcher.group(1),  version != null ? Version.version(version) : null);
  }

  @VisibleForTesting
  static Profile createProfileFromArgument(final ProfileArgument profileArg) throws ArgumentException {
    return Profile.availableProfiles().stream()
        .filter(profile -> profileArgMatchAvailableProfile(profileArg, profile))
        .findFirst()
        .orElseThrow(() -> new ArgumentException(
            ERR_SETUP_DS_PROFILE_NOT_FOUND.get(profileArg.name + ":" +
                profileArg.requestedVersion.toString(VersionFormat.THREE_DIGITS),
                availableProfilesMsg())));
  }

  private static TableBuilder buildParameterHelpContent(final Profile profile, final Parameter<?, ?> parameter,
      final ExecutionContext context) {
    // Rows are, in order: variable name, optional description, then the syntax or enum values,
    // then a default row depending on context.
    final TableBuilder builder = new TableBuilder().appendRow(
        INFO_PROFILE_PARAMETER_HELP_PARAMETER_VARIABLE_NAME.get(),
        parameter.getVariableName());

    final LocalizableMessage description = parameter.getHelpMsg();
    if (description != null) {
      builder
          .appendRow(INFO_PROFILE_PARAMETER_HELP_DESCRIPTION.get(), description);
    }

    if (parameter instanceof EnumParameter) {
      buildParameterEnumHelpContent(builder, (EnumParameter<?>) parameter);
    } else {
      builder
          .appendRow(INFO_SETUP_PROFILE_PARAMETER_SYNTAX.get(), raw(parameter.getSyntax()));
    }

    switch (context) {
    // During setup, a default that setup can derive is shown as a note instead of a value. The
    // break stops the fall-through into POST_SETUP.
    case DURING_SETUP:
      if (parameter.defaultValueCanBeDerivedAtSetup()) {
        builder
            .appendRow(INFO_PROFILE_PARAMETER_HELP_DEFAULT.get(),
                INFO_PROFILE_PARAMETER_HELP_DEFAULT_DERIVED_FROM_SETUP.get());
        break;
      }
      // Otherwise falls through to show the default value
    case POST_SETUP:
      buildParameterDefaultValueContent(builder, parameter, profile);
      break;
    // Other contexts get no default row at all.
    default:
      // Just keep everything in the builder
    }
    return builder;
  }

  /**
   * Adds a syntax row, then one row per constant. A constant whose description equals its value
   * gets a single-cell row.
   */
  private static void buildParameterEnumHelpContent(final TableBuilder builder,
      final EnumParameter<?> parameter) {
    /*
     * The layout to use is: SYNTAX [VALUES or DESCRIPTIONS]* DEFAULT
     */
    builder.appendRow(INFO_SETUP_PROFILE_PARAMETER_SYNTAX.get(),
        INFO_SETUP_PROFILE_ENUM_PARAMETER_SYNTAX.get());
    for (final EnumConstant<?> constant : parameter.getEnumConstants()) {
      final String value = constant.getValue().toString();
      final String description = constant.getDescription();
      if (value.equals(description)) {
        builder.appendRow(value);
      } else {
        builder.appendRow(value, description);
      }
    }
  }

  private static void buildParameterDefaultValueContent(TableBuilder builder, Parameter<?, ?> parameter,
      Profile profile) {
    // Example: profile "p", variable "port", default 1389 gives the row "--set p/port:1389". An
    // empty default adds no row.
    final String defaultValue = getDefaultValue(parameter).toString();
    if (!defaultValue.isEmpty()) {
      builder
          .appendRow(INFO_PROFILE_PARAMETER_HELP_DEFAULT.get(),
              // TODO Create a constant for the command line arg --set
              "--set " + profile.getName() + "/" + parameter.getVariableName() + ":" + defaultValue);
    }
  }

  /**
   * Returns "" for a null default and for any password parameter, so password defaults are never
   * displayed. Domain parameters are converted with SetupCli.dnToDomainString. Callers only use
   * toString on the result.
   */
  private static Object getDefaultValue(final Parameter<?, ?> parameter) {
    final Object defaultValue = parameter.getDefaultValue();
    if (defaultValue == null || parameter instanceof PasswordParameter) {
      return "";
    }
    if (parameter instanceof DomainParameter) {
      return SetupCli.dnToDomainString(defaultValue);
    }
    return defaultValue;
  }

  private static boolean profileArgMatchAvailableProfile(final ProfileArgument profileArg,
      final Profile profile) {
    // The profile's version must be less than or equal to the requested one. Example: requesting
    // 1.2.0 can match 1.1.0 or 1.2.0, but never 1.3.0.
    return profileArg.name.equals(profile.getName())
        && profileArg.requestedVersion.isNewerThanOrEqualTo(profile.getVersion());
  }

  static Collection<Profile> parseProfileFromArguments(final StringArgument profilesArg,
      final StringArgument profileParametersArg, final ExecutionContext context,
      final SetupConfiguration setupConfiguration) throws ArgumentException {
    // Steps run in a fixed order: parse the profiles, parse the --set values, check that every
    // qualified --set names a given profile, reject duplicate profiles, and only then resolve
    // values, so resolution sees a consistent set.
    final Collection<Profile> profiles = valueOfProfiles(profilesArg.getValues());
    final Collection<ParameterArgument> parameterArgs =
        profileParametersArg.getValuesAsSet(rethrowFunction(ProfileCliUtils::parseProfileParameterArg));
    ensureAllParametersAreUsed(parameterArgs, profiles);
    rejectIfContainsDuplicatedProfiles(profiles);
    resolveProfilesParameterValues(parameterArgs, profiles, context, setupConfiguration);
    return profiles;
  }

  @VisibleForTesting
  static ParameterArgument parseProfileParameterArg(final String rawVal) throws ArgumentException {
    final int columnPos = rawVal.indexOf(':');
    if (columnPos > 0) {
      final String key = rawVal.substring(0, columnPos);
      final String value = rawVal.substring(columnPos + 1);
      final int forwardSlashPos = key.indexOf('/');
      if (forwardSlashPos == -1) {
        return new ParameterArgument(rawVal, UNSPECIFIED_PROFILE, key, value);
      } else if (forwardSlashPos > 0) {
        // The prefix goes through parseProfileArg only to check it is a valid profile id; only the
        // name is kept.
        final String profileName = parseProfileArg(key.substring(0, forwardSlashPos)).name;
        final String paramName = key.substring(forwardSlashPos + 1);
        return new ParameterArgument(rawVal, profileName, paramName, value);
      }
    }
    throw new ArgumentException(ERR_SETUP_DS_INVALID_PROFILE_PARAMETER_VALUE_FORMAT
        .get(rawVal,  INFO_SETUP_PROFILE_PARAMETER_PLACEHOLDER.get()));
  }

  /**
   * Checks that each profile-qualified --set names a profile passed with --profile. Unqualified
   * ones are left for resolveProfilesParameterValues.
   */
  private static void ensureAllParametersAreUsed(final Collection<ParameterArgument> args,
      final Collection<Profile> profiles) throws ArgumentException {
    for (final ParameterArgument parameterArgument : args) {
      if (parameterArgument.hasUnspecifiedProfile()) {
        // these parameters will be partitioned during resolution phase
        continue;
      }
      final String profileName = parameterArgument.profileName;
      profiles.stream()
          .filter(p -> p.getName().equals(profileName))
          .findFirst()
          .orElseThrow(
              () -> new ArgumentException(ERR_SETUP_DS_PROFILE_PARAMETER_WITH_PROFILE_NOT_PROVIDED
                  .get(parameterArgument.rawValue, profileName, "--profile")));
    }
  }

  /**
   * Each profile gets a fresh collector holding its own qualified values, plus unqualified ones
   * when exactly one profile was given. With several profiles, the first unqualified value met
   * throws. Values for other profiles are skipped. With no profiles, the loop does nothing.
   */
  private static void resolveProfilesParameterValues(final Collection<ParameterArgument> args,
      final Collection<Profile> profiles, final ExecutionContext context,
      final SetupConfiguration setupConfiguration) throws ArgumentException {
    final boolean isSingleProfile = profiles.size() == 1;
    for (final Profile profile : profiles) {
      final ParameterValues parameterResolver = new ParameterValuesFromArguments();
      for (final ParameterArgument parameter : args) {
        if (parameter.hasUnspecifiedProfile() && isSingleProfile
            || parameter.profileName.equals(profile.getName())) {
          // this argument directly applies to this profile, whether declared implicitly or explicitly
          parameterResolver.parameter(parameter.name, parameter.value);
        } else if (parameter.hasUnspecifiedProfile()) {
          // ambiguous parameter definition, which is not allowed when multiple profiles are provided
          throw new ArgumentException(
              ERROR_SETUP_PROFILE_PARAMETER_WITHOUT_PROFILE.get(parameter.name));
        }
        // else it is for another profile, simply ignore this parameter
      }
      // A setup failure during resolution, including the unused-parameter check in
      // postResolutionActions, surfaces to callers as an ArgumentException.
      try {
        profile.resolveParameterValues(context, setupConfiguration, parameterResolver);
      } catch (SetupException e) {
        throw new ArgumentException(e);
      }
    }
  }

  /**
   * Each string is parsed and matched in order; rethrowFunction lets the checked ArgumentException
   * escape the stream, so the first bad id aborts the whole list.
   */
  static List<Profile> valueOfProfiles(final Collection<String> profileStrings) throws ArgumentException {
    return profileStrings.stream()
        .map(rethrowFunction(ProfileCliUtils::parseProfileArg))
        .map(rethrowFunction(ProfileCliUtils::createProfileFromArgument))
        .collect(Collectors.toList());
  }

  private ProfileCliUtils() {
    // Prevent instantiation and inheritance
  }
}
