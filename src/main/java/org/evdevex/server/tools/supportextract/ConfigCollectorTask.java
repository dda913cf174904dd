/*
 * Copies an instance's configuration into the support archive. This covers the main config file,
 * the LDIF or task files of a fixed set of backends, a few property and version files, the schema
 * and archived-configs directories, and each Rest2ldap endpoint's configuration directory. Unless
 * disabled, it also writes a text listing of each enabled file-based key and trust store. run
 * drives the sequence, copyFile skips absent files, and packageDir copies whole trees. Key stores
 * come from getKeystoreInfo, are deduplicated by path string and again by resolved path, get
 * unique entry names and are loaded with their configured PIN or a sibling .pin file. An
 * IOException reaching run is printed and rethrown as ClientException, while a failure on one key
 * store only skips that store.
 */
package org.evdevex.server.tools.supportextract;

import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.Tool;
import com.braledex.opendj.util.StaticUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Objects;
import java.util.Scanner;
import java.util.Set;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.config.server.ConfigException;
import org.braledex.opendj.security.KeyManagers;
import org.braledex.opendj.security.LocalizedKeyStoreException;
import org.braledex.opendj.server.config.server.BackendCfg;
import org.braledex.opendj.server.config.server.FileBasedKeyManagerProviderCfg;
import org.braledex.opendj.server.config.server.FileBasedTrustManagerProviderCfg;
import org.braledex.opendj.server.config.server.HttpEndpointCfg;
import org.braledex.opendj.server.config.server.KeyManagerProviderCfg;
import org.braledex.opendj.server.config.server.LdifBackendCfg;
import org.braledex.opendj.server.config.server.Rest2ldapEndpointCfg;
import org.braledex.opendj.server.config.server.RootCfg;
import org.braledex.opendj.server.config.server.TaskBackendCfg;
import org.braledex.opendj.server.config.server.TrustManagerProviderCfg;
import org.evdevex.messages.ServerMessages;

/** A {@link Task} collecting configuration files from OpenDJ instances. */
final class ConfigCollectorTask extends SupportToolsBaseTask
{
  /** Record used to compare key stores. */
  private record KeyStoreInfo(String type, String path, String pin) {

        /**
         * Equality and hash use only the path string. A HashSet of these records therefore keeps
         * the first entry added for each path and ignores later ones that have a different type or
         * PIN.
         */
        @Override
        public boolean equals(final Object o)
        {
          if (o instanceof KeyStoreInfo)
          {
            final KeyStoreInfo other = (KeyStoreInfo) o;
            return this.path.equals(other.path);
          }
          return false;
        }

        @Override
        public int hashCode()
        {
          return Objects.hash(path);
        }

      }

  /** Creates a configuration collector task. */
  ConfigCollectorTask(Tool tool)
  {
    super(tool, "config");
  }

  @Override
  public void run(SupportToolsContext ctx, ZipDirectory directory)
      throws ClientException
  {
    tool.println(ServerMessages.INFO_COLLECTING_THE_CONFIGURATION_FILES.get());
    final Path configFile = ctx.getConfigFile();
    final Path configDirPath = configFile.getParent();
    final Path instanceDirPath = ctx.getInstanceDirectory();
    // Schema files come from config/schema when that exists, otherwise from db/schema under the
    // instance directory; the chosen directory is copied only if it exists.
    Path schemaDirPath = configDirPath.resolve("schema");
    if (!Files.exists(schemaDirPath))
    {
      schemaDirPath = instanceDirPath.resolve("db").resolve("schema");
    }

    // Config dir files
    try {
      copyFile(directory, configFile);

      final Set<String> backendNames = Set.of(ctx.getRootConfig().listBackends());
      copyFileIfBackendExists(backendNames, "adminRoot", ctx, directory);
      copyFileIfBackendExists(backendNames, "rootUser", ctx, directory);
      // Copies rootUser0, rootUser1 and so on, stopping at the first missing index. With rootUser0
      // and rootUser1 configured and rootUser2 absent, rootUser3 is never checked.
      for (int i = 0; copyFileIfBackendExists(backendNames, "rootUser" + i, ctx, directory); i++) {
        // Nothing to do
      }
      copyFileIfBackendExists(backendNames, "monitorUser", ctx, directory);
      copyFileIfBackendExists(backendNames, "tasks", ctx, directory);
      copyFile(directory, configDirPath.resolve("java.properties"));
      copyFile(directory, configDirPath.resolve("profiles.version"));

      // Var dir files
      copyFile(directory, instanceDirPath.resolve("var").resolve("data.version"));
      addDirectoryContent(schemaDirPath, "schema", "schema files", directory);

      addDirectoryContent(instanceDirPath.resolve("var").resolve("archived-configs"),
          "archived-configs", "archived configs", directory);

      // Rest to Ldap endpoints
      tool.println(listItem(0, ServerMessages.INFO_ADDING_FILE.get("HTTP configuration file(s)")));
      try (final ZipDirectory subDir = directory.pushDirectory("http-endpoints"))
      {
        collectRestEndpointsConfig(ctx, subDir);
      }

      if (!ctx.isNoKeystoreFiles())
      {
        // Keystores files
        tool.println(listItem(0, ServerMessages.INFO_LISTING_KEYSTORE_CONTENT.get()));
        try (final ZipDirectory subDir = directory.pushDirectory("security"))
        {
          listKeyStoresContent(ctx, subDir);
        }
      }
      else
      {
        tool.println(ServerMessages.INFO_SKIPPING_KEYSTORES.get());
      }
    }
    catch (IOException e)
    {
      tool.errPrintln(StaticUtils.getExceptionMessage(e));
      throw ClientException.unexpectedError(ServerMessages.ERR_FILE_COLLECTOR.get(), e);
    }
  }

