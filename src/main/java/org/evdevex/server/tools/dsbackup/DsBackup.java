/*
 * Command-line tool for managing backups: main hands a new instance to runToolAndExit, and run
 * parses the arguments, picks the selected subcommand from a fixed map and calls its process
 * method. Each subcommand (create, list, restore, purge) receives a reference to
 * initializeDirectoryServerOffline, so the server is initialized from the configuration file only
 * when that subcommand calls the supplier. The static helpers build the arguments the subcommands
 * share, open a backup storage by its scheme, and collapse repeated storage property values into a
 * map. Argument errors found while a subcommand runs are mapped to ERROR_USER_DATA.
 */
package org.evdevex.server.tools.dsbackup;

import static com.braledex.opendj.cli.ReturnCode.ERROR_UNEXPECTED;
import static com.braledex.opendj.cli.ReturnCode.ERROR_USER_DATA;
import static com.braledex.opendj.cli.Utils.runToolAndExit;
import static com.braledex.opendj.util.StaticUtils.parsePropertyValue;
import static org.evdevex.messages.ServerMessages.*;

import com.braledex.opendj.cli.ArgumentParser;
import com.braledex.opendj.cli.BooleanArgument;
import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.CommonArguments;
import com.braledex.opendj.cli.JdkLogging;
import com.braledex.opendj.cli.ReturnCode;
import com.braledex.opendj.cli.StringArgument;
import com.braledex.opendj.cli.SubCommand;
import com.braledex.opendj.cli.Tool;
import com.braledex.opendj.cli.ToolVersionHandler;
import com.braledex.opendj.cli.WrongUsageException;

import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.evdevex.server.api.plugin.PluginType;
import org.evdevex.server.backup.BackupException;
import org.evdevex.server.backup.BackupStorage;
import org.evdevex.server.backup.BackupStorageConfig;
import org.evdevex.server.backup.BackupStorageProvider;
import org.evdevex.server.core.DirectoryServer.InitializationBuilder;
import org.evdevex.server.core.ServerContext;
import org.evdevex.server.types.InitializationException;

/** Tool used for the management of backups. */
public final class DsBackup extends Tool
{
  /**
   * Name of the backend argument built by backendNameArgumentBuilder, kept in one place so every
   * subcommand registers the same option name.
   */
  static final String BACKEND_NAME_ARG_NAME = "backendName";

  /** The command-line argument parser for this tool. */
  private final ArgumentParser parser = ArgumentParser
      .builder(DsBackup.class.getName())
      .toolDescription(DSBACKUP_DESCRIPTION.get())
      .shortToolDescription(DSBACKUP_DESCRIPTION_SHORT.get())
      .versionHandler(ToolVersionHandler.newToolVersionHandler())
      .usageOutputStream(getOutputStream())
      .build();

  /**
   * Field initializers run in textual order, so the parser exists before this argument is added;
   * its value is read only later, inside initializeDirectoryServerOffline, after parsing.
   */
  private final StringArgument configFile =
      (StringArgument) this.parser.addArgument(CommonArguments.configFileArgument());

  /**
   * Each subcommand constructor registers its own SubCommand on the parser, so this field must
   * follow the parser field. Each key must equal the name that subcommand registers, because run
   * looks up getSelectedSubCommand().getName() here and a mismatch would give null. Map.of also
   * rejects duplicate keys when the object is built.
   */
  private final Map<String, DsBackupSubCommand> subcommands =
      Map.of(
          DsBackupCreate.CREATE_SUBCOMMAND_NAME,
          new DsBackupCreate(this::initializeDirectoryServerOffline, this, this.parser),
          DsBackupList.LIST_SUBCOMMAND_NAME,
          new DsBackupList(this::initializeDirectoryServerOffline, this, this.parser),
          "restore",
          new DsBackupRestore(this::initializeDirectoryServerOffline, this, this.parser),
          "purge",
          new DsBackupPurge(this::initializeDirectoryServerOffline, this, this.parser)
      );

  /**
   * The main method.
   * @param args the arguments passed at the command line.
   */
  public static void main(String[] args)
  {
    runToolAndExit(new DsBackup(System.out, System.err), args);
  }

  /**
   * Constructor.
   *
   * @param out outputstream for stdout.
   * @param err outputstream for stderr.
   */
  private DsBackup(final PrintStream out, final PrintStream err)
  {
    super(out, err);
  }

  @Override
  public ReturnCode run(final String... args) throws ClientException
  {
    parseArguments(this.parser, args);
    final SubCommand subcommand = this.parser.getSelectedSubCommand();
    // A command line with no subcommand is a usage error reported as ERROR_USER_DATA.
    if (subcommand == null)
    {
      throw new WrongUsageException(ReturnCode.ERROR_USER_DATA, ERR_MISSING_SUBCOMMAND.get());
    }
    // Logging is switched off only after a subcommand is known, so a usage error returns before
    // this call.
    JdkLogging.disableLogging();
    try
    {
      return this.subcommands.get(subcommand.getName()).process();
    }
    catch (LocalizedIllegalArgumentException e)
    {
      // A bad value that list and purge only find while running, such as a repeated storage property.
      throw new ClientException(ERROR_USER_DATA, e);
    }
  }

