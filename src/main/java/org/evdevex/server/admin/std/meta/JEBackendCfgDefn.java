package org.evdevex.server.admin.std.meta;

import java.util.Collection;
import java.util.SortedSet;

import org.evdevex.server.admin.AdministratorAction;
import org.evdevex.server.admin.BooleanPropertyDefinition;
import org.evdevex.server.admin.ClassPropertyDefinition;
import org.evdevex.server.admin.DNPropertyDefinition;
import org.evdevex.server.admin.DefaultBehaviorException;
import org.evdevex.server.admin.DefaultBehaviorProvider;
import org.evdevex.server.admin.DefinedDefaultBehaviorProvider;
import org.evdevex.server.admin.DefinitionDecodingException;
import org.evdevex.server.admin.DurationPropertyDefinition;
import org.evdevex.server.admin.EnumPropertyDefinition;
import org.evdevex.server.admin.InstantiableRelationDefinition;
import org.evdevex.server.admin.IntegerPropertyDefinition;
import org.evdevex.server.admin.ManagedObjectAlreadyExistsException;
import org.evdevex.server.admin.ManagedObjectDefinition;
import org.evdevex.server.admin.ManagedObjectNotFoundException;
import org.evdevex.server.admin.PropertyIsReadOnlyException;
import org.evdevex.server.admin.PropertyOption;
import org.evdevex.server.admin.PropertyProvider;
import org.evdevex.server.admin.SizePropertyDefinition;
import org.evdevex.server.admin.StringPropertyDefinition;
import org.evdevex.server.admin.Tag;
import org.evdevex.server.admin.UndefinedDefaultBehaviorProvider;
import org.evdevex.server.admin.client.AuthorizationException;
import org.evdevex.server.admin.client.CommunicationException;
import org.evdevex.server.admin.client.ConcurrentModificationException;
import org.evdevex.server.admin.client.IllegalManagedObjectNameException;
import org.evdevex.server.admin.client.ManagedObject;
import org.evdevex.server.admin.client.ManagedObjectDecodingException;
import org.evdevex.server.admin.client.MissingMandatoryPropertiesException;
import org.evdevex.server.admin.client.OperationRejectedException;
import org.evdevex.server.admin.server.ConfigurationAddListener;
import org.evdevex.server.admin.server.ConfigurationChangeListener;
import org.evdevex.server.admin.server.ConfigurationDeleteListener;
import org.evdevex.server.admin.server.ServerManagedObject;
import org.evdevex.server.admin.std.client.JEBackendCfgClient;
import org.evdevex.server.admin.std.client.JEIndexCfgClient;
import org.evdevex.server.admin.std.client.VLVJEIndexCfgClient;
import org.evdevex.server.admin.std.server.BackendCfg;
import org.evdevex.server.admin.std.server.JEBackendCfg;
import org.evdevex.server.admin.std.server.JEIndexCfg;
import org.evdevex.server.admin.std.server.VLVJEIndexCfg;
import org.evdevex.server.config.ConfigException;
import org.evdevex.server.types.DN;

/**
 * An interface for querying the Berkeley DB Java Edition Backend
 * managed object definition meta information.
 * <p>
 * Berkeley DB Java Edition Backend.
 */