  /**
   * Checks only the configured backend names, so it returns true even when the backend's file is
   * absent on disk. The result lets run end the rootUser index loop.
   */
  private boolean copyFileIfBackendExists(final Set<String> backendNames, final String backendName,
      final SupportToolsContext ctx, final ZipDirectory directory) throws ClientException
  {
    if (backendNames.contains(backendName))
    {
      copyFile(directory, getBackendPath(ctx, backendName));
      return true;
    }
    return false;
  }

  private void copyFile(ZipDirectory directory, Path file)
      throws ClientException
  {
    if (Files.exists(file))
    {
      tool.println(listItem(0, ServerMessages.INFO_ADDING_FILE.get(file.getFileName())));
      directory.copyFile(file);
    }
  }

  /**
   * Maps a backend to its on-disk file: an LDIF backend gives its LDIF file and a task backend
   * gives its backing file, both passed through instancePath. Any other backend type raises
   * RuntimeException, so only those two kinds may be named by callers.
   */
  private Path getBackendPath(SupportToolsContext ctx, String backendId)
      throws ClientException
  {
    try
    {
      final BackendCfg backendCfg = ctx.getRootConfig().getBackend(backendId);
      if (backendCfg instanceof LdifBackendCfg)
      {
        final LdifBackendCfg ldifBackendCfg = (LdifBackendCfg) backendCfg;
        return ctx.instancePath(Path.of(ldifBackendCfg.getLdifFile()));
      }
      else if (backendCfg instanceof TaskBackendCfg)
      {
        final TaskBackendCfg taskBackendCfg = (TaskBackendCfg) backendCfg;
        return ctx.instancePath(Path.of(taskBackendCfg.getTaskBackingFile()));
      }
      else
      {
        throw new RuntimeException("Not implemented for a backend of "
            + backendCfg.getClass());
      }
    }
    catch (ConfigException e)
    {
      throw ClientException.unexpectedError(e);
    }
  }

  /**
   * Does nothing when the directory is absent; otherwise copies every file beneath it into a
   * pushed subdirectory named directoryName.
   */
  private void addDirectoryContent(Path directory, String directoryName, String label, ZipDirectory zipDir)
      throws IOException
  {
    if (Files.exists(directory))
    {
      tool.println(listItem(0, ServerMessages.INFO_ADDING_FILE.get(label)));
      try (ZipDirectory subDir = zipDir.pushDirectory(directoryName))
      {
        packageDir(directory, subDir);
      }
    }
  }