  /**
   * In case dsbackup needs to access backend which requires the server is offline, the server must be
   * initialized differently - this is an initialization of the server for offline (configuration based) backends.
   */
  private ServerContext initializeDirectoryServerOffline() throws ClientException
  {
    try
    {
      // The configuration path comes from the configFile argument. The builder asks for stateless
      // crypto services, initialization plugins and log publishers that write to this tool's own
      // output and error streams.
      return new InitializationBuilder(this.configFile.getValue())
          .requireStatelessCryptoServices()
          .requireUserPlugins(PluginType.INITIALIZATION)
          .requireErrorAndDebugLogPublisher(getOutputStream(), getErrStream())
          .initialize();
    }
    catch (final InitializationException e)
    {
      // Initialization failures are unexpected errors, not user errors; the cause is kept for
      // reporting.
      throw new ClientException(ERROR_UNEXPECTED, ERR_CANNOT_INITIALIZE_SERVER_COMPONENTS.get(e), e);
    }
  }

  /**
   * Builds a new argument on each call, so every subcommand that uses it gets its own instance;
   * the description text is filled with the names "restore" and "create".
   */
  static BooleanArgument offlineArgument()
  {
    return BooleanArgument.builder("offline")
        .description(DSBACKUP_OFFLINE_DESCRIPTION_WARNING_RESTORE.get("restore", "create"))
        .buildArgument();
  }

  /**
   * Returns the builder rather than the argument so each subcommand can add its own description
   * before building it. The location is required and has the short form d.
   */
  static StringArgument.Builder backupLocationArgumentBuilder()
  {
    return StringArgument.builder("backupLocation")
        .shortIdentifier('d')
        .required()
        .valuePlaceholder(DSBACKUP_LOCATION_PLACEHOLDER.get());
  }

  /**
   * Multi-valued and not required, so a subcommand may receive zero or more backend names.
   */
  static StringArgument.Builder backendNameArgumentBuilder()
  {
    return StringArgument.builder(BACKEND_NAME_ARG_NAME)
        .shortIdentifier('n')
        .multiValued()
        .valuePlaceholder(INFO_BACKENDNAME_PLACEHOLDER.get());
  }

  /**
   * Unlike the two builders above, this builds the argument and adds it to the given subcommand in
   * one step, with a shared description.
   */
  static StringArgument storagePropertyArgument(SubCommand subCommand)
  {
    return StringArgument.builder("storageProperty")
        .description(DSBACKUP_STORAGE_PROPERTY_DESCRIPTION.get())
        .multiValued()
        .valuePlaceholder(DSBACKUP_STORAGE_PROPERTY_PLACEHOLDER.get())
        .buildAndAddToSubCommand(subCommand);
  }

  /**
   * The storage scheme in the config selects the provider. An unknown scheme and a BackupException
   * while opening the storage both become ERROR_USER_DATA. The caller owns the returned storage
   * and must close it, as DsBackupList does with try-with-resources.
   */
  static BackupStorage openBackupStorage(ServerContext serverContext, BackupStorageConfig backupStorageConfig)
      throws ClientException
  {
    final String storageScheme = backupStorageConfig.getStorageScheme();
    final BackupStorageProvider backupStorageProvider = serverContext.getBackupStorageProvider(storageScheme);
    if (backupStorageProvider == null)
    {
      throw new ClientException(ERROR_USER_DATA, DS_BACKUP_PLUGIN_NOT_FOUND.get(storageScheme));
    }
    try
    {
      return backupStorageProvider.backupStorage(backupStorageConfig);
    }
    catch (BackupException e)
    {
      throw new ClientException(ERROR_USER_DATA, DSBACKUP_UNABLE_TO_ACCESS_BACKUP_STORAGE.get(e));
    }
  }

  /**
   * The arg name could be specified more than once, in order to specify different values, but each property should be
   * specified once.
   *
   * <p>
   * The settings are converted into a Map with each property name only once; a property specified more than once
   * is rejected.
   * </p>
   */
  public static Map<String, String> storagePropertiesAsMap(final Collection<String> properties)
  {
    // An empty collection gives an empty map. Map.put returns the previous value for the name, so
    // a non-null result means the same property name was parsed twice. For example, three values
    // where the first and third parse to the name a are rejected when the third is read, and the
    // message names a along with the whole collection.
    Map<String, String> storageProperties = new HashMap<>();
    for (String prop : properties)
    {
      Entry<String, String> property = parsePropertyValue(prop);
      String propertyName = property.getKey();
      if (storageProperties.put(propertyName, property.getValue()) != null)
      {
        // The exception is unchecked; run turns it into ERROR_USER_DATA, and
        // DsBackupCreate.processLocal does the same.
        throw new LocalizedIllegalArgumentException(
            DSBACKUP_STORAGE_PROPERTY_ARG_ONLY_ONE_VALUE.get(propertyName, properties));
      }
    }
    return storageProperties;
  }

  static Path getCurrentWorkingDirectory()
  {
    // An empty path made absolute resolves against the JVM's working directory. Callers pass it as
    // the base directory together with the backup location.
    return Paths.get("").toAbsolutePath();
  }
}
