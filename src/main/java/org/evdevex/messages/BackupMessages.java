/*
 * Holds a fixed table of message descriptors, one public static final constant per message used by
 * the backup, list, purge and restore code, each built from BackupMessages.class, the bundle name
 * in RESOURCE, a key string and an int. The fields are final and set once during class
 * initialization, so every reference to a constant always reaches the same descriptor object. The
 * descriptor type of each constant fixes its shape: Arg1, Arg2 and Arg3 carry one, two or three
 * type arguments, while Arg0 and ArgN carry none. resourceName() hands out the same bundle name
 * the descriptors are built with.
 */
package org.evdevex.messages;

import org.braledex.i18n.LocalizableMessageDescriptor;

/**
 * Defines the set of message IDs for messages that may be logged by the
 * server.
 */
public final class BackupMessages
{
  /** The name of the resource bundle containing the backup messages. */
  private static final String RESOURCE = "org.evdevex.messages.backup";
  /**
   * Returns the same constant every descriptor below is built with, so code that reaches the
   * bundle by name and code that goes through a descriptor agree on one string. Because RESOURCE
   * is a static final String set from a literal, Java treats it as a compile-time constant, so the
   * field initializers that read it never see null, whatever order the declarations appear in.
   */
  public static String resourceName() { return RESOURCE; }
  /**
   * Private and empty, so no instance can be created from outside; with the class also final,
   * every use goes through the static members.
   */
  private BackupMessages()
  {
    // No implementation required.
  }


