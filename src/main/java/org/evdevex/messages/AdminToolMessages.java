/*
 * Holds the localizable message descriptors of the administration tools, each found in the
 * admin_tool resource bundle under a key equal to its field name. The descriptor type sets how
 * many arguments get() takes: Arg0 none, Arg1 one, Arg2 two and Arg3 three. get() with those
 * arguments yields the LocalizableMessage a tool prints or throws. All fields are static and final
 * and are built once when the class loads.
 */
package org.evdevex.messages;

import org.braledex.i18n.LocalizableMessageDescriptor;

/**
 * Defines the set of message IDs for the administration tool messages used by the project.
 */
public final class AdminToolMessages
{
  /** The name of the resource bundle containing the administration tool messages. */
  private static final String RESOURCE = "org.evdevex.messages.admin_tool";

  /**
   * Private, so the class only holds its constants and is never instantiated.
   */
  private AdminToolMessages()
  {
    // No implementation required.
  }

  /**
   * The fields are in ASCII order of their keys, which puts ERROR_ before ERR_, since 'O' sorts
   * before '_'; a new constant keeps the order if placed by its key. This key starts with ERROR_,
   * and the bundle must spell it the same way.
   */
  public static final LocalizableMessageDescriptor.Arg0 ERROR_DSREPL_MISSING_SERVER_VALUE = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "ERROR_DSREPL_MISSING_SERVER_VALUE", -1);
  public static final LocalizableMessageDescriptor.Arg0 ERROR_DSREPL_TOO_MANY_SERVER_VALUES = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "ERROR_DSREPL_TOO_MANY_SERVER_VALUES", -1);
  /**
   * One of five Arg2 descriptors in the class, so get needs two arguments, e.g.
   * ERR_CANT_LOCATE_JAVA_CMD.get(a, b); the argument types are Object, so any values are accepted
   * and formatted by the bundle's pattern.
   */
  public static final LocalizableMessageDescriptor.Arg2<Object, Object> ERR_CANT_LOCATE_JAVA_CMD = new LocalizableMessageDescriptor.Arg2(AdminToolMessages.class, RESOURCE, "ERR_CANT_LOCATE_JAVA_CMD", -1);
  /**
   * Also Arg2: two arguments, passed in the order the bundle's pattern expects.
   */
  public static final LocalizableMessageDescriptor.Arg2<Object, Object> ERR_CONFIG_READ = new LocalizableMessageDescriptor.Arg2(AdminToolMessages.class, RESOURCE, "ERR_CONFIG_READ", -1);
  public static final LocalizableMessageDescriptor.Arg0 ERR_CONFLICTING_PASSWORD_ARGS = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "ERR_CONFLICTING_PASSWORD_ARGS", -1);
  /**
   * This Arg1 and the Arg2 on the next line are separate keys; the longer key takes one more
   * argument.
   */
  public static final LocalizableMessageDescriptor.Arg1<Object> ERR_DSREPL_STATUS_CANNOT_READ_CN_MONITOR_ON_SERVER = new LocalizableMessageDescriptor.Arg1(AdminToolMessages.class, RESOURCE, "ERR_DSREPL_STATUS_CANNOT_READ_CN_MONITOR_ON_SERVER", -1);
  public static final LocalizableMessageDescriptor.Arg2<Object, Object> ERR_DSREPL_STATUS_CANNOT_READ_CN_MONITOR_ON_TARGET_SERVER = new LocalizableMessageDescriptor.Arg2(AdminToolMessages.class, RESOURCE, "ERR_DSREPL_STATUS_CANNOT_READ_CN_MONITOR_ON_TARGET_SERVER", -1);
  /**
   * The ERR_DSREPL_STATUS_ group has four Arg1 descriptors and one Arg2, so each caller must pass
   * the count its type demands.
   */
  public static final LocalizableMessageDescriptor.Arg1<Object> ERR_DSREPL_STATUS_GENERAL_ERROR_READING_CN_MONITOR = new LocalizableMessageDescriptor.Arg1(AdminToolMessages.class, RESOURCE, "ERR_DSREPL_STATUS_GENERAL_ERROR_READING_CN_MONITOR", -1);
  public static final LocalizableMessageDescriptor.Arg1<Object> ERR_DSREPL_STATUS_NO_ADMIN_PORT_FOR_SERVER = new LocalizableMessageDescriptor.Arg1(AdminToolMessages.class, RESOURCE, "ERR_DSREPL_STATUS_NO_ADMIN_PORT_FOR_SERVER", -1);
  public static final LocalizableMessageDescriptor.Arg1<Object> ERR_DSREPL_STATUS_UNHEALTHY_SERVER = new LocalizableMessageDescriptor.Arg1(AdminToolMessages.class, RESOURCE, "ERR_DSREPL_STATUS_UNHEALTHY_SERVER", -1);
  public static final LocalizableMessageDescriptor.Arg1<Object> ERR_INTERNAL_PACKAGING_ERROR = new LocalizableMessageDescriptor.Arg1(AdminToolMessages.class, RESOURCE, "ERR_INTERNAL_PACKAGING_ERROR", -1);
  /**
   * The three ERR_INVALID_ descriptors are all Arg0 and carry no value in the message.
   */
  public static final LocalizableMessageDescriptor.Arg0 ERR_INVALID_LOG_AFTER_DATE = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "ERR_INVALID_LOG_AFTER_DATE", -1);
  public static final LocalizableMessageDescriptor.Arg0 ERR_INVALID_MAX_LOG_FILES = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "ERR_INVALID_MAX_LOG_FILES", -1);
  public static final LocalizableMessageDescriptor.Arg0 ERR_INVALID_SERVER_PID = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "ERR_INVALID_SERVER_PID", -1);
  /**
   * The two ERR_MISSING_ descriptors take no arguments.
   */
  public static final LocalizableMessageDescriptor.Arg0 ERR_MISSING_CREDENTIAL_ARGS = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "ERR_MISSING_CREDENTIAL_ARGS", -1);
  public static final LocalizableMessageDescriptor.Arg0 ERR_MISSING_OUTPUTDIR_ARG = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "ERR_MISSING_OUTPUTDIR_ARG", -1);
  /**
   * Arg1: the single argument is inserted into the message text, e.g.
   * ERR_OUTPUT_DIRECTORY_NOT_FOUND.get(path).
   */
  public static final LocalizableMessageDescriptor.Arg1<Object> ERR_OUTPUT_DIRECTORY_NOT_FOUND = new LocalizableMessageDescriptor.Arg1(AdminToolMessages.class, RESOURCE, "ERR_OUTPUT_DIRECTORY_NOT_FOUND", -1);
  /**
   * Takes one argument, unlike most ERR_ descriptors above it, which take none.
   */
  public static final LocalizableMessageDescriptor.Arg1<Object> ERR_UNKNOWN_EXCEPTION_DURING_TOOL_EXECUTION = new LocalizableMessageDescriptor.Arg1(AdminToolMessages.class, RESOURCE, "ERR_UNKNOWN_EXCEPTION_DURING_TOOL_EXECUTION", -1);
  /**
   * The INFO_ section starts here and runs to INFO_TO_SERVER_PLACEHOLDER, still in key order.
   */
  public static final LocalizableMessageDescriptor.Arg1<Object> INFO_ARCHIVE_HAS_BEEN_WRITTEN = new LocalizableMessageDescriptor.Arg1(AdminToolMessages.class, RESOURCE, "INFO_ARCHIVE_HAS_BEEN_WRITTEN", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_COLLECTING_PROCESS_STATISTICS = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_COLLECTING_PROCESS_STATISTICS", -1);
  /**
   * Arg1, while INFO_COLLECTING_PROCESS_STATISTICS just above is Arg0; the two share a prefix but
   * not an argument count.
   */
  public static final LocalizableMessageDescriptor.Arg1<Object> INFO_COLLECTING_PROCESS_THREAD_INFO = new LocalizableMessageDescriptor.Arg1(AdminToolMessages.class, RESOURCE, "INFO_COLLECTING_PROCESS_THREAD_INFO", -1);
  public static final LocalizableMessageDescriptor.Arg1<Object> INFO_COPYING_SERVEROUT_FILE = new LocalizableMessageDescriptor.Arg1(AdminToolMessages.class, RESOURCE, "INFO_COPYING_SERVEROUT_FILE", -1);
  /**
   * The INFO_DESCRIPTION_DSREPL_ keys sort before INFO_DESCRIPTION_DS_REPL_, because 'R' comes
   * before '_' in ASCII; all of this group take no argument.
   */
  public static final LocalizableMessageDescriptor.Arg0 INFO_DESCRIPTION_DSREPL_END_DISASTER_RECOVERY_SUBCMD = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_DESCRIPTION_DSREPL_END_DISASTER_RECOVERY_SUBCMD", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_DESCRIPTION_DSREPL_PURGE_METADATA_SUBCMD = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_DESCRIPTION_DSREPL_PURGE_METADATA_SUBCMD", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_DESCRIPTION_DSREPL_RESET_CHANGE_NUMBER_SUBCMD = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_DESCRIPTION_DSREPL_RESET_CHANGE_NUMBER_SUBCMD", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_DESCRIPTION_DSREPL_START_DISASTER_RECOVERY_SUBCMD = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_DESCRIPTION_DSREPL_START_DISASTER_RECOVERY_SUBCMD", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_DESCRIPTION_DSREPL_STATUS_SUBCMD = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_DESCRIPTION_DSREPL_STATUS_SUBCMD", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_DESCRIPTION_DS_REPL_SUBCMD_INITIALIZE = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_DESCRIPTION_DS_REPL_SUBCMD_INITIALIZE", -1);
  /**
   * The only INFO_DESCRIPTION_ descriptor that takes an argument; all its neighbours are Arg0.
   */
  public static final LocalizableMessageDescriptor.Arg1<Object> INFO_DESCRIPTION_DS_REPL_TOOL = new LocalizableMessageDescriptor.Arg1(AdminToolMessages.class, RESOURCE, "INFO_DESCRIPTION_DS_REPL_TOOL", -1);
  /**
   * The two INFO_DESCRIPTION_SUBCMD_ keys are spelled differently, PRE_7_0 in one and PRE_70 in
   * the other, and each must match the bundle exactly.
   */
  public static final LocalizableMessageDescriptor.Arg0 INFO_DESCRIPTION_SUBCMD_ADD_SERVER_TO_PRE_7_0_TOPOLOGY = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_DESCRIPTION_SUBCMD_ADD_SERVER_TO_PRE_7_0_TOPOLOGY", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_DESCRIPTION_SUBCMD_CLEANUP_MIGRATED_PRE_70_TOPOLOGY = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_DESCRIPTION_SUBCMD_CLEANUP_MIGRATED_PRE_70_TOPOLOGY", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_DESCRIPTION_SUBCMD_CLEAR_CHANGELOG = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_DESCRIPTION_SUBCMD_CLEAR_CHANGELOG", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_DSREPL_BASE_DN_DESCRIPTION = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_DSREPL_BASE_DN_DESCRIPTION", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_DSREPL_CHECK_SERVER_LOGS = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_DSREPL_CHECK_SERVER_LOGS", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_DSREPL_FROM_SERVER_DESCRIPTION = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_DSREPL_FROM_SERVER_DESCRIPTION", -1);
  /**
   * The INFO_DSREPL_MIGRATION_ group pairs each _DESCRIPTION key with a _PLACEHOLDER key on the
   * next line; all are Arg0.
   */
  public static final LocalizableMessageDescriptor.Arg0 INFO_DSREPL_MIGRATION_BASE_DN_DESCRIPTION = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_DSREPL_MIGRATION_BASE_DN_DESCRIPTION", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_DSREPL_MIGRATION_MASTER_KEY_PAIR_CERT_ALIAS_DESCRIPTION = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_DSREPL_MIGRATION_MASTER_KEY_PAIR_CERT_ALIAS_DESCRIPTION", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_DSREPL_MIGRATION_MASTER_KEY_PAIR_CERT_ALIAS_PLACEHOLDER = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_DSREPL_MIGRATION_MASTER_KEY_PAIR_CERT_ALIAS_PLACEHOLDER", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_DSREPL_MIGRATION_ROOT_CA_CERT_ALIAS_DESCRIPTION = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_DSREPL_MIGRATION_ROOT_CA_CERT_ALIAS_DESCRIPTION", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_DSREPL_MIGRATION_ROOT_CA_CERT_ALIAS_PLACEHOLDER = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_DSREPL_MIGRATION_ROOT_CA_CERT_ALIAS_PLACEHOLDER", -1);
  /**
   * A _DESCRIPTION and _DESCRIPTION_PLACEHOLDER pair, both Arg0; the longer key sorts after the
   * shorter because it extends it.
   */
  public static final LocalizableMessageDescriptor.Arg0 INFO_DSREPL_PURGE_METADATA_MAX_DURATION_DESCRIPTION = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_DSREPL_PURGE_METADATA_MAX_DURATION_DESCRIPTION", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_DSREPL_PURGE_METADATA_MAX_DURATION_DESCRIPTION_PLACEHOLDER = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_DSREPL_PURGE_METADATA_MAX_DURATION_DESCRIPTION_PLACEHOLDER", -1);
  /**
   * Same description and placeholder pattern, both taking no argument.
   */
  public static final LocalizableMessageDescriptor.Arg0 INFO_DSREPL_RESET_CHANGE_NUMBER_CN_DESCRIPTION = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_DSREPL_RESET_CHANGE_NUMBER_CN_DESCRIPTION", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_DSREPL_RESET_CHANGE_NUMBER_CN_DESCRIPTION_PLACEHOLDER = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_DSREPL_RESET_CHANGE_NUMBER_CN_DESCRIPTION_PLACEHOLDER", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_DSREPL_STATUS_BASE_DN_DESCRIPTION = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_DSREPL_STATUS_BASE_DN_DESCRIPTION", -1);
  /**
   * The INFO_DSREPL_STATUS_HEADING_ group, down to _STATUS, consists of ten Arg0 descriptors in
   * key order, e.g. _BASEDN, _BASEDN_DS, _BASEDN_RS, then _BASEDN_RS_DS.
   */
  public static final LocalizableMessageDescriptor.Arg0 INFO_DSREPL_STATUS_HEADING_BASEDN = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_DSREPL_STATUS_HEADING_BASEDN", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_DSREPL_STATUS_HEADING_BASEDN_DS = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_DSREPL_STATUS_HEADING_BASEDN_DS", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_DSREPL_STATUS_HEADING_BASEDN_RS = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_DSREPL_STATUS_HEADING_BASEDN_RS", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_DSREPL_STATUS_HEADING_BASEDN_RS_DS = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_DSREPL_STATUS_HEADING_BASEDN_RS_DS", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_DSREPL_STATUS_HEADING_ERROR_OR_DIAGNOSTIC = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_DSREPL_STATUS_HEADING_ERROR_OR_DIAGNOSTIC", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_DSREPL_STATUS_HEADING_GROUP = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_DSREPL_STATUS_HEADING_GROUP", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_DSREPL_STATUS_HEADING_RECEIVE_DELAY = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_DSREPL_STATUS_HEADING_RECEIVE_DELAY", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_DSREPL_STATUS_HEADING_REPLAY_DELAY = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_DSREPL_STATUS_HEADING_REPLAY_DELAY", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_DSREPL_STATUS_HEADING_SERVER_HOSTPORT = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_DSREPL_STATUS_HEADING_SERVER_HOSTPORT", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_DSREPL_STATUS_HEADING_STATUS = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_DSREPL_STATUS_HEADING_STATUS", -1);
  /**
   * The three _SHOW_ descriptors sort after the _HEADING_ group because 'S' comes after 'H'.
   */
  public static final LocalizableMessageDescriptor.Arg0 INFO_DSREPL_STATUS_SHOW_CHANGELOGS_DESCRIPTION = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_DSREPL_STATUS_SHOW_CHANGELOGS_DESCRIPTION", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_DSREPL_STATUS_SHOW_GROUPS_DESCRIPTION = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_DSREPL_STATUS_SHOW_GROUPS_DESCRIPTION", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_DSREPL_STATUS_SHOW_REPLICAS_DESCRIPTION = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_DSREPL_STATUS_SHOW_REPLICAS_DESCRIPTION", -1);
  /**
   * TO_ALL_SERVERS sorts before TO_SERVER because 'A' precedes 'S'.
   */
  public static final LocalizableMessageDescriptor.Arg0 INFO_DSREPL_TO_ALL_SERVERS_DESCRIPTION = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_DSREPL_TO_ALL_SERVERS_DESCRIPTION", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_DSREPL_TO_SERVER_DESCRIPTION = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_DSREPL_TO_SERVER_DESCRIPTION", -1);
  /**
   * The INFO_EXTRACT_ group mixes plain descriptions with _PLACEHOLDER pairs; every one of its
   * seventeen descriptors is Arg0.
   */
  public static final LocalizableMessageDescriptor.Arg0 INFO_EXTRACT_BINDPASSWORD = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_EXTRACT_BINDPASSWORD", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_EXTRACT_BINDPASSWORD_PLACEHOLDER = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_EXTRACT_BINDPASSWORD_PLACEHOLDER", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_EXTRACT_LOGS_AFTER_DATE = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_EXTRACT_LOGS_AFTER_DATE", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_EXTRACT_LOGS_AFTER_DATE_PLACEHOLDER = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_EXTRACT_LOGS_AFTER_DATE_PLACEHOLDER", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_EXTRACT_MAX_LOG_FILES = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_EXTRACT_MAX_LOG_FILES", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_EXTRACT_MAX_LOG_FILES_PLACEHOLDER = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_EXTRACT_MAX_LOG_FILES_PLACEHOLDER", -1);
  /**
   * The three descriptors from here take no placeholder partner, unlike the pairs around them.
   */
  public static final LocalizableMessageDescriptor.Arg0 INFO_EXTRACT_NEEDJAVAHEAPDUMP = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_EXTRACT_NEEDJAVAHEAPDUMP", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_EXTRACT_NOAUDIT = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_EXTRACT_NOAUDIT", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_EXTRACT_NOKEYSTORE = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_EXTRACT_NOKEYSTORE", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_EXTRACT_NOSERVERINTERACTION = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_EXTRACT_NOSERVERINTERACTION", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_EXTRACT_OUTPUT_DIRECTORY = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_EXTRACT_OUTPUT_DIRECTORY", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_EXTRACT_OUTPUT_DIRECTORY_PLACEHOLDER = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_EXTRACT_OUTPUT_DIRECTORY_PLACEHOLDER", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_EXTRACT_SERVERPID = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_EXTRACT_SERVERPID", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_EXTRACT_SERVERPID_PLACEHOLDER = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_EXTRACT_SERVERPID_PLACEHOLDER", -1);
  /**
   * TOOLSDIR sorts before TOOL_DESCRIPTION because 'S' comes before '_' in ASCII.
   */
  public static final LocalizableMessageDescriptor.Arg0 INFO_EXTRACT_TOOLSDIR = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_EXTRACT_TOOLSDIR", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_EXTRACT_TOOLSDIR_PLACEHOLDER = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_EXTRACT_TOOLSDIR_PLACEHOLDER", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_EXTRACT_TOOL_DESCRIPTION = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_EXTRACT_TOOL_DESCRIPTION", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_FROM_SERVER_PLACEHOLDER = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_FROM_SERVER_PLACEHOLDER", -1);
  /**
   * The only Arg3 descriptor in the class, so get needs three arguments in the bundle pattern's
   * order.
   */
  public static final LocalizableMessageDescriptor.Arg3<Object, Object, Object> INFO_GENERATING_STACK_DUMP = new LocalizableMessageDescriptor.Arg3(AdminToolMessages.class, RESOURCE, "INFO_GENERATING_STACK_DUMP", -1);
  /**
   * INFO_INSTANCE_NOT_RUNNING precedes INFO_INSTANCE_RUNNING because 'N' sorts before 'R'; both
   * are Arg0.
   */
  public static final LocalizableMessageDescriptor.Arg0 INFO_INSTANCE_NOT_RUNNING = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_INSTANCE_NOT_RUNNING", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_INSTANCE_RUNNING = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_INSTANCE_RUNNING", -1);
  /**
   * Arg2: two arguments are formatted into the message.
   */
  public static final LocalizableMessageDescriptor.Arg2<Object, Object> INFO_JDKTOOLS_DIRECTORY_DEFAULT_VALUE = new LocalizableMessageDescriptor.Arg2(AdminToolMessages.class, RESOURCE, "INFO_JDKTOOLS_DIRECTORY_DEFAULT_VALUE", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_NO_JVM_STACK_DUMP = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_NO_JVM_STACK_DUMP", -1);
  /**
   * Arg1: one argument.
   */
  public static final LocalizableMessageDescriptor.Arg1<Object> INFO_SERVEROUT_NOT_FOUND_ERR = new LocalizableMessageDescriptor.Arg1(AdminToolMessages.class, RESOURCE, "INFO_SERVEROUT_NOT_FOUND_ERR", -1);
  /**
   * Arg2, and sorted before INFO_TO_SERVER_PLACEHOLDER since 'P' comes before '_'.
   */
  public static final LocalizableMessageDescriptor.Arg2<Object, Object> INFO_TOP_NOT_SUPPORTED_ON_OS = new LocalizableMessageDescriptor.Arg2(AdminToolMessages.class, RESOURCE, "INFO_TOP_NOT_SUPPORTED_ON_OS", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_TO_SERVER_PLACEHOLDER = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "INFO_TO_SERVER_PLACEHOLDER", -1);
  /**
   * The REF_ keys come last in ASCII order; both take no argument.
   */
  public static final LocalizableMessageDescriptor.Arg0 REF_SHORT_DESC_DS_REPL_TOOL = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "REF_SHORT_DESC_DS_REPL_TOOL", -1);
  public static final LocalizableMessageDescriptor.Arg0 REF_SHORT_DESC_EXTRACT_TOOL = new LocalizableMessageDescriptor.Arg0(AdminToolMessages.class, RESOURCE, "REF_SHORT_DESC_EXTRACT_TOOL", -1);
}