  /**
   * Writes each distinct key store into an entry named after its file name plus "-list". A store
   * whose path string differs but resolves to an already listed path is reported as already listed
   * and skipped. Each alias gets one line with its name, the validity dates of its certificates
   * and the entry's string form. Failures while creating the entry or reading and loading a store
   * are printed, and the loop moves on to the next store.
   */
  private void listKeyStoresContent(SupportToolsContext ctx, ZipDirectory directory)
      throws ClientException
  {
    final Set<Path> previousKeyStores = new HashSet<>();
    final Set<String> previousFileNames = new HashSet<>();
    for (KeyStoreInfo keyStoreInfo : getKeystoreInfo(ctx))
    {
      final String keyStorePathStr = keyStoreInfo.path;
      final Path keyStorePath = ctx.instancePath(keyStorePathStr);
      if (!previousKeyStores.add(keyStorePath))
      {
        tool.println(listItem(1, LocalizableMessage.raw(keyStorePathStr + " (already listed)")));
        continue;
      }
      tool.println(listItem(1, LocalizableMessage.raw(keyStorePathStr)));

      final String keyStoreFileName =
          getKeyStoreFileNameInZip(previousFileNames, keyStorePath.getFileName().toString());

      try (PrintWriter writer = directory.createEntry(keyStoreFileName + "-list"))
      {
        String pin = keyStoreInfo.pin;
        final KeyStore keystore = KeyStore.getInstance(keyStoreInfo.type);
        try (InputStream is = Files.newInputStream(keyStorePath))
        {
          KeyManagers.loadKeyStore(keystore, is, pin != null ? pin.toCharArray() : null);
        }
        catch (IOException | LocalizedKeyStoreException e)
        {
          // A retry happens only when the cause's own cause is UnrecoverableKeyException, meaning
          // a key could not be recovered with the configured PIN. Any other failure is rethrown to
          // the outer handler, which prints it.
          if (e.getCause() == null || !(e.getCause().getCause() instanceof UnrecoverableKeyException))
          {
            throw e;
          }

          /*
           * The key store may be protected by a different PIN. Check if there
           * is a corresponding pin file.
           */
          pin = readPin(keyStorePath.resolveSibling(
                  keyStorePath.getFileName().toString() + ".pin"));
          // The replacement PIN is read from a file named after the store plus ".pin" in the same
          // directory, for example keystore.pin beside keystore. Without that file, the original
          // exception stands. When the file exists, its PIN also replaces the one used below for
          // non-certificate entries.
          if (pin == null)
          {
            throw e;
          }
          // A new stream is opened because the first one was closed by its try block.
          try (InputStream is = Files.newInputStream(keyStorePath))
          {
            KeyManagers.loadKeyStore(keystore, is, pin.toCharArray());
          }
        }

        for (Enumeration<String> aliases=keystore.aliases(); aliases.hasMoreElements();)
        {
          final String alias = aliases.nextElement();
          writer.print(alias);

          KeyStore.Entry entry;
          // Trusted certificate entries are read without a password. Other entries use the current
          // PIN, or no protection when there is none.
          if (keystore.entryInstanceOf(alias, KeyStore.TrustedCertificateEntry.class))
          {
            entry = keystore.getEntry(alias, null);
            printCertDates(writer, ((KeyStore.TrustedCertificateEntry) entry).getTrustedCertificate());
          }
          else
          {
            KeyStore.ProtectionParameter protection =
                pin != null ? new KeyStore.PasswordProtection(pin.toCharArray()) : null;
            entry = keystore.getEntry(alias, protection);
            Certificate[] chain = keystore.getCertificateChain(alias);
            if (chain != null)
            {
              for (Certificate cert : chain)
              {
                printCertDates(writer, cert);
              }
            }
          }
          writer.println(", " + entry);
          writer.flush();
        }
      }
      catch (ClientException | IOException | GeneralSecurityException e)
      {
        tool.errPrintln(StaticUtils.getExceptionMessage(e));
      }
    }
  }

  /**
   * If the {@code previousFileNames} already contains the propose filename in
   * the ZIP directory, returns a new filename using same file name but with a
   * number added to it. This method is needed because it is possible to have
   * multiple config directories with the same keystore file name (e.g.
   * keystore, keystore1, ...).
   */
  private String getKeyStoreFileNameInZip(Set<String> previousFileNames, String keyStoreFileName)
  {
    // With previousFileNames already holding keystore and keystore1, another keystore tries
    // keystore, then keystore1, and settles on keystore2. The chosen name is added to the set by
    // the successful add call.
    int i = 1;
    String tmp = keyStoreFileName;
    while (!previousFileNames.add(tmp))
    {
      tmp = keyStoreFileName + i;
      i++;
    }
    return tmp;
  }

