/*
 * Imports LDIF files offline into a database backend whose entries live in one LDIF data file of
 * the instance. The run initializes the server from the configuration file, resolves the backend's
 * data file and loads its entries into a map keyed by DN. It then reads each input file, sending
 * each entry to the skip writer, the reject writer or the map. Finally the whole map is written
 * back over the data file. Initialization, configuration and I/O failures become an
 * unexpected-error ClientException.
 */
package org.evdevex.server.tools;

import static org.braledex.i18n.LocalizableMessage.raw;

import com.braledex.opendj.cli.ArgumentParser;
import com.braledex.opendj.cli.BooleanArgument;
import com.braledex.opendj.cli.ArgumentsBuilder;
import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.ReturnCode;
import com.braledex.opendj.cli.StringArgument;
import com.braledex.opendj.cli.Tool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.braledex.opendj.config.server.ConfigException;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldif.LdifEntryReader;
import org.braledex.opendj.ldif.LdifEntryWriter;
import org.braledex.opendj.server.config.server.BackendCfg;
import org.braledex.opendj.server.config.server.JeBackendCfg;
import org.evdevex.server.core.DirectoryServer;
import org.evdevex.server.core.ServerContext;
import org.evdevex.server.types.InitializationException;

/**
 * Imports LDIF into a database backend of a server that is not running. The backend keeps its
 * entries in the file {@code <db-directory>/<backend-id>/<backend-id>.ldif} of the instance; the
 * entries imported are added to those it holds. An entry outside the backend's base DNs is skipped;
 * one that the backend already holds, or whose parent it does not hold, is rejected.
 */
public final class ImportLdif extends Tool
{
  private ImportLdif(final PrintStream out, final PrintStream err)
  {
    super(out, err);
  }

  /**
   * Runs the import in this process, on the configuration file that the arguments name.
   *
   * @param args --configFile, --backendId, one --ldifFile or more, and optionally --rejectFile,
   *        --skipFile and --no-prompt
   * @param out where the progress goes
   * @param err where the errors go
   * @throws ClientException if the import cannot run
   */
  public static void importLdifEmbeddedOffline(final ArgumentsBuilder args, final PrintStream out,
      final PrintStream err) throws ClientException
  {
    new ImportLdif(out, err).run(args.toArray());
  }

  @Override
  public ReturnCode run(final String... args) throws ClientException
  {
    final ArgumentParser parser = ArgumentParser.builder(ImportLdif.class.getName()).build();
    final StringArgument configFile = parser.addArgument(StringArgument.builder("configFile").required().buildArgument());
    final StringArgument backendId = parser.addArgument(StringArgument.builder("backendId").required().buildArgument());
    final StringArgument ldifFiles =
        parser.addArgument(StringArgument.builder("ldifFile").multiValued().required().buildArgument());
    final StringArgument rejectFile = parser.addArgument(StringArgument.builder("rejectFile").buildArgument());
    final StringArgument skipFile = parser.addArgument(StringArgument.builder("skipFile").buildArgument());
    parser.addArgument(BooleanArgument.builder("no-prompt").buildArgument());
    parseArguments(parser, args);

    try
    {
      final ServerContext context = new DirectoryServer.InitializationBuilder(configFile.getValue()).initialize();
      final BackendCfg cfg = context.getRootConfig().getBackend(backendId.getValue());
      // A null configuration also fails the instanceof test and gets this error.
      if (!(cfg instanceof JeBackendCfg))
      {
        throw new ClientException(ReturnCode.ERROR_USER_DATA,
            raw("The backend %s is not a database backend", backendId.getValue()));
      }
      final JeBackendCfg backend = (JeBackendCfg) cfg;
      // Example: with db directory db and backend userRoot, the path is
      // <instance>/db/userRoot/userRoot.ldif; Path.resolve lets an absolute db directory replace
      // the instance root.
      final Path dataFile = context.getInstanceRoot().resolve(backend.getDbDirectory())
          .resolve(backendId.getValue()).resolve(backendId.getValue() + ".ldif");
      // Entries already held keep their file order and imported ones are appended after them; this
      // map is exactly what gets written back.
      final Map<Dn, Entry> entries = read(dataFile);
      int imported = 0;
      // Without --rejectFile or --skipFile, those entries go to a null stream and are dropped;
      // both writers stay open across all input files.
      try (LdifEntryWriter rejects = new LdifEntryWriter(openOrDiscard(rejectFile.getValue()));
          LdifEntryWriter skips = new LdifEntryWriter(openOrDiscard(skipFile.getValue())))
      {
        for (final String ldifFile : ldifFiles.getValues())
        {
          try (LdifEntryReader reader = new LdifEntryReader(Files.newInputStream(Paths.get(ldifFile))))
          {
            while (reader.hasNext())
            {
              final Entry entry = reader.readEntry();
              final Dn dn = entry.getName();
              // Skipped when no base DN of the backend has the entry in scope, for example
              // ou=People,dc=other against base dc=example,dc=com.
              if (backend.getBaseDn().stream().noneMatch(dn::isInScopeOf))
              {
                skips.writeEntry(entry);
              }
              else if (entries.containsKey(dn) || (!backend.getBaseDn().contains(dn) && !entries.containsKey(dn.parent())))
              {
                rejects.writeEntry(entry);
              }
              else
              {
                entries.put(dn, entry);
                // Only entries added to the map are counted; skipped and rejected ones are not.
                imported++;
              }
            }
          }
        }
      }
      // On a first import, the backend's directory may not exist yet.
      Files.createDirectories(dataFile.getParent());
      // Files.newOutputStream truncates the existing data file, so the map must hold every entry
      // that should remain.
      try (LdifEntryWriter writer = new LdifEntryWriter(Files.newOutputStream(dataFile)))
      {
        for (final Entry entry : entries.values())
        {
          writer.writeEntry(entry);
        }
      }
      println(raw("%d entries imported into backend %s", imported, backendId.getValue()));
      return ReturnCode.SUCCESS;
    }
    catch (final InitializationException | ConfigException | IOException e)
    {
      throw new ClientException(ReturnCode.ERROR_UNEXPECTED, e);
    }
  }

  private static Map<Dn, Entry> read(final Path dataFile) throws IOException
  {
    final Map<Dn, Entry> entries = new LinkedHashMap<>();
    // A missing data file yields an empty map; within the file, a later entry with the same DN
    // replaces an earlier one.
    if (Files.exists(dataFile))
    {
      try (InputStream in = Files.newInputStream(dataFile); LdifEntryReader reader = new LdifEntryReader(in))
      {
        while (reader.hasNext())
        {
          final Entry entry = reader.readEntry();
          entries.put(entry.getName(), entry);
        }
      }
    }
    return entries;
  }

  private static OutputStream openOrDiscard(final String file) throws IOException
  {
    return file != null ? Files.newOutputStream(Paths.get(file)) : OutputStream.nullOutputStream();
  }
}