public final class JEBackendCfgDefn
  extends ManagedObjectDefinition<JEBackendCfgClient, JEBackendCfg> {

  // The singleton configuration definition instance.
  private static final JEBackendCfgDefn INSTANCE = new JEBackendCfgDefn();



  // The "backend-class" property definition.
  private static final ClassPropertyDefinition PD_BACKEND_CLASS;



  // The "backend-compact-encoding" property definition.
  private static final BooleanPropertyDefinition PD_BACKEND_COMPACT_ENCODING;



  // The "backend-deadlock-retry-limit" property definition.
  private static final IntegerPropertyDefinition
      PD_BACKEND_DEADLOCK_RETRY_LIMIT;



  // The "backend-directory" property definition.
  private static final StringPropertyDefinition PD_BACKEND_DIRECTORY;



  // The "backend-entries-compressed" property definition.
  private static final BooleanPropertyDefinition
      PD_BACKEND_ENTRIES_COMPRESSED;



  // The "backend-import-buffer-size" property definition.
  private static final SizePropertyDefinition
      PD_BACKEND_IMPORT_BUFFER_SIZE;



  // The "backend-import-pass-size" property definition.
  private static final IntegerPropertyDefinition
      PD_BACKEND_IMPORT_PASS_SIZE;



  // The "backend-import-queue-size" property definition.
  private static final IntegerPropertyDefinition
      PD_BACKEND_IMPORT_QUEUE_SIZE;



  // The "backend-import-temp-directory" property definition.
  private static final StringPropertyDefinition
      PD_BACKEND_IMPORT_TEMP_DIRECTORY;



  // The "backend-import-thread-count" property definition.
  private static final IntegerPropertyDefinition
      PD_BACKEND_IMPORT_THREAD_COUNT;



  // The "backend-index-entry-limit" property definition.
  private static final IntegerPropertyDefinition
      PD_BACKEND_INDEX_ENTRY_LIMIT;



  // The "backend-mode" property definition.
  private static final StringPropertyDefinition PD_BACKEND_MODE;



  // The "backend-preload-time-limit" property definition.
  private static final DurationPropertyDefinition
      PD_BACKEND_PRELOAD_TIME_LIMIT;



  // The "backend-subtree-delete-batch-size" property definition.
  private static final IntegerPropertyDefinition
      PD_BACKEND_SUBTREE_DELETE_BATCH_SIZE;



  // The "backend-subtree-delete-size-limit" property definition.
  private static final IntegerPropertyDefinition
      PD_BACKEND_SUBTREE_DELETE_SIZE_LIMIT;



  // The "database-cache-percent" property definition.
  private static final IntegerPropertyDefinition PD_DATABASE_CACHE_PERCENT;



  // The "database-cache-size" property definition.
  private static final SizePropertyDefinition PD_DATABASE_CACHE_SIZE;



  // The "database-checkpointer-bytes-interval" property definition.
  private static final SizePropertyDefinition
      PD_DATABASE_CHECKPOINTER_BYTES_INTERVAL;



  // The "database-checkpointer-wakeup-interval" property definition.
  private static final DurationPropertyDefinition
      PD_DATABASE_CHECKPOINTER_WAKEUP_INTERVAL;



  // The "database-cleaner-min-utilization" property definition.
  private static final IntegerPropertyDefinition
      PD_DATABASE_CLEANER_MIN_UTILIZATION;



  // The "database-cleaner-num-threads" property definition.
  private static final IntegerPropertyDefinition
      PD_DATABASE_CLEANER_NUM_THREADS;



  // The "database-evictor-lru-only" property definition.
  private static final BooleanPropertyDefinition PD_DATABASE_EVICTOR_LRU_ONLY;



  // The "database-evictor-nodes-per-scan" property definition.
  private static final IntegerPropertyDefinition
      PD_DATABASE_EVICTOR_NODES_PER_SCAN;



  // The "database-lock-num-lock-tables" property definition.
  private static final IntegerPropertyDefinition
      PD_DATABASE_LOCK_NUM_LOCK_TABLES;



  // The "database-log-file-max" property definition.
  private static final SizePropertyDefinition PD_DATABASE_LOG_FILE_MAX;



  // The "database-logging-file-handler-on" property definition.
  private static final BooleanPropertyDefinition
      PD_DATABASE_LOGGING_FILE_HANDLER_ON;



  // The "database-logging-level" property definition.
  private static final StringPropertyDefinition PD_DATABASE_LOGGING_LEVEL;



  // The "database-run-cleaner" property definition.
  private static final BooleanPropertyDefinition PD_DATABASE_RUN_CLEANER;



  // The "database-txn-no-sync" property definition.
  private static final BooleanPropertyDefinition PD_DATABASE_TXN_NO_SYNC;



  // The "database-txn-write-no-sync" property definition.
  private static final BooleanPropertyDefinition PD_DATABASE_TXN_WRITE_NO_SYNC;



  // The "je-indexes" relation definition.
  private static final InstantiableRelationDefinition<JEIndexCfgClient,
      JEIndexCfg> RD_JE_INDEXES;



  // The "vlv-je-indexes" relation definition.
  private static final InstantiableRelationDefinition<VLVJEIndexCfgClient,
      VLVJEIndexCfg> RD_VLV_JE_INDEXES;



  // Build the "backend-class" property definition.
  static {
    // The static blocks run in the order they appear, after the field initializer above has
    // assigned INSTANCE. Every block passes INSTANCE to its builder and registers the result with
    // it. INSTANCE must therefore stay declared before the first block; if it were moved below,
    // these blocks would read null. Each PD_ and RD_ field is static final, so the compiler
    // requires that exactly one block assigns it.
    ClassPropertyDefinition.Builder builder =
        ClassPropertyDefinition.createBuilder(INSTANCE, "backend-class");
    builder.setOption(PropertyOption.MANDATORY);
    // A change to the backend class is tagged as needing a component restart before it takes
    // effect.
    builder.setAdministratorAction(
        new AdministratorAction(AdministratorAction.Type.COMPONENT_RESTART,
           INSTANCE, "backend-class"));
    // backend-class is mandatory, yet it has a defined default. A new JE backend therefore gets
    // this class name unless another is given. The default must keep passing the addInstanceOf
    // check below.
    DefaultBehaviorProvider<String> provider =
        new DefinedDefaultBehaviorProvider<String>(
            "org.evdevex.server.backends.jeb.BackendImpl");
    builder.setDefaultBehaviorProvider(provider);
    // Any configured class must be an instance of org.evdevex.server.api.Backend. This matches the
    // getter's javadoc, and the default class name above must satisfy it too.
    builder.addInstanceOf("org.evdevex.server.api.Backend");
    PD_BACKEND_CLASS = builder.getInstance();
    // All setters on the builder run before getInstance(). The built definition is then registered
    // with INSTANCE, and that registered definition is what the getters return.
    INSTANCE.registerPropertyDefinition(PD_BACKEND_CLASS);
  }



  // Build the "backend-compact-encoding" property definition.
  static {
    BooleanPropertyDefinition.Builder builder =
        BooleanPropertyDefinition.createBuilder(INSTANCE, "backend-compact-encoding");
    builder.setAdministratorAction(
        new AdministratorAction(AdministratorAction.Type.OTHER, INSTANCE,
           "backend-compact-encoding"));
    // Defaults are written as strings and decoded by each property's definition. For example,
    // "true" becomes a Boolean, and "256mb" elsewhere becomes a byte count.
    DefaultBehaviorProvider<Boolean> provider =
        new DefinedDefaultBehaviorProvider<Boolean>("true");
    builder.setDefaultBehaviorProvider(provider);
    PD_BACKEND_COMPACT_ENCODING = builder.getInstance();
    INSTANCE.registerPropertyDefinition(PD_BACKEND_COMPACT_ENCODING);
  }



  // Build the "backend-deadlock-retry-limit" property definition.
  static {
    IntegerPropertyDefinition.Builder builder =
        IntegerPropertyDefinition.createBuilder(INSTANCE, "backend-deadlock-retry-limit");
    // The NONE action marks this property as needing no administrator action after a change.
    builder.setAdministratorAction(
        new AdministratorAction(AdministratorAction.Type.NONE, INSTANCE,
           "backend-deadlock-retry-limit"));
    DefaultBehaviorProvider<Integer> provider =
        new DefinedDefaultBehaviorProvider<Integer>("10");
    builder.setDefaultBehaviorProvider(provider);
    // Zero is allowed and there is no upper limit. The default is 10 retries.
    builder.setLowerLimit(0);
    PD_BACKEND_DEADLOCK_RETRY_LIMIT = builder.getInstance();
    INSTANCE.registerPropertyDefinition(PD_BACKEND_DEADLOCK_RETRY_LIMIT);
  }



  // Build the "backend-directory" property definition.
  static {
    StringPropertyDefinition.Builder builder =
        StringPropertyDefinition.createBuilder(INSTANCE, "backend-directory");
    builder.setOption(PropertyOption.MANDATORY);
    builder.setAdministratorAction(
        new AdministratorAction(AdministratorAction.Type.COMPONENT_RESTART,
           INSTANCE, "backend-directory"));
    // This property is mandatory and its default is undefined, so no value is filled in
    // automatically. A client has to set the directory before commit, or the commit can end in
    // MissingMandatoryPropertiesException.
    DefaultBehaviorProvider<String> provider =
        new UndefinedDefaultBehaviorProvider<String>();
    builder.setDefaultBehaviorProvider(provider);
    PD_BACKEND_DIRECTORY = builder.getInstance();
    INSTANCE.registerPropertyDefinition(PD_BACKEND_DIRECTORY);
  }



  // Build the "backend-entries-compressed" property definition.
  static {
    BooleanPropertyDefinition.Builder builder =
        BooleanPropertyDefinition.createBuilder(INSTANCE, "backend-entries-compressed");
    builder.setAdministratorAction(
        new AdministratorAction(AdministratorAction.Type.OTHER, INSTANCE,
           "backend-entries-compressed"));
    DefaultBehaviorProvider<Boolean> provider =
        new DefinedDefaultBehaviorProvider<Boolean>("false");
    builder.setDefaultBehaviorProvider(provider);
    PD_BACKEND_ENTRIES_COMPRESSED = builder.getInstance();
    INSTANCE.registerPropertyDefinition(PD_BACKEND_ENTRIES_COMPRESSED);
  }



  // Build the "backend-import-buffer-size" property definition.
  static {
    SizePropertyDefinition.Builder builder =
        SizePropertyDefinition.createBuilder(INSTANCE, "backend-import-buffer-size");
    builder.setAdministratorAction(
        new AdministratorAction(AdministratorAction.Type.OTHER, INSTANCE,
           "backend-import-buffer-size"));
    DefaultBehaviorProvider<Long> provider =
        new DefinedDefaultBehaviorProvider<Long>("256mb");
    builder.setDefaultBehaviorProvider(provider);
    // The floor is 10mb and there is no ceiling. The default of 256mb reads back as a byte count
    // in a long.
    builder.setLowerLimit("10mb");
    PD_BACKEND_IMPORT_BUFFER_SIZE = builder.getInstance();
    INSTANCE.registerPropertyDefinition(PD_BACKEND_IMPORT_BUFFER_SIZE);
  }



  // Build the "backend-import-pass-size" property definition.
  static {
    IntegerPropertyDefinition.Builder builder =
        IntegerPropertyDefinition.createBuilder(INSTANCE, "backend-import-pass-size");
    builder.setAdministratorAction(
        new AdministratorAction(AdministratorAction.Type.OTHER, INSTANCE,
           "backend-import-pass-size"));
    DefaultBehaviorProvider<Integer> provider =
        new DefinedDefaultBehaviorProvider<Integer>("0");
    builder.setDefaultBehaviorProvider(provider);
    // The upper limit equals Integer.MAX_VALUE, the largest int, so it narrows nothing. In effect
    // only the lower bound of 0 applies. The default is 0.
    builder.setUpperLimit(Integer.MAX_VALUE);
    builder.setLowerLimit(0);
    PD_BACKEND_IMPORT_PASS_SIZE = builder.getInstance();
    INSTANCE.registerPropertyDefinition(PD_BACKEND_IMPORT_PASS_SIZE);
  }



  // Build the "backend-import-queue-size" property definition.
  static {
    IntegerPropertyDefinition.Builder builder =
        IntegerPropertyDefinition.createBuilder(INSTANCE, "backend-import-queue-size");
    builder.setAdministratorAction(
        new AdministratorAction(AdministratorAction.Type.OTHER, INSTANCE,
           "backend-import-queue-size"));
    DefaultBehaviorProvider<Integer> provider =
        new DefinedDefaultBehaviorProvider<Integer>("100");
    builder.setDefaultBehaviorProvider(provider);
    // The lower limit of 1 rejects an empty queue. No upper limit is set.
    builder.setLowerLimit(1);
    PD_BACKEND_IMPORT_QUEUE_SIZE = builder.getInstance();
    INSTANCE.registerPropertyDefinition(PD_BACKEND_IMPORT_QUEUE_SIZE);
  }



  // Build the "backend-import-temp-directory" property definition.
  static {
    StringPropertyDefinition.Builder builder =
        StringPropertyDefinition.createBuilder(INSTANCE, "backend-import-temp-directory");
    builder.setOption(PropertyOption.MANDATORY);
    builder.setAdministratorAction(
        new AdministratorAction(AdministratorAction.Type.OTHER, INSTANCE,
           "backend-import-temp-directory"));
    // Like backend-directory, this property is mandatory with no default and must be set
    // explicitly before commit. Unlike backend-directory, a change is tagged OTHER rather than
    // needing a component restart.
    DefaultBehaviorProvider<String> provider =
        new UndefinedDefaultBehaviorProvider<String>();
    builder.setDefaultBehaviorProvider(provider);
    PD_BACKEND_IMPORT_TEMP_DIRECTORY = builder.getInstance();
    INSTANCE.registerPropertyDefinition(PD_BACKEND_IMPORT_TEMP_DIRECTORY);
  }



  // Build the "backend-import-thread-count" property definition.
  static {
    IntegerPropertyDefinition.Builder builder =
        IntegerPropertyDefinition.createBuilder(INSTANCE, "backend-import-thread-count");
    builder.setAdministratorAction(
        new AdministratorAction(AdministratorAction.Type.OTHER, INSTANCE,
           "backend-import-thread-count"));
    DefaultBehaviorProvider<Integer> provider =
        new DefinedDefaultBehaviorProvider<Integer>("8");
    builder.setDefaultBehaviorProvider(provider);
    // At least one import worker thread is required. No upper limit is set, and the default is 8.
    builder.setLowerLimit(1);
    PD_BACKEND_IMPORT_THREAD_COUNT = builder.getInstance();
    INSTANCE.registerPropertyDefinition(PD_BACKEND_IMPORT_THREAD_COUNT);
  }



  // Build the "backend-index-entry-limit" property definition.
  static {
    IntegerPropertyDefinition.Builder builder =
        IntegerPropertyDefinition.createBuilder(INSTANCE, "backend-index-entry-limit");
    builder.setAdministratorAction(
        new AdministratorAction(AdministratorAction.Type.OTHER, INSTANCE,
           "backend-index-entry-limit"));
    DefaultBehaviorProvider<Integer> provider =
        new DefinedDefaultBehaviorProvider<Integer>("4000");
    builder.setDefaultBehaviorProvider(provider);
    // This is bounded only below, at 0, with a default of 4000. Per the getter's javadoc,
    // individual indexes may override this value.
    builder.setLowerLimit(0);
    PD_BACKEND_INDEX_ENTRY_LIMIT = builder.getInstance();
    INSTANCE.registerPropertyDefinition(PD_BACKEND_INDEX_ENTRY_LIMIT);
  }



  // Build the "backend-mode" property definition.
  static {
    StringPropertyDefinition.Builder builder =
        StringPropertyDefinition.createBuilder(INSTANCE, "backend-mode");
    // backend-mode is tagged SERVER_RESTART, so a change is flagged as needing a whole server
    // restart rather than only a backend restart.
    builder.setAdministratorAction(
        new AdministratorAction(AdministratorAction.Type.SERVER_RESTART,
           INSTANCE, "backend-mode"));
    DefaultBehaviorProvider<String> provider =
        new DefinedDefaultBehaviorProvider<String>("700");
    builder.setDefaultBehaviorProvider(provider);
    // Only three octal digits with a leading 7 are accepted, so values run from 700 to 777. The
    // default "700" passes. Values such as 800 or 70 do not. "MODE" is the usage text paired with
    // the pattern.
    builder.setPattern("7[0-7][0-7]", "MODE");
    PD_BACKEND_MODE = builder.getInstance();
    INSTANCE.registerPropertyDefinition(PD_BACKEND_MODE);
  }



  // Build the "backend-preload-time-limit" property definition.
  static {
    DurationPropertyDefinition.Builder builder =
        DurationPropertyDefinition.createBuilder(INSTANCE, "backend-preload-time-limit");
    builder.setAdministratorAction(
        new AdministratorAction(AdministratorAction.Type.NONE, INSTANCE,
           "backend-preload-time-limit"));
    DefaultBehaviorProvider<Long> provider =
        new DefinedDefaultBehaviorProvider<Long>("0s");
    builder.setDefaultBehaviorProvider(provider);
    // Durations here are held in milliseconds. The default "0s" decodes to 0 ms, and the lower
    // limit "0" is also 0 ms, so zero is allowed. Per the getter's javadoc, zero means the preload
    // has no time limit. getBackendPreloadTimeLimit returns milliseconds, so a setting of "2s"
    // reads back as 2000.
    builder.setBaseUnit("ms");
    builder.setLowerLimit("0");
    PD_BACKEND_PRELOAD_TIME_LIMIT = builder.getInstance();
    INSTANCE.registerPropertyDefinition(PD_BACKEND_PRELOAD_TIME_LIMIT);
  }



  // Build the "backend-subtree-delete-batch-size" property definition.
  static {
    IntegerPropertyDefinition.Builder builder =
        IntegerPropertyDefinition.createBuilder(INSTANCE, "backend-subtree-delete-batch-size");
    builder.setAdministratorAction(
        new AdministratorAction(AdministratorAction.Type.NONE, INSTANCE,
           "backend-subtree-delete-batch-size"));
    DefaultBehaviorProvider<Integer> provider =
        new DefinedDefaultBehaviorProvider<Integer>("5000");
    builder.setDefaultBehaviorProvider(provider);
    // The batch size and the size limit below are each bounded on their own. Nothing here ties the
    // 5000 batch default to the 100000 limit default.
    builder.setLowerLimit(0);
    PD_BACKEND_SUBTREE_DELETE_BATCH_SIZE = builder.getInstance();
    INSTANCE.registerPropertyDefinition(PD_BACKEND_SUBTREE_DELETE_BATCH_SIZE);
  }



  // Build the "backend-subtree-delete-size-limit" property definition.
  static {
    IntegerPropertyDefinition.Builder builder =
        IntegerPropertyDefinition.createBuilder(INSTANCE, "backend-subtree-delete-size-limit");
    builder.setAdministratorAction(
        new AdministratorAction(AdministratorAction.Type.NONE, INSTANCE,
           "backend-subtree-delete-size-limit"));
    DefaultBehaviorProvider<Integer> provider =
        new DefinedDefaultBehaviorProvider<Integer>("100000");
    builder.setDefaultBehaviorProvider(provider);
    // Zero is accepted and there is no upper limit. The default is 100000 entries.
    builder.setLowerLimit(0);
    PD_BACKEND_SUBTREE_DELETE_SIZE_LIMIT = builder.getInstance();
    INSTANCE.registerPropertyDefinition(PD_BACKEND_SUBTREE_DELETE_SIZE_LIMIT);
  }



  // Build the "database-cache-percent" property definition.
  static {
    IntegerPropertyDefinition.Builder builder =
        IntegerPropertyDefinition.createBuilder(INSTANCE, "database-cache-percent");
    builder.setAdministratorAction(
        new AdministratorAction(AdministratorAction.Type.NONE, INSTANCE,
           "database-cache-percent"));
    DefaultBehaviorProvider<Integer> provider =
        new DefinedDefaultBehaviorProvider<Integer>("10");
    builder.setDefaultBehaviorProvider(provider);
    // The cache percentage must lie between 1 and 90, with a default of 10. Both 0 and 91 are
    // rejected.
    builder.setUpperLimit(90);
    builder.setLowerLimit(1);
    PD_DATABASE_CACHE_PERCENT = builder.getInstance();
    INSTANCE.registerPropertyDefinition(PD_DATABASE_CACHE_PERCENT);
  }



  // Build the "database-cache-size" property definition.
  static {
    SizePropertyDefinition.Builder builder =
        SizePropertyDefinition.createBuilder(INSTANCE, "database-cache-size");
    builder.setAdministratorAction(
        new AdministratorAction(AdministratorAction.Type.NONE, INSTANCE,
           "database-cache-size"));
    DefaultBehaviorProvider<Long> provider =
        new DefinedDefaultBehaviorProvider<Long>("0 MB");
    builder.setDefaultBehaviorProvider(provider);
    builder.setLowerLimit("0 MB");
    PD_DATABASE_CACHE_SIZE = builder.getInstance();
    INSTANCE.registerPropertyDefinition(PD_DATABASE_CACHE_SIZE);
  }



  // Build the "database-checkpointer-bytes-interval" property definition.
  static {
    SizePropertyDefinition.Builder builder =
        SizePropertyDefinition.createBuilder(INSTANCE, "database-checkpointer-bytes-interval");
    // Like backend-mode, a new checkpoint byte interval is tagged as needing a server restart.
    builder.setAdministratorAction(
        new AdministratorAction(AdministratorAction.Type.SERVER_RESTART, INSTANCE,
           "database-checkpointer-bytes-interval"));
    DefaultBehaviorProvider<Long> provider =
        new DefinedDefaultBehaviorProvider<Long>("20mb");
    builder.setDefaultBehaviorProvider(provider);
    // The upper limit is 9223372036854775807 bytes, which is Long.MAX_VALUE. That is the whole
    // positive range of the long the getter returns, so only the lower limit of 0 bytes narrows
    // it. Per the getter's javadoc, 0 means no byte limit. The default is 20mb.
    builder.setUpperLimit("9223372036854775807b");
    builder.setLowerLimit("0b");
    PD_DATABASE_CHECKPOINTER_BYTES_INTERVAL = builder.getInstance();
    INSTANCE.registerPropertyDefinition(PD_DATABASE_CHECKPOINTER_BYTES_INTERVAL);
  }



  // Build the "database-checkpointer-wakeup-interval" property definition.
  static {
    DurationPropertyDefinition.Builder builder =
        DurationPropertyDefinition.createBuilder(INSTANCE, "database-checkpointer-wakeup-interval");
    builder.setAdministratorAction(
        new AdministratorAction(AdministratorAction.Type.COMPONENT_RESTART,
           INSTANCE, "database-checkpointer-wakeup-interval"));
    DefaultBehaviorProvider<Long> provider =
        new DefinedDefaultBehaviorProvider<Long>("30s");
    builder.setDefaultBehaviorProvider(provider);
    // The base unit is seconds, so the bare limits "1" and "4294" mean 1 s and 4294 s, roughly
    // 71.5 minutes. Zero is rejected. The default "30s" reads back from
    // getDatabaseCheckpointerWakeupInterval as 30.
    builder.setBaseUnit("s");
    builder.setUpperLimit("4294");
    builder.setLowerLimit("1");
    PD_DATABASE_CHECKPOINTER_WAKEUP_INTERVAL = builder.getInstance();
    INSTANCE.registerPropertyDefinition(PD_DATABASE_CHECKPOINTER_WAKEUP_INTERVAL);
  }



  // Build the "database-cleaner-min-utilization" property definition.
  static {
    IntegerPropertyDefinition.Builder builder =
        IntegerPropertyDefinition.createBuilder(INSTANCE, "database-cleaner-min-utilization");
    builder.setAdministratorAction(
        new AdministratorAction(AdministratorAction.Type.NONE, INSTANCE,
           "database-cleaner-min-utilization"));
    DefaultBehaviorProvider<Integer> provider =
        new DefinedDefaultBehaviorProvider<Integer>("75");
    builder.setDefaultBehaviorProvider(provider);
    // The cleaner target percentage may be 0 through 90, with a default of 75.
    builder.setUpperLimit(90);
    builder.setLowerLimit(0);
    PD_DATABASE_CLEANER_MIN_UTILIZATION = builder.getInstance();
    INSTANCE.registerPropertyDefinition(PD_DATABASE_CLEANER_MIN_UTILIZATION);
  }



  // Build the "database-cleaner-num-threads" property definition.
  static {
    IntegerPropertyDefinition.Builder builder =
        IntegerPropertyDefinition.createBuilder(INSTANCE, "database-cleaner-num-threads");
    builder.setAdministratorAction(
        new AdministratorAction(AdministratorAction.Type.NONE, INSTANCE,
           "database-cleaner-num-threads"));
    DefaultBehaviorProvider<Integer> provider =
        new DefinedDefaultBehaviorProvider<Integer>("1");
    builder.setDefaultBehaviorProvider(provider);
    // At least one cleaner thread is required. No upper limit is set, and the default is 1.
    builder.setLowerLimit(1);
    PD_DATABASE_CLEANER_NUM_THREADS = builder.getInstance();
    INSTANCE.registerPropertyDefinition(PD_DATABASE_CLEANER_NUM_THREADS);
  }



  // Build the "database-evictor-lru-only" property definition.
  static {
    BooleanPropertyDefinition.Builder builder =
        BooleanPropertyDefinition.createBuilder(INSTANCE, "database-evictor-lru-only");
    builder.setAdministratorAction(
        new AdministratorAction(AdministratorAction.Type.COMPONENT_RESTART, INSTANCE,
           "database-evictor-lru-only"));
    DefaultBehaviorProvider<Boolean> provider =
        new DefinedDefaultBehaviorProvider<Boolean>("true");
    builder.setDefaultBehaviorProvider(provider);
    PD_DATABASE_EVICTOR_LRU_ONLY = builder.getInstance();
    INSTANCE.registerPropertyDefinition(PD_DATABASE_EVICTOR_LRU_ONLY);
  }



  // Build the "database-evictor-nodes-per-scan" property definition.
  static {
    IntegerPropertyDefinition.Builder builder =
        IntegerPropertyDefinition.createBuilder(INSTANCE, "database-evictor-nodes-per-scan");
    builder.setAdministratorAction(
        new AdministratorAction(AdministratorAction.Type.COMPONENT_RESTART,
           INSTANCE, "database-evictor-nodes-per-scan"));
    DefaultBehaviorProvider<Integer> provider =
        new DefinedDefaultBehaviorProvider<Integer>("10");
    builder.setDefaultBehaviorProvider(provider);
    // The evictor sample size is bounded to 1 through 1000, with a default of 10.
    builder.setUpperLimit(1000);
    builder.setLowerLimit(1);
    PD_DATABASE_EVICTOR_NODES_PER_SCAN = builder.getInstance();
    INSTANCE.registerPropertyDefinition(PD_DATABASE_EVICTOR_NODES_PER_SCAN);
  }



  // Build the "database-lock-num-lock-tables" property definition.
  static {
    IntegerPropertyDefinition.Builder builder =
        IntegerPropertyDefinition.createBuilder(INSTANCE, "database-lock-num-lock-tables");
    builder.setAdministratorAction(
        new AdministratorAction(AdministratorAction.Type.COMPONENT_RESTART,
           INSTANCE, "database-lock-num-lock-tables"));
    DefaultBehaviorProvider<Integer> provider =
        new DefinedDefaultBehaviorProvider<Integer>("19");
    builder.setDefaultBehaviorProvider(provider);
    // 32767 is Short.MAX_VALUE, so the lock table count runs from 1 to 32767, with a default of
    // 19.
    builder.setUpperLimit(32767);
    builder.setLowerLimit(1);
    PD_DATABASE_LOCK_NUM_LOCK_TABLES = builder.getInstance();
    INSTANCE.registerPropertyDefinition(PD_DATABASE_LOCK_NUM_LOCK_TABLES);
  }



  // Build the "database-log-file-max" property definition.
  static {
    SizePropertyDefinition.Builder builder =
        SizePropertyDefinition.createBuilder(INSTANCE, "database-log-file-max");
    builder.setAdministratorAction(
        new AdministratorAction(AdministratorAction.Type.COMPONENT_RESTART,
           INSTANCE, "database-log-file-max"));
    DefaultBehaviorProvider<Long> provider =
        new DefinedDefaultBehaviorProvider<Long>("50mb");
    builder.setDefaultBehaviorProvider(provider);
    // The default of 50mb lies between the 1mb floor and the 4gib ceiling. 4 GiB is 4,294,967,296
    // bytes, which is above Integer.MAX_VALUE (2,147,483,647). That is why the getter returns a
    // long.
    builder.setUpperLimit("4gib");
    builder.setLowerLimit("1mb");
    PD_DATABASE_LOG_FILE_MAX = builder.getInstance();
    INSTANCE.registerPropertyDefinition(PD_DATABASE_LOG_FILE_MAX);
  }



  // Build the "database-logging-file-handler-on" property definition.
  static {
    BooleanPropertyDefinition.Builder builder =
        BooleanPropertyDefinition.createBuilder(INSTANCE, "database-logging-file-handler-on");
    builder.setAdministratorAction(
        new AdministratorAction(AdministratorAction.Type.COMPONENT_RESTART,
           INSTANCE, "database-logging-file-handler-on"));
    DefaultBehaviorProvider<Boolean> provider =
        new DefinedDefaultBehaviorProvider<Boolean>("true");
    builder.setDefaultBehaviorProvider(provider);
    PD_DATABASE_LOGGING_FILE_HANDLER_ON = builder.getInstance();
    INSTANCE.registerPropertyDefinition(PD_DATABASE_LOGGING_FILE_HANDLER_ON);
  }



  // Build the "database-logging-level" property definition.
  static {
    StringPropertyDefinition.Builder builder =
        StringPropertyDefinition.createBuilder(INSTANCE, "database-logging-level");
    builder.setAdministratorAction(
        new AdministratorAction(AdministratorAction.Type.COMPONENT_RESTART,
           INSTANCE, "database-logging-level"));
    DefaultBehaviorProvider<String> provider =
        new DefinedDefaultBehaviorProvider<String>("CONFIG");
    builder.setDefaultBehaviorProvider(provider);
    PD_DATABASE_LOGGING_LEVEL = builder.getInstance();
    INSTANCE.registerPropertyDefinition(PD_DATABASE_LOGGING_LEVEL);
  }



  // Build the "database-run-cleaner" property definition.
  static {
    BooleanPropertyDefinition.Builder builder =
        BooleanPropertyDefinition.createBuilder(INSTANCE, "database-run-cleaner");
    builder.setAdministratorAction(
        new AdministratorAction(AdministratorAction.Type.NONE, INSTANCE,
           "database-run-cleaner"));
    DefaultBehaviorProvider<Boolean> provider =
        new DefinedDefaultBehaviorProvider<Boolean>("true");
    builder.setDefaultBehaviorProvider(provider);
    PD_DATABASE_RUN_CLEANER = builder.getInstance();
    INSTANCE.registerPropertyDefinition(PD_DATABASE_RUN_CLEANER);
  }



  // Build the "database-txn-no-sync" property definition.
  static {
    BooleanPropertyDefinition.Builder builder =
        BooleanPropertyDefinition.createBuilder(INSTANCE, "database-txn-no-sync");
    builder.setAdministratorAction(
        new AdministratorAction(AdministratorAction.Type.NONE, INSTANCE,
           "database-txn-no-sync"));
    DefaultBehaviorProvider<Boolean> provider =
        new DefinedDefaultBehaviorProvider<Boolean>("false");
    builder.setDefaultBehaviorProvider(provider);
    PD_DATABASE_TXN_NO_SYNC = builder.getInstance();
    INSTANCE.registerPropertyDefinition(PD_DATABASE_TXN_NO_SYNC);
  }



  // Build the "database-txn-write-no-sync" property definition.
  static {
    BooleanPropertyDefinition.Builder builder =
        BooleanPropertyDefinition.createBuilder(INSTANCE, "database-txn-write-no-sync");
    builder.setAdministratorAction(
        new AdministratorAction(AdministratorAction.Type.NONE, INSTANCE,
           "database-txn-write-no-sync"));
    DefaultBehaviorProvider<Boolean> provider =
        new DefinedDefaultBehaviorProvider<Boolean>("true");
    builder.setDefaultBehaviorProvider(provider);
    PD_DATABASE_TXN_WRITE_NO_SYNC = builder.getInstance();
    INSTANCE.registerPropertyDefinition(PD_DATABASE_TXN_WRITE_NO_SYNC);
  }



  // Build the "je-indexes" relation definition.
  static {
    InstantiableRelationDefinition.Builder<JEIndexCfgClient, JEIndexCfg>
        builder = new InstantiableRelationDefinition.Builder<JEIndexCfgClient, JEIndexCfg>(INSTANCE, "je-index",
            "je-indexes", JEIndexCfgDefn.getInstance());
    // Child JE index objects are named by JEIndexCfgDefn's index-attribute property, so a child's
    // name is its index attribute value. Calling JEIndexCfgDefn.getInstance() here initializes
    // that class during this class's static initialization.
    builder.setNamingProperty(JEIndexCfgDefn.getInstance().getIndexAttributePropertyDefinition());
    RD_JE_INDEXES = builder.getInstance();
    INSTANCE.registerRelationDefinition(RD_JE_INDEXES);
  }



  // Build the "vlv-je-indexes" relation definition.
  static {
    InstantiableRelationDefinition.Builder<VLVJEIndexCfgClient, VLVJEIndexCfg>
        builder = new InstantiableRelationDefinition.Builder<VLVJEIndexCfgClient, VLVJEIndexCfg>(INSTANCE, "vlv-je-index",
            "vlv-je-indexes", VLVJEIndexCfgDefn.getInstance());
    // VLV index children are named by the vlv-index-name property of VLVJEIndexCfgDefn rather than
    // by an attribute.
    builder.setNamingProperty(VLVJEIndexCfgDefn.getInstance().getVLVIndexNamePropertyDefinition());
    RD_VLV_JE_INDEXES = builder.getInstance();
    INSTANCE.registerRelationDefinition(RD_VLV_JE_INDEXES);
  }



  // Register the tags associated with this type.
  static {
    // The "database" tag is registered on this type after all properties and relations have been
    // registered.
    INSTANCE.registerTag(Tag.valueOf("database"));
  }



  /**
   * Get the JEBackend configuration definition singleton.
   *
   * @return Returns the JEBackend configuration definition
   *         singleton.
   */
  public static JEBackendCfgDefn getInstance() {
    // INSTANCE is built during class initialization, so this getter always returns the same fully
    // registered object.
    return INSTANCE;
  }



  // Private constructor.
  private JEBackendCfgDefn() {
    // "je-backend" is this definition's name, and BackendCfgDefn is its parent. The properties
    // backend-base-dn, backend-enabled, backend-id and backend-writability-mode are not built in
    // this class. Their getters below return the parent's definitions, so the defaults and limits
    // for those four live in the parent.
    super("je-backend", BackendCfgDefn.getInstance());
  }



  /**
   * {@inheritDoc}
   */
  @Override
  public JEBackendCfgClient createClientConfiguration(ManagedObject<? extends
      JEBackendCfgClient> impl) {
    // Each call wraps impl in a new client view, and all reads and writes go through that impl.
    return new JEBackendCfgClientImpl(impl);
  }



  /**
   * {@inheritDoc}
   */
  @Override
  public JEBackendCfg createServerConfiguration(
      ServerManagedObject<? extends JEBackendCfg> impl) {
    // Each call wraps impl in a new server view. The view only reads values and manages listeners.
    return new JEBackendCfgServerImpl(impl);
  }



  /**
   * {@inheritDoc}
   */
  @Override
  public Class<JEBackendCfg> getServerConfigurationClass() {
    return JEBackendCfg.class;
  }



  /**
   * Get the "backend-base-dn" property definition.
   * <p>
   * The base DNs that are held by the backend.
   *
   * @return Returns the "backend-base-dn" property definition.
   */
  public DNPropertyDefinition getBackendBaseDNPropertyDefinition() {
    return BackendCfgDefn.getInstance().getBackendBaseDNPropertyDefinition();
  }



  /**
   * Get the "backend-class" property definition.
   * <p>
   * Specifies the fully-qualified name of the Java class. This must be a
   * subclass of org.evdevex.server.api.Backend.
   *
   * @return Returns the "backend-class" property definition.
   */
  public ClassPropertyDefinition getBackendClassPropertyDefinition() {
    return PD_BACKEND_CLASS;
  }



  /**
   * Get the "backend-compact-encoding" property definition.
   * <p>
   * Indicates whether compact encoding should be used to encode Directory
   * Server data when storing it in a Berkeley DB Java Edition database.
   *
   * @return Returns the "backend-compact-encoding" property definition.
   */
  public BooleanPropertyDefinition getBackendCompactEncodingPropertyDefinition() {
    return PD_BACKEND_COMPACT_ENCODING;
  }



  /**
   * Get the "backend-deadlock-retry-limit" property definition.
   * <p>
   * Specifies the maximum number of times that the JE backend will
   * re-try a database operation if it repeatedly fails due to a
   * deadlock.
   *
   * @return Returns the "backend-deadlock-retry-limit" property
   *         definition.
   */
  public IntegerPropertyDefinition
      getBackendDeadlockRetryLimitPropertyDefinition() {
    return PD_BACKEND_DEADLOCK_RETRY_LIMIT;
  }



  /**
   * Get the "backend-directory" property definition.
   * <p>
   * Specifies the path to the directory with the Berkeley DB Java
   * Edition database environment. A relative path is relative to the
   * OpenDS installation root.
   *
   * @return Returns the "backend-directory" property definition.
   */
  public StringPropertyDefinition getBackendDirectoryPropertyDefinition() {
    return PD_BACKEND_DIRECTORY;
  }



  /**
   * Get the "backend-enabled" property definition.
   * <p>
   * Indicates whether the backend is enabled in the server.
   *
   * @return Returns the "backend-enabled" property definition.
   */
  public BooleanPropertyDefinition getBackendEnabledPropertyDefinition() {
    return BackendCfgDefn.getInstance().getBackendEnabledPropertyDefinition();
  }



  /**
   * Get the "backend-entries-compressed" property definition.
   * <p>
   * Indicates whether the backend should store entries in a compressed
   * form in the database.
   *
   * @return Returns the "backend-entries-compressed" property
   *         definition.
   */
  public BooleanPropertyDefinition
      getBackendEntriesCompressedPropertyDefinition() {
    return PD_BACKEND_ENTRIES_COMPRESSED;
  }



  /**
   * Get the "backend-id" property definition.
   * <p>
   * Specifies a name to identify the associated backend.
   *
   * @return Returns the "backend-id" property definition.
   */
  public StringPropertyDefinition getBackendIdPropertyDefinition() {
    return BackendCfgDefn.getInstance().getBackendIdPropertyDefinition();
  }



  /**
   * Get the "backend-import-buffer-size" property definition.
   * <p>
   * Specifies the size that the server uses to limit the amount of memory
   * used for sorting imported data.
   *
   * @return Returns the "backend-import-buffer-size" property
   *         definition.
   */
  public SizePropertyDefinition
      getBackendImportBufferSizePropertyDefinition() {
    return PD_BACKEND_IMPORT_BUFFER_SIZE;
  }



  /**
   * Get the "backend-import-pass-size" property definition.
   *
   * @return Returns the "backend-import-pass-size" property
   *         definition.
   */
  public IntegerPropertyDefinition
      getBackendImportPassSizePropertyDefinition() {
    return PD_BACKEND_IMPORT_PASS_SIZE;
  }



  /**
   * Get the "backend-import-queue-size" property definition.
   * <p>
   * Specifies the maximum size of an internal import queue, as a number of
   * entries.
   *
   * @return Returns the "backend-import-queue-size" property
   *         definition.
   */
  public IntegerPropertyDefinition
      getBackendImportQueueSizePropertyDefinition() {
    return PD_BACKEND_IMPORT_QUEUE_SIZE;
  }



  /**
   * Get the "backend-import-temp-directory" property definition.
   * <p>
   * Specifies the path to the directory used to store temporary data during
   * the import process. A relative path is relative to the OpenDS instance
   * root.
   *
   * @return Returns the "backend-import-temp-directory" property
   *         definition.
   */
  public StringPropertyDefinition
      getBackendImportTempDirectoryPropertyDefinition() {
    return PD_BACKEND_IMPORT_TEMP_DIRECTORY;
  }



  /**
   * Get the "backend-import-thread-count" property definition.
   * <p>
   * Specifies the number of worker threads that will be used when the
   * backend is imported.
   *
   * @return Returns the "backend-import-thread-count" property
   *         definition.
   */
  public IntegerPropertyDefinition
      getBackendImportThreadCountPropertyDefinition() {
    return PD_BACKEND_IMPORT_THREAD_COUNT;
  }



  /**
   * Get the "backend-index-entry-limit" property definition.
   * <p>
   * Specifies the maximum number of entries that are allowed to match a
   * given index key before that particular index key is no longer
   * maintained. Note, this is only the default value and can be overridden
   * in the indexes.
   *
   * @return Returns the "backend-index-entry-limit" property
   *         definition.
   */
  public IntegerPropertyDefinition
      getBackendIndexEntryLimitPropertyDefinition() {
    return PD_BACKEND_INDEX_ENTRY_LIMIT;
  }



  /**
   * Get the "backend-mode" property definition.
   * <p>
   * Specifies the database mode being used.
   *
   * @return Returns the "backend-mode" property definition.
   */
  public StringPropertyDefinition getBackendModePropertyDefinition() {
    return PD_BACKEND_MODE;
  }



  /**
   * Get the "backend-preload-time-limit" property definition.
   * <p>
   * Specifies the maximum length of time that may be spent pre-loading the
   * entries contained in the backend. A value of "0 seconds" implies that
   * there should be no time limit for the preload operation.
   *
   * @return Returns the "backend-preload-time-limit" property
   *         definition.
   */
  public DurationPropertyDefinition
      getBackendPreloadTimeLimitPropertyDefinition() {
    return PD_BACKEND_PRELOAD_TIME_LIMIT;
  }



  /**
   * Get the "backend-subtree-delete-batch-size" property definition.
   * <p>
   * Specifies the maximum number of entries that the server should delete
   * at any one time when performing a subtree delete operation.
   *
   * @return Returns the "backend-subtree-delete-batch-size" property
   *         definition.
   */
  public IntegerPropertyDefinition
      getBackendSubtreeDeleteBatchSizePropertyDefinition() {
    return PD_BACKEND_SUBTREE_DELETE_BATCH_SIZE;
  }



  /**
   * Get the "backend-subtree-delete-size-limit" property definition.
   * <p>
   * Specifies the maximum number of entries that the server should delete
   * in a single subtree delete operation. If this limit is exceeded, then
   * the delete operation will fail and not delete any entries.
   *
   * @return Returns the "backend-subtree-delete-size-limit" property
   *         definition.
   */
  public IntegerPropertyDefinition
      getBackendSubtreeDeleteSizeLimitPropertyDefinition() {
    return PD_BACKEND_SUBTREE_DELETE_SIZE_LIMIT;
  }



  /**
   * Get the "backend-writability-mode" property definition.
   * <p>
   * Specifies the behavior that the backend should use when processing write
   * operations.
   *
   * @return Returns the "backend-writability-mode" property
   *         definition.
   */
  public EnumPropertyDefinition<BackendCfgDefn.BackendWritabilityMode>
      getBackendWritabilityModePropertyDefinition() {
    return BackendCfgDefn.getInstance().getBackendWritabilityModePropertyDefinition();
  }



  /**
   * Get the "database-cache-percent" property definition.
   * <p>
   * Set the percentage of free JVM memory that is used for database
   * caching.
   *
   * @return Returns the "database-cache-percent" property definition.
   */
  public IntegerPropertyDefinition getDatabaseCachePercentPropertyDefinition() {
    return PD_DATABASE_CACHE_PERCENT;
  }



  /**
   * Get the "database-cache-size" property definition.
   * <p>
   * Set the number of bytes to use for database caching. If not set or if
   * no value is provided, then the value of 'database-cache-percent' is
   * used.
   *
   * @return Returns the "database-cache-size" property definition.
   */
  public SizePropertyDefinition getDatabaseCacheSizePropertyDefinition() {
    return PD_DATABASE_CACHE_SIZE;
  }



  /**
   * Get the "database-checkpointer-bytes-interval" property
   * definition.
   * <p>
   * Set the number of bytes written to the transaction log that may
   * accumulate before a checkpoint is triggered. A value of 0 bytes
   * implies no limit.
   *
   * @return Returns the "database-checkpointer-bytes-interval"
   *         property definition.
   */
  public SizePropertyDefinition
      getDatabaseCheckpointerBytesIntervalPropertyDefinition() {
    return PD_DATABASE_CHECKPOINTER_BYTES_INTERVAL;
  }



  /**
   * Get the "database-checkpointer-wakeup-interval" property
   * definition.
   * <p>
   * Set the number of seconds between checks to see if a checkpoint
   * should be run. A value of ten seconds implies that Berkeley DB will
   * check every 10 seconds whether it should perform a checkpoint.
   *
   * @return Returns the "database-checkpointer-wakeup-interval"
   *         property definition.
   */
  public DurationPropertyDefinition
      getDatabaseCheckpointerWakeupIntervalPropertyDefinition() {
    return PD_DATABASE_CHECKPOINTER_WAKEUP_INTERVAL;
  }



  /**
   * Get the "database-cleaner-min-utilization" property definition.
   * <p>
   * Configure the target utilization percentage. The cleaner will clean
   * files when their utilization percentage falls below this number.
   *
   * @return Returns the "database-cleaner-min-utilization" property
   *         definition.
   */
  public IntegerPropertyDefinition
      getDatabaseCleanerMinUtilizationPropertyDefinition() {
    return PD_DATABASE_CLEANER_MIN_UTILIZATION;
  }



  /**
   * Get the "database-cleaner-num-threads" property definition.
   * <p>
   * Set the number of threads available for log file cleaning.
   *
   * @return Returns the "database-cleaner-num-threads" property
   *         definition.
   */
  public IntegerPropertyDefinition
      getDatabaseCleanerNumThreadsPropertyDefinition() {
    return PD_DATABASE_CLEANER_NUM_THREADS;
  }



  /**
   * Get the "database-evictor-lru-only" property definition.
   * <p>
   * Configure whether the Berkeley DB Java Edition eviction algorithm
   * should use only the LRU list, or both the LRU and the Btree levels.
   *
   * @return Returns the "database-evictor-lru-only" property
   *         definition.
   */
  public BooleanPropertyDefinition
      getDatabaseEvictorLruOnlyPropertyDefinition() {
    return PD_DATABASE_EVICTOR_LRU_ONLY;
  }



  /**
   * Get the "database-evictor-nodes-per-scan" property definition.
   * <p>
   * Configure the number of nodes used as the sample set size for each
   * scan of the Berkeley DB Java Edition evictor.
   *
   * @return Returns the "database-evictor-nodes-per-scan" property
   *         definition.
   */
  public IntegerPropertyDefinition
      getDatabaseEvictorNodesPerScanPropertyDefinition() {
    return PD_DATABASE_EVICTOR_NODES_PER_SCAN;
  }



  /**
   * Get the "database-lock-num-lock-tables" property definition.
   * <p>
   * Configure the number of Berkeley DB Java Edition lock tables used by
   * the database to reduce contention on the lock table latch.
   *
   * @return Returns the "database-lock-num-lock-tables" property
   *         definition.
   */
  public IntegerPropertyDefinition
      getDatabaseLockNumLockTablesPropertyDefinition() {
    return PD_DATABASE_LOCK_NUM_LOCK_TABLES;
  }



  /**
   * Get the "database-log-file-max" property definition.
   * <p>
   * Set the maximum Berkeley DB Java Edition log file size.
   *
   * @return Returns the "database-log-file-max" property definition.
   */
  public SizePropertyDefinition getDatabaseLogFileMaxPropertyDefinition() {
    return PD_DATABASE_LOG_FILE_MAX;
  }



  /**
   * Get the "database-logging-file-handler-on" property definition.
   * <p>
   * Indicates whether the database should write any Berkeley DB Java
   * Edition error information to a set of rotating log files.
   *
   * @return Returns the "database-logging-file-handler-on" property
   *         definition.
   */
  public BooleanPropertyDefinition
      getDatabaseLoggingFileHandlerOnPropertyDefinition() {
    return PD_DATABASE_LOGGING_FILE_HANDLER_ON;
  }



  /**
   * Get the "database-logging-level" property definition.
   * <p>
   * Set the logging level of the default Berkeley DB Java Edition logging
   * handler.
   *
   * @return Returns the "database-logging-level" property definition.
   */
  public StringPropertyDefinition getDatabaseLoggingLevelPropertyDefinition() {
    return PD_DATABASE_LOGGING_LEVEL;
  }



  /**
   * Get the "database-run-cleaner" property definition.
   * <p>
   * Configure the Berkeley DB Java Edition cleaner to remove obsolete
   * records from the database background log files.
   *
   * @return Returns the "database-run-cleaner" property definition.
   */
  public BooleanPropertyDefinition getDatabaseRunCleanerPropertyDefinition() {
    return PD_DATABASE_RUN_CLEANER;
  }



  /**
   * Get the "database-txn-no-sync" property definition.
   * <p>
   * Configure the use of Berkeley DB Java Edition synchronous transaction
   * logging which causes log buffers to be flushed to disk when a
   * transaction commit occurs. Enabling transaction no-sync may offer
   * considerable improvement in update performance at the expense of
   * durability.
   *
   * @return Returns the "database-txn-no-sync" property definition.
   */
  public BooleanPropertyDefinition getDatabaseTxnNoSyncPropertyDefinition() {
    return PD_DATABASE_TXN_NO_SYNC;
  }



  /**
   * Get the "database-txn-write-no-sync" property definition.
   * <p>
   * Configure the use of Berkeley DB Java Edition asynchronous transaction
   * logging which causes log buffers to be periodically flushed to disk.
   * Enabling transaction write no-sync may offer considerable improvement
   * in update performance at the expense of durability.
   *
   * @return Returns the "database-txn-write-no-sync" property
   *         definition.
   */
  public BooleanPropertyDefinition
      getDatabaseTxnWriteNoSyncPropertyDefinition() {
    return PD_DATABASE_TXN_WRITE_NO_SYNC;
  }



  /**
   * Get the "je-indexes" instantiable relation definition.
   *
   * @return Returns the "je-indexes" instantiable relation definition.
   */
  public InstantiableRelationDefinition<JEIndexCfgClient, JEIndexCfg>
      getJEIndexesRelationDefinition() {
    return RD_JE_INDEXES;
  }



  /**
   * Get the "vlv-je-indexes" instantiable relation definition.
   *
   * @return Returns the "vlv-je-indexes" instantiable relation
   *         definition.
   */
  public InstantiableRelationDefinition<VLVJEIndexCfgClient, VLVJEIndexCfg>
      getVLVJEIndexesRelationDefinition() {
    return RD_VLV_JE_INDEXES;
  }



  /**
   * The client implementation.
   */
  private static class JEBackendCfgClientImpl implements JEBackendCfgClient {

    // The managed object implementation.
    private ManagedObject<? extends JEBackendCfgClient> impl;



    // Private constructor.
    private JEBackendCfgClientImpl(ManagedObject<? extends JEBackendCfgClient>
      impl) {
      // Every accessor in this class reads or writes through impl, and no property value is kept
      // here. Results therefore reflect impl at the time of each call.
      this.impl = impl;
    }



    /**
     * {@inheritDoc}
     */
    public SortedSet<DN> getBackendBaseDN() {
      // backend-base-dn is multi-valued, so it is read as a SortedSet of DNs and written as a
      // Collection.
      return impl.getPropertyValues(INSTANCE.getBackendBaseDNPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setBackendBaseDN(Collection<DN> values) {
      impl.setPropertyValues(INSTANCE.getBackendBaseDNPropertyDefinition(),
          values);
    }



    /**
     * {@inheritDoc}
     */
    public String getBackendClass() {
      return impl.getPropertyValue(INSTANCE.getBackendClassPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setBackendClass(String value) {
      impl.setPropertyValue(INSTANCE.getBackendClassPropertyDefinition(),
          value);
    }



    /**
     * {@inheritDoc}
     */
    public boolean isBackendCompactEncoding() {
      return impl.getPropertyValue(INSTANCE.getBackendCompactEncodingPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setBackendCompactEncoding(Boolean value) {
      impl.setPropertyValue(
          INSTANCE.getBackendCompactEncodingPropertyDefinition(), value);
    }



    /**
     * {@inheritDoc}
     */
    public int getBackendDeadlockRetryLimit() {
      // The int return type unboxes the Integer from impl, so a null value would throw a
      // NullPointerException here. The other primitive getters behave the same way.
      return impl.getPropertyValue(INSTANCE.getBackendDeadlockRetryLimitPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setBackendDeadlockRetryLimit(Integer value) {
      impl.setPropertyValue(
          INSTANCE.getBackendDeadlockRetryLimitPropertyDefinition(), value);
    }



    /**
     * {@inheritDoc}
     */
    public String getBackendDirectory() {
      return impl.getPropertyValue(INSTANCE.getBackendDirectoryPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setBackendDirectory(String value) {
      impl.setPropertyValue(INSTANCE.getBackendDirectoryPropertyDefinition(),
          value);
    }



    /**
     * {@inheritDoc}
     */
    public Boolean isBackendEnabled() {
      // The client side returns a boxed Boolean, unlike the server's boolean at isBackendEnabled,
      // so no unboxing happens here. The setter takes a primitive boolean, so null cannot be
      // passed.
      return impl.getPropertyValue(INSTANCE.getBackendEnabledPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setBackendEnabled(boolean value) {
      impl.setPropertyValue(INSTANCE.getBackendEnabledPropertyDefinition(),
          value);
    }



    /**
     * {@inheritDoc}
     */
    public boolean isBackendEntriesCompressed() {
      return impl.getPropertyValue(INSTANCE.getBackendEntriesCompressedPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setBackendEntriesCompressed(Boolean value) {
      impl.setPropertyValue(
          INSTANCE.getBackendEntriesCompressedPropertyDefinition(), value);
    }



    /**
     * {@inheritDoc}
     */
    public String getBackendId() {
      return impl.getPropertyValue(INSTANCE.getBackendIdPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setBackendId(String value)
        throws PropertyIsReadOnlyException {
      // Among the setters here, only this one declares PropertyIsReadOnlyException.
      impl.setPropertyValue(INSTANCE.getBackendIdPropertyDefinition(), value);
    }



    /**
     * {@inheritDoc}
     */
    public long getBackendImportBufferSize() {
      return impl.getPropertyValue(INSTANCE.getBackendImportBufferSizePropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setBackendImportBufferSize(Long value) {
      impl.setPropertyValue(
          INSTANCE.getBackendImportBufferSizePropertyDefinition(), value);
    }



    /**
     * {@inheritDoc}
     */
    public int getBackendImportPassSize() {
      return impl.getPropertyValue(INSTANCE.getBackendImportPassSizePropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setBackendImportPassSize(Integer value) {
      impl.setPropertyValue(
          INSTANCE.getBackendImportPassSizePropertyDefinition(), value);
    }



    /**
     * {@inheritDoc}
     */
    public int getBackendImportQueueSize() {
      return impl.getPropertyValue(INSTANCE.getBackendImportQueueSizePropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setBackendImportQueueSize(Integer value) {
      impl.setPropertyValue(
          INSTANCE.getBackendImportQueueSizePropertyDefinition(), value);
    }



    /**
     * {@inheritDoc}
     */
    public String getBackendImportTempDirectory() {
      return impl.getPropertyValue(INSTANCE.getBackendImportTempDirectoryPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setBackendImportTempDirectory(String value) {
      impl.setPropertyValue(
          INSTANCE.getBackendImportTempDirectoryPropertyDefinition(), value);
    }



    /**
     * {@inheritDoc}
     */
    public int getBackendImportThreadCount() {
      return impl.getPropertyValue(INSTANCE.getBackendImportThreadCountPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setBackendImportThreadCount(Integer value) {
      impl.setPropertyValue(
          INSTANCE.getBackendImportThreadCountPropertyDefinition(), value);
    }



    /**
     * {@inheritDoc}
     */
    public int getBackendIndexEntryLimit() {
      return impl.getPropertyValue(INSTANCE.getBackendIndexEntryLimitPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setBackendIndexEntryLimit(Integer value) {
      impl.setPropertyValue(
          INSTANCE.getBackendIndexEntryLimitPropertyDefinition(), value);
    }



    /**
     * {@inheritDoc}
     */
    public String getBackendMode() {
      return impl.getPropertyValue(INSTANCE.getBackendModePropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setBackendMode(String value) {
      impl.setPropertyValue(INSTANCE.getBackendModePropertyDefinition(), value);
    }



    /**
     * {@inheritDoc}
     */
    public long getBackendPreloadTimeLimit() {
      return impl.getPropertyValue(INSTANCE.getBackendPreloadTimeLimitPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setBackendPreloadTimeLimit(Long value) {
      impl.setPropertyValue(
          INSTANCE.getBackendPreloadTimeLimitPropertyDefinition(), value);
    }



    /**
     * {@inheritDoc}
     */
    public int getBackendSubtreeDeleteBatchSize() {
      return impl.getPropertyValue(INSTANCE.getBackendSubtreeDeleteBatchSizePropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setBackendSubtreeDeleteBatchSize(Integer value) {
      impl.setPropertyValue(
          INSTANCE.getBackendSubtreeDeleteBatchSizePropertyDefinition(),
          value);
    }



    /**
     * {@inheritDoc}
     */
    public int getBackendSubtreeDeleteSizeLimit() {
      return impl.getPropertyValue(INSTANCE.getBackendSubtreeDeleteSizeLimitPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setBackendSubtreeDeleteSizeLimit(Integer value) {
      impl.setPropertyValue(
          INSTANCE.getBackendSubtreeDeleteSizeLimitPropertyDefinition(), value);
    }



    /**
     * {@inheritDoc}
     */
    public BackendCfgDefn.BackendWritabilityMode getBackendWritabilityMode() {
      return impl.getPropertyValue(INSTANCE.getBackendWritabilityModePropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setBackendWritabilityMode(
        BackendCfgDefn.BackendWritabilityMode value) {
      impl.setPropertyValue(
          INSTANCE.getBackendWritabilityModePropertyDefinition(), value);
    }



    /**
     * {@inheritDoc}
     */
    public int getDatabaseCachePercent() {
      return impl.getPropertyValue(INSTANCE.getDatabaseCachePercentPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setDatabaseCachePercent(Integer value) {
      impl.setPropertyValue(
          INSTANCE.getDatabaseCachePercentPropertyDefinition(), value);
    }



    /**
     * {@inheritDoc}
     */
    public long getDatabaseCacheSize() {
      return impl.getPropertyValue(INSTANCE.getDatabaseCacheSizePropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setDatabaseCacheSize(Long value) {
      impl.setPropertyValue(
          INSTANCE.getDatabaseCacheSizePropertyDefinition(), value);
    }



    /**
     * {@inheritDoc}
     */
    public long getDatabaseCheckpointerBytesInterval() {
      return impl.getPropertyValue(INSTANCE.getDatabaseCheckpointerBytesIntervalPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setDatabaseCheckpointerBytesInterval(Long value) {
      impl.setPropertyValue(
          INSTANCE.getDatabaseCheckpointerBytesIntervalPropertyDefinition(),
          value);
    }



    /**
     * {@inheritDoc}
     */
    public long getDatabaseCheckpointerWakeupInterval() {
      return impl.getPropertyValue(INSTANCE.getDatabaseCheckpointerWakeupIntervalPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setDatabaseCheckpointerWakeupInterval(Long value) {
      impl.setPropertyValue(
          INSTANCE.getDatabaseCheckpointerWakeupIntervalPropertyDefinition(),
          value);
    }



    /**
     * {@inheritDoc}
     */
    public int getDatabaseCleanerMinUtilization() {
      return impl.getPropertyValue(INSTANCE.getDatabaseCleanerMinUtilizationPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setDatabaseCleanerMinUtilization(Integer value) {
      impl.setPropertyValue(
          INSTANCE.getDatabaseCleanerMinUtilizationPropertyDefinition(), value);
    }



    /**
     * {@inheritDoc}
     */
    public int getDatabaseCleanerNumThreads() {
      return impl.getPropertyValue(INSTANCE.getDatabaseCleanerNumThreadsPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setDatabaseCleanerNumThreads(Integer value) {
      impl.setPropertyValue(
          INSTANCE.getDatabaseCleanerNumThreadsPropertyDefinition(), value);
    }



    /**
     * {@inheritDoc}
     */
    public boolean isDatabaseEvictorLruOnly() {
      return impl.getPropertyValue(INSTANCE.getDatabaseEvictorLruOnlyPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setDatabaseEvictorLruOnly(Boolean value) {
      impl.setPropertyValue(
          INSTANCE.getDatabaseEvictorLruOnlyPropertyDefinition(), value);
    }



    /**
     * {@inheritDoc}
     */
    public int getDatabaseEvictorNodesPerScan() {
      return impl.getPropertyValue(INSTANCE.getDatabaseEvictorNodesPerScanPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setDatabaseEvictorNodesPerScan(Integer value) {
      impl.setPropertyValue(
          INSTANCE.getDatabaseEvictorNodesPerScanPropertyDefinition(), value);
    }



    /**
     * {@inheritDoc}
     */
    public int getDatabaseLockNumLockTables() {
      return impl.getPropertyValue(INSTANCE.getDatabaseLockNumLockTablesPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setDatabaseLockNumLockTables(Integer value) {
      impl.setPropertyValue(
          INSTANCE.getDatabaseLockNumLockTablesPropertyDefinition(), value);
    }



    /**
     * {@inheritDoc}
     */
    public long getDatabaseLogFileMax() {
      return impl.getPropertyValue(INSTANCE.getDatabaseLogFileMaxPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setDatabaseLogFileMax(Long value) {
      impl.setPropertyValue(INSTANCE.getDatabaseLogFileMaxPropertyDefinition(),
          value);
    }



    /**
     * {@inheritDoc}
     */
    public boolean isDatabaseLoggingFileHandlerOn() {
      return impl.getPropertyValue(INSTANCE.getDatabaseLoggingFileHandlerOnPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setDatabaseLoggingFileHandlerOn(Boolean value) {
      impl.setPropertyValue(
          INSTANCE.getDatabaseLoggingFileHandlerOnPropertyDefinition(), value);
    }



    /**
     * {@inheritDoc}
     */
    public String getDatabaseLoggingLevel() {
      return impl.getPropertyValue(INSTANCE.getDatabaseLoggingLevelPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setDatabaseLoggingLevel(String value) {
      impl.setPropertyValue(INSTANCE.getDatabaseLoggingLevelPropertyDefinition(),
          value);
    }



    /**
     * {@inheritDoc}
     */
    public boolean isDatabaseRunCleaner() {
      return impl.getPropertyValue(INSTANCE.getDatabaseRunCleanerPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setDatabaseRunCleaner(Boolean value) {
      impl.setPropertyValue(INSTANCE.getDatabaseRunCleanerPropertyDefinition(),
          value);
    }



    /**
     * {@inheritDoc}
     */
    public boolean isDatabaseTxnNoSync() {
      return impl.getPropertyValue(INSTANCE.getDatabaseTxnNoSyncPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setDatabaseTxnNoSync(Boolean value) {
      impl.setPropertyValue(INSTANCE.getDatabaseTxnNoSyncPropertyDefinition(),
          value);
    }



    /**
     * {@inheritDoc}
     */
    public boolean isDatabaseTxnWriteNoSync() {
      return impl.getPropertyValue(INSTANCE.getDatabaseTxnWriteNoSyncPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setDatabaseTxnWriteNoSync(Boolean value) {
      impl.setPropertyValue(
          INSTANCE.getDatabaseTxnWriteNoSyncPropertyDefinition(), value);
    }



    /**
     * {@inheritDoc}
     */
    public String[] listJEIndexes() throws ConcurrentModificationException,
        AuthorizationException, CommunicationException {
      return impl.listChildren(INSTANCE.getJEIndexesRelationDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public JEIndexCfgClient getJEIndex(String name)
        throws DefinitionDecodingException, ManagedObjectDecodingException,
          ManagedObjectNotFoundException, ConcurrentModificationException,
          AuthorizationException, CommunicationException {
      return impl.getChild(INSTANCE.getJEIndexesRelationDefinition(), name)
        .getConfiguration();
    }



    /**
     * {@inheritDoc}
     */
    public <M extends JEIndexCfgClient> M createJEIndex(
        ManagedObjectDefinition<M, ? extends JEIndexCfg> d, String name,
        Collection<DefaultBehaviorException> exceptions)
        throws IllegalManagedObjectNameException {
      // The name and the caller's exceptions collection are passed straight to impl.createChild.
      // The child's definition d may be any subtype of the JE index definition, and the result is
      // returned as that subtype M.
      return impl.createChild(INSTANCE.getJEIndexesRelationDefinition(), d,
          name, exceptions).getConfiguration();
    }



    /**
     * {@inheritDoc}
     */
    public void removeJEIndex(String name)
        throws ManagedObjectNotFoundException,
          ConcurrentModificationException, OperationRejectedException,
          AuthorizationException, CommunicationException {
      impl.removeChild(INSTANCE.getJEIndexesRelationDefinition(), name);
    }



    /**
     * {@inheritDoc}
     */
    public String[] listVLVJEIndexes() throws ConcurrentModificationException,
        AuthorizationException, CommunicationException {
      return impl.listChildren(INSTANCE.getVLVJEIndexesRelationDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public VLVJEIndexCfgClient getVLVJEIndex(String name)
        throws DefinitionDecodingException, ManagedObjectDecodingException,
          ManagedObjectNotFoundException, ConcurrentModificationException,
          AuthorizationException, CommunicationException {
      return impl.getChild(INSTANCE.getVLVJEIndexesRelationDefinition(), name)
        .getConfiguration();
    }



    /**
     * {@inheritDoc}
     */
    public <M extends VLVJEIndexCfgClient> M createVLVJEIndex(
        ManagedObjectDefinition<M, ? extends VLVJEIndexCfg> d, String name,
        Collection<DefaultBehaviorException> exceptions)
        throws IllegalManagedObjectNameException {
      return impl.createChild(INSTANCE.getVLVJEIndexesRelationDefinition(), d,
          name, exceptions).getConfiguration();
    }



    /**
     * {@inheritDoc}
     */
    public void removeVLVJEIndex(String name)
        throws ManagedObjectNotFoundException,
          ConcurrentModificationException, OperationRejectedException,
          AuthorizationException, CommunicationException {
      impl.removeChild(INSTANCE.getVLVJEIndexesRelationDefinition(), name);
    }



    /**
     * {@inheritDoc}
     */
    public ManagedObjectDefinition<? extends JEBackendCfgClient, ? extends
        JEBackendCfg> definition() {
      // This always returns this class's singleton, whatever definition impl itself carries.
      return INSTANCE;
    }



    /**
     * {@inheritDoc}
     */
    public PropertyProvider properties() {
      // The managed object itself serves as the property provider.
      return impl;
    }



    /**
     * {@inheritDoc}
     */
    public void commit() throws ManagedObjectAlreadyExistsException,
        MissingMandatoryPropertiesException, ConcurrentModificationException,
        OperationRejectedException, AuthorizationException,
        CommunicationException {
      // Mandatory properties that have no default, backend-directory and
      // backend-import-temp-directory, have to be set before this call. Otherwise the commit can
      // fail with MissingMandatoryPropertiesException.
      impl.commit();
    }

  }



  /**
   * The server implementation.
   */
  private static class JEBackendCfgServerImpl implements JEBackendCfg {

    // The managed object implementation.
    private ServerManagedObject<? extends JEBackendCfg> impl;



    // Private constructor.
    private JEBackendCfgServerImpl(ServerManagedObject<? extends JEBackendCfg>
        impl) {
      this.impl = impl;
    }



    /**
     * {@inheritDoc}
     */
    public void addJEChangeListener(ConfigurationChangeListener<JEBackendCfg>
        listener) {
      // The JE-typed and the BackendCfg-typed add methods both end in the same
      // registerChangeListener on impl; only the listener's declared type differs.
      impl.registerChangeListener(listener);
    }



    /**
     * {@inheritDoc}
     */
    public void removeJEChangeListener(
        ConfigurationChangeListener<JEBackendCfg> listener) {
      // Removal goes through the same deregisterChangeListener as removeChangeListener. A listener
      // added by either add method is dropped the same way.
      impl.deregisterChangeListener(listener);
    }



    /**
     * {@inheritDoc}
     */
    public void addChangeListener(
        ConfigurationChangeListener<BackendCfg> listener) {
      impl.registerChangeListener(listener);
    }



    /**
     * {@inheritDoc}
     */
    public void removeChangeListener(
        ConfigurationChangeListener<BackendCfg> listener) {
      impl.deregisterChangeListener(listener);
    }



    /**
     * {@inheritDoc}
     */
    public SortedSet<DN> getBackendBaseDN() {
      return impl.getPropertyValues(INSTANCE.getBackendBaseDNPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public String getBackendClass() {
      return impl.getPropertyValue(INSTANCE.getBackendClassPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public boolean isBackendCompactEncoding() {
      return impl.getPropertyValue(INSTANCE.getBackendCompactEncodingPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public int getBackendDeadlockRetryLimit() {
      return impl.getPropertyValue(INSTANCE.getBackendDeadlockRetryLimitPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public String getBackendDirectory() {
      return impl.getPropertyValue(INSTANCE.getBackendDirectoryPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public boolean isBackendEnabled() {
      return impl.getPropertyValue(INSTANCE.getBackendEnabledPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public boolean isBackendEntriesCompressed() {
      return impl.getPropertyValue(INSTANCE.getBackendEntriesCompressedPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public String getBackendId() {
      return impl.getPropertyValue(INSTANCE.getBackendIdPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public long getBackendImportBufferSize() {
      return impl.getPropertyValue(INSTANCE.getBackendImportBufferSizePropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public int getBackendImportPassSize() {
      return impl.getPropertyValue(INSTANCE.getBackendImportPassSizePropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public int getBackendImportQueueSize() {
      return impl.getPropertyValue(INSTANCE.getBackendImportQueueSizePropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public String getBackendImportTempDirectory() {
      return impl.getPropertyValue(INSTANCE.getBackendImportTempDirectoryPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public int getBackendImportThreadCount() {
      return impl.getPropertyValue(INSTANCE.getBackendImportThreadCountPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public int getBackendIndexEntryLimit() {
      return impl.getPropertyValue(INSTANCE.getBackendIndexEntryLimitPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public String getBackendMode() {
      return impl.getPropertyValue(INSTANCE.getBackendModePropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public long getBackendPreloadTimeLimit() {
      return impl.getPropertyValue(INSTANCE.getBackendPreloadTimeLimitPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public int getBackendSubtreeDeleteBatchSize() {
      return impl.getPropertyValue(INSTANCE.getBackendSubtreeDeleteBatchSizePropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public int getBackendSubtreeDeleteSizeLimit() {
      return impl.getPropertyValue(INSTANCE.getBackendSubtreeDeleteSizeLimitPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public BackendCfgDefn.BackendWritabilityMode getBackendWritabilityMode() {
      return impl.getPropertyValue(INSTANCE.getBackendWritabilityModePropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public int getDatabaseCachePercent() {
      return impl.getPropertyValue(INSTANCE.getDatabaseCachePercentPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public long getDatabaseCacheSize() {
      return impl.getPropertyValue(INSTANCE.getDatabaseCacheSizePropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public long getDatabaseCheckpointerBytesInterval() {
      return impl.getPropertyValue(INSTANCE.getDatabaseCheckpointerBytesIntervalPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public long getDatabaseCheckpointerWakeupInterval() {
      return impl.getPropertyValue(INSTANCE.getDatabaseCheckpointerWakeupIntervalPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public int getDatabaseCleanerMinUtilization() {
      return impl.getPropertyValue(INSTANCE.getDatabaseCleanerMinUtilizationPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public int getDatabaseCleanerNumThreads() {
      return impl.getPropertyValue(INSTANCE.getDatabaseCleanerNumThreadsPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public boolean isDatabaseEvictorLruOnly() {
      return impl.getPropertyValue(INSTANCE.getDatabaseEvictorLruOnlyPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public int getDatabaseEvictorNodesPerScan() {
      return impl.getPropertyValue(INSTANCE.getDatabaseEvictorNodesPerScanPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public int getDatabaseLockNumLockTables() {
      return impl.getPropertyValue(INSTANCE.getDatabaseLockNumLockTablesPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public long getDatabaseLogFileMax() {
      return impl.getPropertyValue(INSTANCE.getDatabaseLogFileMaxPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public boolean isDatabaseLoggingFileHandlerOn() {
      return impl.getPropertyValue(INSTANCE.getDatabaseLoggingFileHandlerOnPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public String getDatabaseLoggingLevel() {
      return impl.getPropertyValue(INSTANCE.getDatabaseLoggingLevelPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public boolean isDatabaseRunCleaner() {
      return impl.getPropertyValue(INSTANCE.getDatabaseRunCleanerPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public boolean isDatabaseTxnNoSync() {
      return impl.getPropertyValue(INSTANCE.getDatabaseTxnNoSyncPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public boolean isDatabaseTxnWriteNoSync() {
      return impl.getPropertyValue(INSTANCE.getDatabaseTxnWriteNoSyncPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public String[] listJEIndexes() {
      return impl.listChildren(INSTANCE.getJEIndexesRelationDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public JEIndexCfg getJEIndex(String name) throws ConfigException {
      // Looking up a child by name declares ConfigException, and the child's configuration is
      // returned.
      return impl.getChild(INSTANCE.getJEIndexesRelationDefinition(), name)
        .getConfiguration();
    }



    /**
     * {@inheritDoc}
     */
    public void addJEIndexAddListener(
        ConfigurationAddListener<JEIndexCfg> listener) throws ConfigException {
      // Registering an add listener declares ConfigException. The matching removal below declares
      // none.
      impl.registerAddListener(INSTANCE.getJEIndexesRelationDefinition(),
          listener);
    }



    /**
     * {@inheritDoc}
     */
    public void removeJEIndexAddListener(
        ConfigurationAddListener<JEIndexCfg> listener) {
      impl.deregisterAddListener(INSTANCE.getJEIndexesRelationDefinition(),
          listener);
    }



    /**
     * {@inheritDoc}
     */
    public void addJEIndexDeleteListener(
        ConfigurationDeleteListener<JEIndexCfg> listener)
        throws ConfigException {
      impl.registerDeleteListener(INSTANCE.getJEIndexesRelationDefinition(),
          listener);
    }



    /**
     * {@inheritDoc}
     */
    public void removeJEIndexDeleteListener(
        ConfigurationDeleteListener<JEIndexCfg> listener) {
      impl.deregisterDeleteListener(INSTANCE.getJEIndexesRelationDefinition(),
          listener);
    }



    /**
     * {@inheritDoc}
     */
    public String[] listVLVJEIndexes() {
      return impl.listChildren(INSTANCE.getVLVJEIndexesRelationDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public VLVJEIndexCfg getVLVJEIndex(String name) throws ConfigException {
      return impl.getChild(INSTANCE.getVLVJEIndexesRelationDefinition(), name)
        .getConfiguration();
    }



    /**
     * {@inheritDoc}
     */
    public void addVLVJEIndexAddListener(
        ConfigurationAddListener<VLVJEIndexCfg> listener)
        throws ConfigException {
      impl.registerAddListener(INSTANCE.getVLVJEIndexesRelationDefinition(),
          listener);
    }



    /**
     * {@inheritDoc}
     */
    public void removeVLVJEIndexAddListener(
        ConfigurationAddListener<VLVJEIndexCfg> listener) {
      impl.deregisterAddListener(INSTANCE.getVLVJEIndexesRelationDefinition(),
          listener);
    }



    /**
     * {@inheritDoc}
     */
    public void addVLVJEIndexDeleteListener(
        ConfigurationDeleteListener<VLVJEIndexCfg> listener)
        throws ConfigException {
      impl.registerDeleteListener(INSTANCE.getVLVJEIndexesRelationDefinition(),
          listener);
    }



    /**
     * {@inheritDoc}
     */
    public void removeVLVJEIndexDeleteListener(
        ConfigurationDeleteListener<VLVJEIndexCfg> listener) {
      impl.deregisterDeleteListener(
          INSTANCE.getVLVJEIndexesRelationDefinition(), listener);
    }



    /**
     * {@inheritDoc}
     */
    public ManagedObjectDefinition<? extends JEBackendCfgClient, ? extends
        JEBackendCfg> definition() {
      return INSTANCE;
    }



    /**
     * {@inheritDoc}
     */
    public PropertyProvider properties() {
      return impl;
    }



    /**
     * {@inheritDoc}
     */
    public DN dn() {
      // The DN comes straight from the managed object.
      return impl.getDN();
    }

  }

}