  /**
   * Key manager providers are scanned before trust manager providers, and disabled or
   * non-file-based providers are ignored. Because KeyStoreInfo equality is by path, a file used by
   * both kinds keeps the key manager's type and PIN.
   */
  private Set<KeyStoreInfo> getKeystoreInfo(SupportToolsContext ctx) throws ClientException {
    try {
      final Set<KeyStoreInfo> results = new HashSet<>();
      final RootCfg rootCfg = ctx.getRootConfig();
      for (String keyManagerName : rootCfg.listKeyManagerProviders())
      {
        final KeyManagerProviderCfg keyManagerCfg = rootCfg.getKeyManagerProvider(keyManagerName);
        if (keyManagerCfg instanceof FileBasedKeyManagerProviderCfg) {
          final FileBasedKeyManagerProviderCfg cfg = (FileBasedKeyManagerProviderCfg)keyManagerCfg;
          if (cfg.isEnabled()) {
            results.add(new KeyStoreInfo(cfg.getKeyStoreType(), cfg.getKeyStoreFile(), cfg.getKeyStorePin()));
          }
        }
      }
      for (String trustManagerName : rootCfg.listTrustManagerProviders())
      {
        final TrustManagerProviderCfg trustManagerCfg = rootCfg.getTrustManagerProvider(trustManagerName);
        if (trustManagerCfg instanceof FileBasedTrustManagerProviderCfg) {
          final FileBasedTrustManagerProviderCfg cfg = (FileBasedTrustManagerProviderCfg)trustManagerCfg;
          if (cfg.isEnabled()) {
            results.add(new KeyStoreInfo(cfg.getTrustStoreType(), cfg.getTrustStoreFile(), cfg.getTrustStorePin()));
          }
        }
      }
      return results;
    } catch (ConfigException e) {
      throw ClientException.unexpectedError(e);
    }
  }

  private String readPin(Path pinPath)
  {
    // The \Z delimiter makes the whole file one token, up to the end of input or a final line
    // terminator, so a trailing newline is not part of the PIN. A missing file yields null.
    try (final Scanner scanner = new Scanner(pinPath.toFile()))
    {
      scanner.useDelimiter("\\Z");
      return scanner.next();
    }
    catch (FileNotFoundException e)
    {
      return null;
    }
  }

  /**
   * Appends the validity range only for X.509 certificates; other certificate types add nothing to
   * the line.
   */
  private void printCertDates(PrintWriter writer, Certificate cert)
  {
    if (cert instanceof X509Certificate)
    {
      final X509Certificate x509cert = (X509Certificate) cert;
      writer.print(" ," + x509cert.getNotBefore()
      + " to " + x509cert.getNotAfter());
    }
  }

  private void collectRestEndpointsConfig(SupportToolsContext ctx, ZipDirectory directory)
      throws ClientException, IOException
  {
    try {
      final RootCfg rootCfg = ctx.getRootConfig();
      for (String endpointName : rootCfg.listHttpEndpoints())
      {
        final HttpEndpointCfg httpEndpoint = rootCfg.getHttpEndpoint(endpointName);
        if (httpEndpoint instanceof Rest2ldapEndpointCfg) {
          final Rest2ldapEndpointCfg endpoint = (Rest2ldapEndpointCfg) httpEndpoint;
          String basePath = endpoint.getBasePath();
          // Drops a single leading slash so the base path can name a subdirectory; "/api" becomes
          // root-api.
          basePath = (basePath.charAt(0) == '/') ? basePath.substring(1) : basePath;
          try (final ZipDirectory subDir = directory.pushDirectory("root-" + basePath))
          {
            packageDir(ctx.instancePath(endpoint.getConfigDirectory()), subDir);
          }
        }
      }
    } catch (ConfigException e) {
      throw ClientException.unexpectedError(e);
    }
  }

  /**
   * Walks the whole tree and copies each file visited. A failed copy is printed and ends the walk,
   * which leaves later files out. I/O errors raised by the walk itself propagate to the caller.
   */
  private void packageDir(final Path visitDir, final ZipDirectory newZipDir) throws IOException {
    Files.walkFileTree(visitDir, new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
      {
        try
        {
          newZipDir.copyFile(file);
          return FileVisitResult.CONTINUE;
        }
        catch (ClientException e)
        {
          tool.errPrintln(StaticUtils.getExceptionMessage(e));
          return FileVisitResult.TERMINATE;
        }
      }
    });
  }

}