  /**
   * Constants from here down to DSBCAKUP_LIST_VERIFY_DESCRIPTION all pass -1 as the last argument,
   * and each key literal is exactly the field name with no numeric suffix. This block runs in
   * ascending order of key, which is also why DSBCAKUP sorts after every DSBACKUP entry. The key
   * is a separate string literal, so renaming a field alone leaves the key it looks up unchanged.
   */
  public static final LocalizableMessageDescriptor.Arg0 DSBACKUP_BACKUP_ID_PLACEHOLDER = new LocalizableMessageDescriptor.Arg0(BackupMessages.class, RESOURCE, "DSBACKUP_BACKUP_ID_PLACEHOLDER", -1);
  public static final LocalizableMessageDescriptor.Arg0 DSBACKUP_BACKUP_LOCATION_DESC_FOR_READING = new LocalizableMessageDescriptor.Arg0(BackupMessages.class, RESOURCE, "DSBACKUP_BACKUP_LOCATION_DESC_FOR_READING", -1);
  public static final LocalizableMessageDescriptor.Arg0 DSBACKUP_BACKUP_LOCATION_DESC_FOR_WRITING = new LocalizableMessageDescriptor.Arg0(BackupMessages.class, RESOURCE, "DSBACKUP_BACKUP_LOCATION_DESC_FOR_WRITING", -1);
  public static final LocalizableMessageDescriptor.Arg0 DSBACKUP_CREATE_BACKEND_NAME_DESC = new LocalizableMessageDescriptor.Arg0(BackupMessages.class, RESOURCE, "DSBACKUP_CREATE_BACKEND_NAME_DESC", -1);
  public static final LocalizableMessageDescriptor.Arg0 DSBACKUP_CREATE_DESCRIPTION = new LocalizableMessageDescriptor.Arg0(BackupMessages.class, RESOURCE, "DSBACKUP_CREATE_DESCRIPTION", -1);
  public static final LocalizableMessageDescriptor.Arg0 DSBACKUP_DESCRIPTION = new LocalizableMessageDescriptor.Arg0(BackupMessages.class, RESOURCE, "DSBACKUP_DESCRIPTION", -1);
  public static final LocalizableMessageDescriptor.Arg0 DSBACKUP_DESCRIPTION_SHORT = new LocalizableMessageDescriptor.Arg0(BackupMessages.class, RESOURCE, "DSBACKUP_DESCRIPTION_SHORT", -1);
  /**
   * The field is declared as Arg1<Object>, but the right-hand side is a raw new Arg1(...); Java
   * assigns a raw value to a parameterized field through an unchecked conversion, so the argument
   * type callers see comes from the declaration alone, and the same holds for every generic
   * constant below.
   */
  public static final LocalizableMessageDescriptor.Arg1<Object> DSBACKUP_LIST_BACKEND_NAME = new LocalizableMessageDescriptor.Arg1(BackupMessages.class, RESOURCE, "DSBACKUP_LIST_BACKEND_NAME", -1);
  public static final LocalizableMessageDescriptor.Arg0 DSBACKUP_LIST_BACKEND_NAME_DESCRIPTION = new LocalizableMessageDescriptor.Arg0(BackupMessages.class, RESOURCE, "DSBACKUP_LIST_BACKEND_NAME_DESCRIPTION", -1);
  /**
   * Takes one argument of static type Object, so a caller may pass any value; how that value turns
   * into text is up to the descriptor.
   */
  public static final LocalizableMessageDescriptor.Arg1<Object> DSBACKUP_LIST_BACKUPS_CANNOT_BE_RESTORED = new LocalizableMessageDescriptor.Arg1(BackupMessages.class, RESOURCE, "DSBACKUP_LIST_BACKUPS_CANNOT_BE_RESTORED", -1);
  public static final LocalizableMessageDescriptor.Arg1<Object> DSBACKUP_LIST_BACKUP_ID = new LocalizableMessageDescriptor.Arg1(BackupMessages.class, RESOURCE, "DSBACKUP_LIST_BACKUP_ID", -1);
  public static final LocalizableMessageDescriptor.Arg0 DSBACKUP_LIST_BAD = new LocalizableMessageDescriptor.Arg0(BackupMessages.class, RESOURCE, "DSBACKUP_LIST_BAD", -1);
  /**
   * Declared Object rather than a date type, so nothing in the declaration limits what a caller
   * passes here.
   */
  public static final LocalizableMessageDescriptor.Arg1<Object> DSBACKUP_LIST_DATE = new LocalizableMessageDescriptor.Arg1(BackupMessages.class, RESOURCE, "DSBACKUP_LIST_DATE", -1);
  public static final LocalizableMessageDescriptor.Arg0 DSBACKUP_LIST_DESCRIPTION = new LocalizableMessageDescriptor.Arg0(BackupMessages.class, RESOURCE, "DSBACKUP_LIST_DESCRIPTION", -1);
  public static final LocalizableMessageDescriptor.Arg1<Object> DSBACKUP_LIST_ERROR = new LocalizableMessageDescriptor.Arg1(BackupMessages.class, RESOURCE, "DSBACKUP_LIST_ERROR", -1);
  /**
   * Has the same one-argument shape as DSBACKUP_LIST_ERROR above; the two differ only in key.
   */
  public static final LocalizableMessageDescriptor.Arg1<Object> DSBACKUP_LIST_ERROR_UNIDENTIFIED_BACKUPS = new LocalizableMessageDescriptor.Arg1(BackupMessages.class, RESOURCE, "DSBACKUP_LIST_ERROR_UNIDENTIFIED_BACKUPS", -1);
  public static final LocalizableMessageDescriptor.Arg0 DSBACKUP_LIST_LAST_DESCRIPTION = new LocalizableMessageDescriptor.Arg0(BackupMessages.class, RESOURCE, "DSBACKUP_LIST_LAST_DESCRIPTION", -1);
  public static final LocalizableMessageDescriptor.Arg0 DSBACKUP_LIST_NO_BACKUPS_WITH_REQUESTED_PROPERTIES = new LocalizableMessageDescriptor.Arg0(BackupMessages.class, RESOURCE, "DSBACKUP_LIST_NO_BACKUPS_WITH_REQUESTED_PROPERTIES", -1);
  /**
   * A count, yet declared Object rather than Number, unlike
   * DSBACKUP_PURGE_KEEPCOUNT_ARG_ILLEGAL_VALUE, so an int passed here is boxed to Integer and
   * accepted as an Object.
   */
  public static final LocalizableMessageDescriptor.Arg1<Object> DSBACKUP_LIST_NUMBER_OF_BACKUPS_WITH_REQUESTED_PROPERTIES = new LocalizableMessageDescriptor.Arg1(BackupMessages.class, RESOURCE, "DSBACKUP_LIST_NUMBER_OF_BACKUPS_WITH_REQUESTED_PROPERTIES", -1);
  public static final LocalizableMessageDescriptor.Arg1<Object> DSBACKUP_LIST_SERVER_ID = new LocalizableMessageDescriptor.Arg1(BackupMessages.class, RESOURCE, "DSBACKUP_LIST_SERVER_ID", -1);
  public static final LocalizableMessageDescriptor.Arg0 DSBACKUP_LIST_SERVER_ID_DESCRIPTION = new LocalizableMessageDescriptor.Arg0(BackupMessages.class, RESOURCE, "DSBACKUP_LIST_SERVER_ID_DESCRIPTION", -1);
  /**
   * Placeholder and description keys come in pairs for some options, here the server id; both take
   * no arguments.
   */
  public static final LocalizableMessageDescriptor.Arg0 DSBACKUP_LIST_SERVER_ID_PLACEHOLDER = new LocalizableMessageDescriptor.Arg0(BackupMessages.class, RESOURCE, "DSBACKUP_LIST_SERVER_ID_PLACEHOLDER", -1);
  public static final LocalizableMessageDescriptor.Arg1<Object> DSBACKUP_LIST_STATUS = new LocalizableMessageDescriptor.Arg1(BackupMessages.class, RESOURCE, "DSBACKUP_LIST_STATUS", -1);
  public static final LocalizableMessageDescriptor.Arg0 DSBACKUP_LIST_VERIFIED = new LocalizableMessageDescriptor.Arg0(BackupMessages.class, RESOURCE, "DSBACKUP_LIST_VERIFIED", -1);
  public static final LocalizableMessageDescriptor.Arg0 DSBACKUP_LOCATION_PLACEHOLDER = new LocalizableMessageDescriptor.Arg0(BackupMessages.class, RESOURCE, "DSBACKUP_LOCATION_PLACEHOLDER", -1);
  /**
   * The only ArgN constant in the class; it has no type arguments, so its declaration states
   * neither how many arguments it takes nor of what type.
   */
  public static final LocalizableMessageDescriptor.ArgN DSBACKUP_OFFLINE_DESCRIPTION_WARNING_RESTORE = new LocalizableMessageDescriptor.ArgN(BackupMessages.class, RESOURCE, "DSBACKUP_OFFLINE_DESCRIPTION_WARNING_RESTORE", -1);
  /**
   * Takes two arguments of static type Object; the key ends in OTHER_ARG while the field name has
   * no second wording, so both values come from the caller.
   */
  public static final LocalizableMessageDescriptor.Arg2<Object, Object> DSBACKUP_PURGE_ARG_CAN_ONLY_BE_USED_WITH_OTHER_ARG = new LocalizableMessageDescriptor.Arg2(BackupMessages.class, RESOURCE, "DSBACKUP_PURGE_ARG_CAN_ONLY_BE_USED_WITH_OTHER_ARG", -1);
  public static final LocalizableMessageDescriptor.Arg1<Object> DSBACKUP_PURGE_AT_LEAST_ONE_ARG_PRESENT = new LocalizableMessageDescriptor.Arg1(BackupMessages.class, RESOURCE, "DSBACKUP_PURGE_AT_LEAST_ONE_ARG_PRESENT", -1);
  /**
   * This description takes two arguments, while DSBACKUP_PURGE_BACKEND_NAME_PLACEHOLDER just below
   * takes none, so a description and its placeholder need not share an argument count.
   */
  public static final LocalizableMessageDescriptor.Arg2<Object, Object> DSBACKUP_PURGE_BACKEND_NAME_DESCRIPTION = new LocalizableMessageDescriptor.Arg2(BackupMessages.class, RESOURCE, "DSBACKUP_PURGE_BACKEND_NAME_DESCRIPTION", -1);
  public static final LocalizableMessageDescriptor.Arg0 DSBACKUP_PURGE_BACKEND_NAME_PLACEHOLDER = new LocalizableMessageDescriptor.Arg0(BackupMessages.class, RESOURCE, "DSBACKUP_PURGE_BACKEND_NAME_PLACEHOLDER", -1);
  public static final LocalizableMessageDescriptor.Arg0 DSBACKUP_PURGE_BACKUP_ID_DESCRIPTION = new LocalizableMessageDescriptor.Arg0(BackupMessages.class, RESOURCE, "DSBACKUP_PURGE_BACKUP_ID_DESCRIPTION", -1);
  public static final LocalizableMessageDescriptor.Arg0 DSBACKUP_PURGE_DESCRIPTION = new LocalizableMessageDescriptor.Arg0(BackupMessages.class, RESOURCE, "DSBACKUP_PURGE_DESCRIPTION", -1);
  /**
   * Takes one argument, while the matching FORCE_OLDER_THAN placeholder takes none;
   * DSBACKUP_PURGE_OLDER_THAN_DESCRIPTION follows the same one-and-zero split.
   */
  public static final LocalizableMessageDescriptor.Arg1<Object> DSBACKUP_PURGE_FORCE_OLDER_THAN_DESCRIPTION = new LocalizableMessageDescriptor.Arg1(BackupMessages.class, RESOURCE, "DSBACKUP_PURGE_FORCE_OLDER_THAN_DESCRIPTION", -1);
  public static final LocalizableMessageDescriptor.Arg0 DSBACKUP_PURGE_FORCE_OLDER_THAN_PLACEHOLDER = new LocalizableMessageDescriptor.Arg0(BackupMessages.class, RESOURCE, "DSBACKUP_PURGE_FORCE_OLDER_THAN_PLACEHOLDER", -1);
  public static final LocalizableMessageDescriptor.Arg0 DSBACKUP_PURGE_KEEP_COUNT_DESCRIPTION = new LocalizableMessageDescriptor.Arg0(BackupMessages.class, RESOURCE, "DSBACKUP_PURGE_KEEP_COUNT_DESCRIPTION", -1);
  public static final LocalizableMessageDescriptor.Arg0 DSBACKUP_PURGE_KEEP_COUNT_PLACEHOLDER = new LocalizableMessageDescriptor.Arg0(BackupMessages.class, RESOURCE, "DSBACKUP_PURGE_KEEP_COUNT_PLACEHOLDER", -1);
  public static final LocalizableMessageDescriptor.Arg1<Object> DSBACKUP_PURGE_OLDER_THAN_DESCRIPTION = new LocalizableMessageDescriptor.Arg1(BackupMessages.class, RESOURCE, "DSBACKUP_PURGE_OLDER_THAN_DESCRIPTION", -1);
  public static final LocalizableMessageDescriptor.Arg0 DSBACKUP_PURGE_OLDER_THAN_PLACEHOLDER = new LocalizableMessageDescriptor.Arg0(BackupMessages.class, RESOURCE, "DSBACKUP_PURGE_OLDER_THAN_PLACEHOLDER", -1);
  /**
   * Takes no arguments, unlike the backup and restore success messages further down, which each
   * take two.
   */
  public static final LocalizableMessageDescriptor.Arg0 DSBACKUP_PURGE_SUCCESSFUL = new LocalizableMessageDescriptor.Arg0(BackupMessages.class, RESOURCE, "DSBACKUP_PURGE_SUCCESSFUL", -1);
  public static final LocalizableMessageDescriptor.Arg0 DSBACKUP_RESTORE_BACKEND_NAME_DESCRIPTION = new LocalizableMessageDescriptor.Arg0(BackupMessages.class, RESOURCE, "DSBACKUP_RESTORE_BACKEND_NAME_DESCRIPTION", -1);
  public static final LocalizableMessageDescriptor.Arg0 DSBACKUP_RESTORE_BACKUP_ID_DESCRIPTION = new LocalizableMessageDescriptor.Arg0(BackupMessages.class, RESOURCE, "DSBACKUP_RESTORE_BACKUP_ID_DESCRIPTION", -1);
  public static final LocalizableMessageDescriptor.Arg0 DSBACKUP_RESTORE_DESCRIPTION = new LocalizableMessageDescriptor.Arg0(BackupMessages.class, RESOURCE, "DSBACKUP_RESTORE_DESCRIPTION", -1);
  /**
   * The storage property description and placeholder both take no arguments.
   */
  public static final LocalizableMessageDescriptor.Arg0 DSBACKUP_STORAGE_PROPERTY_DESCRIPTION = new LocalizableMessageDescriptor.Arg0(BackupMessages.class, RESOURCE, "DSBACKUP_STORAGE_PROPERTY_DESCRIPTION", -1);
  public static final LocalizableMessageDescriptor.Arg0 DSBACKUP_STORAGE_PROPERTY_PLACEHOLDER = new LocalizableMessageDescriptor.Arg0(BackupMessages.class, RESOURCE, "DSBACKUP_STORAGE_PROPERTY_PLACEHOLDER", -1);
  /**
   * Last constant that passes -1. Its key literal matches the field name letter for letter,
   * DSBCAKUP included, so code naming this constant uses that spelling as written.
   */
  public static final LocalizableMessageDescriptor.Arg0 DSBCAKUP_LIST_VERIFY_DESCRIPTION = new LocalizableMessageDescriptor.Arg0(BackupMessages.class, RESOURCE, "DSBCAKUP_LIST_VERIFY_DESCRIPTION", -1);
  /**
   * From here to the end, every key ends in an underscore plus a number, and that same number is
   * passed as the last argument; the field name drops the suffix. Example: field
   * DSBACKUP_BACKUP_STARTS has key "DSBACKUP_BACKUP_STARTS_1" and passes 1. The numbers ascend
   * with declaration order, are all distinct, and run from 1 to 48 and then from 51 to 63, so no
   * constant here uses 49 or 50.
   */
  public static final LocalizableMessageDescriptor.Arg1<Object> DSBACKUP_BACKUP_STARTS = new LocalizableMessageDescriptor.Arg1(BackupMessages.class, RESOURCE, "DSBACKUP_BACKUP_STARTS_1", 1);
  /**
   * Restore start takes two arguments, one more than DSBACKUP_BACKUP_STARTS just above.
   */
  public static final LocalizableMessageDescriptor.Arg2<Object, Object> DSBACKUP_RESTORE_STARTS = new LocalizableMessageDescriptor.Arg2(BackupMessages.class, RESOURCE, "DSBACKUP_RESTORE_STARTS_2", 2);
  /**
   * Backup and restore success each take two arguments; their COMPLETED_WITH_ERROR counterparts a
   * few lines down take none.
   */
  public static final LocalizableMessageDescriptor.Arg2<Object, Object> DSBACKUP_BACKUP_SUCCESSFUL = new LocalizableMessageDescriptor.Arg2(BackupMessages.class, RESOURCE, "DSBACKUP_BACKUP_SUCCESSFUL_3", 3);
  public static final LocalizableMessageDescriptor.Arg2<Object, Object> DSBACKUP_RESTORE_SUCCESSFUL = new LocalizableMessageDescriptor.Arg2(BackupMessages.class, RESOURCE, "DSBACKUP_RESTORE_SUCCESSFUL_4", 4);
  /**
   * Error during backup takes two arguments, while DSBACKUP_ERROR_DURING_RESTORE takes three.
   */
  public static final LocalizableMessageDescriptor.Arg2<Object, Object> DSBACKUP_ERROR_DURING_BACKUP = new LocalizableMessageDescriptor.Arg2(BackupMessages.class, RESOURCE, "DSBACKUP_ERROR_DURING_BACKUP_5", 5);
  public static final LocalizableMessageDescriptor.Arg0 DSBACKUP_BACKUP_COMPLETED_WITH_ERROR = new LocalizableMessageDescriptor.Arg0(BackupMessages.class, RESOURCE, "DSBACKUP_BACKUP_COMPLETED_WITH_ERROR_6", 6);
  public static final LocalizableMessageDescriptor.Arg0 DSBACKUP_RESTORE_COMPLETED_WITH_ERROR = new LocalizableMessageDescriptor.Arg0(BackupMessages.class, RESOURCE, "DSBACKUP_RESTORE_COMPLETED_WITH_ERROR_7", 7);
  /**
   * One of the few three-argument messages; all three are declared Object, unlike the progress
   * messages below, whose first two are Number.
   */
  public static final LocalizableMessageDescriptor.Arg3<Object, Object, Object> DSBACKUP_ERROR_DURING_RESTORE = new LocalizableMessageDescriptor.Arg3(BackupMessages.class, RESOURCE, "DSBACKUP_ERROR_DURING_RESTORE_8", 8);
  public static final LocalizableMessageDescriptor.Arg1<Object> DSBACKUP_RESTORED_FILE = new LocalizableMessageDescriptor.Arg1(BackupMessages.class, RESOURCE, "DSBACKUP_RESTORED_FILE_9", 9);
  public static final LocalizableMessageDescriptor.Arg0 DSBACKUP_CREATE_FOUND_NO_BACKEND = new LocalizableMessageDescriptor.Arg0(BackupMessages.class, RESOURCE, "DSBACKUP_CREATE_FOUND_NO_BACKEND_10", 10);
  public static final LocalizableMessageDescriptor.Arg0 DSBACKUP_CREATE_INTERRUPTED = new LocalizableMessageDescriptor.Arg0(BackupMessages.class, RESOURCE, "DSBACKUP_CREATE_INTERRUPTED_11", 11);
  /**
   * Takes one argument, while DSBACKUP_NEW_FILES_FOUND just below takes none.
   */
  public static final LocalizableMessageDescriptor.Arg1<Object> DSBACKUP_CANNOT_READ_BACKUP_DIRECTORY_CONTENT = new LocalizableMessageDescriptor.Arg1(BackupMessages.class, RESOURCE, "DSBACKUP_CANNOT_READ_BACKUP_DIRECTORY_CONTENT_12", 12);
  public static final LocalizableMessageDescriptor.Arg0 DSBACKUP_NEW_FILES_FOUND = new LocalizableMessageDescriptor.Arg0(BackupMessages.class, RESOURCE, "DSBACKUP_NEW_FILES_FOUND_13", 13);
  /**
   * The four progress messages, for backup, verify, restore and purge, share the shape
   * Arg3<Number, Number, Object>. Primitive values box to a Number subtype, so passing an int 3, a
   * long 10L and a string gives Integer, Long and String.
   */
  public static final LocalizableMessageDescriptor.Arg3<Number, Number, Object> DSBACKUP_BACKUP_PROGRESS_STATUS = new LocalizableMessageDescriptor.Arg3(BackupMessages.class, RESOURCE, "DSBACKUP_BACKUP_PROGRESS_STATUS_14", 14);
  public static final LocalizableMessageDescriptor.Arg3<Number, Number, Object> DSBACKUP_VERIFY_PROGRESS_STATUS = new LocalizableMessageDescriptor.Arg3(BackupMessages.class, RESOURCE, "DSBACKUP_VERIFY_PROGRESS_STATUS_15", 15);
  public static final LocalizableMessageDescriptor.Arg3<Number, Number, Object> DSBACKUP_RESTORE_PROGRESS_STATUS = new LocalizableMessageDescriptor.Arg3(BackupMessages.class, RESOURCE, "DSBACKUP_RESTORE_PROGRESS_STATUS_16", 16);
  public static final LocalizableMessageDescriptor.Arg3<Number, Number, Object> DSBACKUP_PURGE_PROGRESS_STATUS = new LocalizableMessageDescriptor.Arg3(BackupMessages.class, RESOURCE, "DSBACKUP_PURGE_PROGRESS_STATUS_17", 17);
  /**
   * Both CREATE_REQUESTED_BACKENDS messages take two Object arguments and differ only in key.
   */
  public static final LocalizableMessageDescriptor.Arg2<Object, Object> DSBACKUP_CREATE_REQUESTED_BACKENDS_NOT_ENABLED = new LocalizableMessageDescriptor.Arg2(BackupMessages.class, RESOURCE, "DSBACKUP_CREATE_REQUESTED_BACKENDS_NOT_ENABLED_18", 18);
  public static final LocalizableMessageDescriptor.Arg2<Object, Object> DSBACKUP_CREATE_REQUESTED_BACKENDS_DO_NOT_SUPPORT_BACKUP = new LocalizableMessageDescriptor.Arg2(BackupMessages.class, RESOURCE, "DSBACKUP_CREATE_REQUESTED_BACKENDS_DO_NOT_SUPPORT_BACKUP_19", 19);
  /**
   * Takes one argument, as do the lookup failures that follow, up to
   * DSBACKUP_RESTORE_AMBIGUOUS_BACKUP_ID.
   */
  public static final LocalizableMessageDescriptor.Arg1<Object> DSBACKUP_RESTORE_NO_BACKENDS_WITH_NAME = new LocalizableMessageDescriptor.Arg1(BackupMessages.class, RESOURCE, "DSBACKUP_RESTORE_NO_BACKENDS_WITH_NAME_20", 20);
  public static final LocalizableMessageDescriptor.Arg1<Object> DSBACKUP_BACKUPS_DO_NOT_EXIST = new LocalizableMessageDescriptor.Arg1(BackupMessages.class, RESOURCE, "DSBACKUP_BACKUPS_DO_NOT_EXIST_21", 21);
  public static final LocalizableMessageDescriptor.Arg1<Object> DSBACKUP_CANNOT_FIND_BACKUP_FOR_BACKENDS = new LocalizableMessageDescriptor.Arg1(BackupMessages.class, RESOURCE, "DSBACKUP_CANNOT_FIND_BACKUP_FOR_BACKENDS_22", 22);
  public static final LocalizableMessageDescriptor.Arg1<Object> DSBACKUP_CANNOT_RESTORE_ONLINE = new LocalizableMessageDescriptor.Arg1(BackupMessages.class, RESOURCE, "DSBACKUP_CANNOT_RESTORE_ONLINE_23", 23);
  public static final LocalizableMessageDescriptor.Arg1<Object> DSBACKUP_DIRECTORY_INVALID_NAME = new LocalizableMessageDescriptor.Arg1(BackupMessages.class, RESOURCE, "DSBACKUP_DIRECTORY_INVALID_NAME_24", 24);
  public static final LocalizableMessageDescriptor.Arg1<Object> DSBACKUP_RESTORE_AMBIGUOUS_BACKUP_ID = new LocalizableMessageDescriptor.Arg1(BackupMessages.class, RESOURCE, "DSBACKUP_RESTORE_AMBIGUOUS_BACKUP_ID_25", 25);
  /**
   * Takes two arguments, one more than the single-argument messages around it.
   */
  public static final LocalizableMessageDescriptor.Arg2<Object, Object> DSBACKUP_BACKEND_NAME_OR_BACKUP_ID_ARG_MISSING = new LocalizableMessageDescriptor.Arg2(BackupMessages.class, RESOURCE, "DSBACKUP_BACKEND_NAME_OR_BACKUP_ID_ARG_MISSING_26", 26);
  public static final LocalizableMessageDescriptor.Arg1<Object> DSBACKUP_CANNOT_DELETE_CORRUPTED_FILE = new LocalizableMessageDescriptor.Arg1(BackupMessages.class, RESOURCE, "DSBACKUP_CANNOT_DELETE_CORRUPTED_FILE_27", 27);
  /**
   * The two CLEANUP messages take no arguments.
   */
  public static final LocalizableMessageDescriptor.Arg0 DSBACKUP_CLEANUP_BACKEND_DIRECTORY = new LocalizableMessageDescriptor.Arg0(BackupMessages.class, RESOURCE, "DSBACKUP_CLEANUP_BACKEND_DIRECTORY_28", 28);
  public static final LocalizableMessageDescriptor.Arg0 DSBACKUP_CLEANUP_BACKUP_STORAGE = new LocalizableMessageDescriptor.Arg0(BackupMessages.class, RESOURCE, "DSBACKUP_CLEANUP_BACKUP_STORAGE_29", 29);
  public static final LocalizableMessageDescriptor.Arg0 DSBACKUP_MAC_DOES_NOT_MATCH = new LocalizableMessageDescriptor.Arg0(BackupMessages.class, RESOURCE, "DSBACKUP_MAC_DOES_NOT_MATCH_30", 30);
  public static final LocalizableMessageDescriptor.Arg0 DSBACKUP_UNEXPECTED_CONTENT = new LocalizableMessageDescriptor.Arg0(BackupMessages.class, RESOURCE, "DSBACKUP_UNEXPECTED_CONTENT_31", 31);
  /**
   * The two I/O messages take two and one argument respectively, so the one ending in WITH_FILE
   * takes the extra value.
   */
  public static final LocalizableMessageDescriptor.Arg2<Object, Object> DSBACKUP_IO_EXCEPTION_WITH_FILE = new LocalizableMessageDescriptor.Arg2(BackupMessages.class, RESOURCE, "DSBACKUP_IO_EXCEPTION_WITH_FILE_32", 32);
  public static final LocalizableMessageDescriptor.Arg1<Object> DSBACKUP_IO_EXCEPTION = new LocalizableMessageDescriptor.Arg1(BackupMessages.class, RESOURCE, "DSBACKUP_IO_EXCEPTION_33", 33);
  public static final LocalizableMessageDescriptor.Arg0 DSBACKUP_OPERATION_INTERRUPTED = new LocalizableMessageDescriptor.Arg0(BackupMessages.class, RESOURCE, "DSBACKUP_OPERATION_INTERRUPTED_34", 34);
  /**
   * A corrupted file takes two arguments, while DSBACKUP_FILE_IS_MISSING just below takes one.
   */
  public static final LocalizableMessageDescriptor.Arg2<Object, Object> DSBACKUP_FILE_IS_CORRUPTED = new LocalizableMessageDescriptor.Arg2(BackupMessages.class, RESOURCE, "DSBACKUP_FILE_IS_CORRUPTED_35", 35);
  public static final LocalizableMessageDescriptor.Arg1<Object> DSBACKUP_FILE_IS_MISSING = new LocalizableMessageDescriptor.Arg1(BackupMessages.class, RESOURCE, "DSBACKUP_FILE_IS_MISSING_36", 36);
  /**
   * The two directory checks take no arguments.
   */
  public static final LocalizableMessageDescriptor.Arg0 DSBACKUP_DIRECTORY_DOES_NOT_EXIST = new LocalizableMessageDescriptor.Arg0(BackupMessages.class, RESOURCE, "DSBACKUP_DIRECTORY_DOES_NOT_EXIST_37", 37);
  public static final LocalizableMessageDescriptor.Arg0 DSBACKUP_DIRECTORY_IS_NOT_A_DIRECTORY = new LocalizableMessageDescriptor.Arg0(BackupMessages.class, RESOURCE, "DSBACKUP_DIRECTORY_IS_NOT_A_DIRECTORY_38", 38);
  /**
   * Reading and deleting backend files each take two arguments.
   */
  public static final LocalizableMessageDescriptor.Arg2<Object, Object> DSBACKUP_CANNOT_READ_BACKEND_FILES = new LocalizableMessageDescriptor.Arg2(BackupMessages.class, RESOURCE, "DSBACKUP_CANNOT_READ_BACKEND_FILES_39", 39);
  public static final LocalizableMessageDescriptor.Arg2<Object, Object> DSBACKUP_CANNOT_DELETE_BACKEND_FILES = new LocalizableMessageDescriptor.Arg2(BackupMessages.class, RESOURCE, "DSBACKUP_CANNOT_DELETE_BACKEND_FILES_40", 40);
  /**
   * Takes one argument, while the backend directory create and clean messages around it take two.
   */
  public static final LocalizableMessageDescriptor.Arg1<Object> DSBACKUP_BACKEND_FILES_REMOVED_AFTER_RESTORE_FAILURE = new LocalizableMessageDescriptor.Arg1(BackupMessages.class, RESOURCE, "DSBACKUP_BACKEND_FILES_REMOVED_AFTER_RESTORE_FAILURE_41", 41);
  public static final LocalizableMessageDescriptor.Arg2<Object, Object> DSBACKUP_CANNOT_CREATE_BACKEND_DIRECTORY = new LocalizableMessageDescriptor.Arg2(BackupMessages.class, RESOURCE, "DSBACKUP_CANNOT_CREATE_BACKEND_DIRECTORY_42", 42);
  public static final LocalizableMessageDescriptor.Arg2<Object, Object> DSBACKUP_CANNOT_CLEAN_BACKEND_DIRECTORY_AFTER_RESTORED_FAILED = new LocalizableMessageDescriptor.Arg2(BackupMessages.class, RESOURCE, "DSBACKUP_CANNOT_CLEAN_BACKEND_DIRECTORY_AFTER_RESTORED_FAILED_43", 43);
  public static final LocalizableMessageDescriptor.Arg1<Object> DSBACKUP_BACKUP_ID_ALREADY_EXISTS = new LocalizableMessageDescriptor.Arg1(BackupMessages.class, RESOURCE, "DSBACKUP_BACKUP_ID_ALREADY_EXISTS_44", 44);
  /**
   * Takes two arguments, while the storage access and close messages that follow take one.
   */
  public static final LocalizableMessageDescriptor.Arg2<Object, Object> DSBACKUP_CANNOT_COMPUTE_BACKEND_FILE_FINGERPRINT = new LocalizableMessageDescriptor.Arg2(BackupMessages.class, RESOURCE, "DSBACKUP_CANNOT_COMPUTE_BACKEND_FILE_FINGERPRINT_45", 45);
  public static final LocalizableMessageDescriptor.Arg1<Object> DSBACKUP_UNABLE_TO_ACCESS_BACKUP_STORAGE = new LocalizableMessageDescriptor.Arg1(BackupMessages.class, RESOURCE, "DSBACKUP_UNABLE_TO_ACCESS_BACKUP_STORAGE_46", 46);
  public static final LocalizableMessageDescriptor.Arg1<Object> DSBACKUP_CANNOT_CLOSE_BACKUP_STORAGE = new LocalizableMessageDescriptor.Arg1(BackupMessages.class, RESOURCE, "DSBACKUP_CANNOT_CLOSE_BACKUP_STORAGE_47", 47);
  /**
   * The key literal starts with DS_BACKUP_ rather than DSBACKUP_, and the field name matches it,
   * so that spelling is the one used for lookup; 48 is the last number before the sequence resumes
   * at 51.
   */
  public static final LocalizableMessageDescriptor.Arg1<Object> DS_BACKUP_PLUGIN_NOT_FOUND = new LocalizableMessageDescriptor.Arg1(BackupMessages.class, RESOURCE, "DS_BACKUP_PLUGIN_NOT_FOUND_48", 48);
  /**
   * The suffix and last argument resume at 51 here and keep rising by one to the end.
   */
  public static final LocalizableMessageDescriptor.Arg2<Object, Object> DSBACKUP_CANNOT_DELETE_LOCK_FILE = new LocalizableMessageDescriptor.Arg2(BackupMessages.class, RESOURCE, "DSBACKUP_CANNOT_DELETE_LOCK_FILE_51", 51);
  /**
   * Lock and unlock messages for create and restore all take two Object arguments and differ only
   * in key.
   */
  public static final LocalizableMessageDescriptor.Arg2<Object, Object> DSBACKUP_CREATE_CANNOT_LOCK_BACKEND = new LocalizableMessageDescriptor.Arg2(BackupMessages.class, RESOURCE, "DSBACKUP_CREATE_CANNOT_LOCK_BACKEND_52", 52);
  public static final LocalizableMessageDescriptor.Arg2<Object, Object> DSBACKUP_CREATE_CANNOT_UNLOCK_BACKEND = new LocalizableMessageDescriptor.Arg2(BackupMessages.class, RESOURCE, "DSBACKUP_CREATE_CANNOT_UNLOCK_BACKEND_53", 53);
  public static final LocalizableMessageDescriptor.Arg2<Object, Object> DSBACKUP_RESTORE_CANNOT_LOCK_BACKEND = new LocalizableMessageDescriptor.Arg2(BackupMessages.class, RESOURCE, "DSBACKUP_RESTORE_CANNOT_LOCK_BACKEND_54", 54);
  public static final LocalizableMessageDescriptor.Arg2<Object, Object> DSBACKUP_RESTORE_CANNOT_UNLOCK_BACKEND = new LocalizableMessageDescriptor.Arg2(BackupMessages.class, RESOURCE, "DSBACKUP_RESTORE_CANNOT_UNLOCK_BACKEND_55", 55);
  /**
   * Takes two arguments, the same shape as the lock and unlock messages above it.
   */
  public static final LocalizableMessageDescriptor.Arg2<Object, Object> DSBACKUP_RESTORE_WARN_CANNOT_ACTIVATE_BACKEND = new LocalizableMessageDescriptor.Arg2(BackupMessages.class, RESOURCE, "DSBACKUP_RESTORE_WARN_CANNOT_ACTIVATE_BACKEND_56", 56);
  /**
   * The only Arg1 whose type argument is Number rather than Object, so the declaration limits its
   * single argument to a Number; an int keep count of 5 boxes to Integer.
   */
  public static final LocalizableMessageDescriptor.Arg1<Number> DSBACKUP_PURGE_KEEPCOUNT_ARG_ILLEGAL_VALUE = new LocalizableMessageDescriptor.Arg1(BackupMessages.class, RESOURCE, "DSBACKUP_PURGE_KEEPCOUNT_ARG_ILLEGAL_VALUE_57", 57);
  /**
   * Takes two arguments of static type Object, while DSBACKUP_PURGE_KEEPCOUNT_ARG_ILLEGAL_VALUE
   * above takes one Number.
   */
  public static final LocalizableMessageDescriptor.Arg2<Object, Object> DSBACKUP_PURGE_KEEPCOUNT_ARG_EXCEPTION = new LocalizableMessageDescriptor.Arg2(BackupMessages.class, RESOURCE, "DSBACKUP_PURGE_KEEPCOUNT_ARG_EXCEPTION_58", 58);
  /**
   * General purge errors and purge errors on backend files each take two arguments.
   */
  public static final LocalizableMessageDescriptor.Arg2<Object, Object> DSBACKUP_PURGE_ERROR = new LocalizableMessageDescriptor.Arg2(BackupMessages.class, RESOURCE, "DSBACKUP_PURGE_ERROR_59", 59);
  public static final LocalizableMessageDescriptor.Arg2<Object, Object> DSBACKUP_PURGE_BACKEND_FILES_ERROR = new LocalizableMessageDescriptor.Arg2(BackupMessages.class, RESOURCE, "DSBACKUP_PURGE_BACKEND_FILES_ERROR_60", 60);
  /**
   * Completion with errors and interruption of a purge take no arguments.
   */
  public static final LocalizableMessageDescriptor.Arg0 DSBACKUP_PURGE_COMPLETED_WITH_ERROR = new LocalizableMessageDescriptor.Arg0(BackupMessages.class, RESOURCE, "DSBACKUP_PURGE_COMPLETED_WITH_ERROR_61", 61);
  public static final LocalizableMessageDescriptor.Arg0 DSBACKUP_PURGE_INTERRUPTED = new LocalizableMessageDescriptor.Arg0(BackupMessages.class, RESOURCE, "DSBACKUP_PURGE_INTERRUPTED_62", 62);
  /**
   * Uses 63, the highest number in the class; like every constant from DSBACKUP_BACKUP_STARTS on,
   * its key suffix and last argument are equal.
   */
  public static final LocalizableMessageDescriptor.Arg2<Object, Object> DSBACKUP_STORAGE_PROPERTY_ARG_ONLY_ONE_VALUE = new LocalizableMessageDescriptor.Arg2(BackupMessages.class, RESOURCE, "DSBACKUP_STORAGE_PROPERTY_ARG_ONLY_ONE_VALUE_63", 63);
}
