/*
 * Stores backend files in a BackupStorage as compressed, encrypted copies, each with an info file
 * holding its original name, MAC and cipher key entries and an HMAC, and restores or verifies them
 * by reversing that chain. On write, bytes go from the backend file through GZIP, then the cipher,
 * then a MAC-computing stream, then storage. On read, they go from storage through a MAC-computing
 * stream, then decryption, then GZIP. The MAC state is shared between the stream layer and the
 * calling method, which feeds it the file names and calls doFinal. It also writes and checks
 * HMAC-protected backup metadata files (".idx"), lists IDs by file extension, and creates and
 * removes randomly named lock files.
 */
package org.evdevex.server.backup;

import static com.braledex.opendj.cli.NullOutputStream.nullOutputStream;
import static com.braledex.opendj.util.StaticUtils.getExceptionMessage;
import static org.evdevex.messages.ServerMessages.*;
import static org.evdevex.server.backup.BackupException.newBackupException;
import static org.evdevex.server.backup.BackupException.newCorruptedBackupFileException;
import static org.evdevex.server.backup.BackupException.newMissingFileException;
import static org.evdevex.server.loggers.ServerLoggers.BACKUP;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;

import org.braledex.opendj.ldap.Attribute;
import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.ByteStringBuilder;
import org.braledex.opendj.ldap.DecodeException;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.LinkedHashMapEntry;
import org.braledex.opendj.ldif.LdifEntryReader;
import org.braledex.opendj.ldif.LdifEntryWriter;
import org.braledex.util.Reject;
import org.braledex.util.annotations.VisibleForTesting;
import org.evdevex.server.crypto.CorruptedEntryException;
import org.evdevex.server.crypto.CryptoManager;
import org.evdevex.server.types.Cancellable;
import org.evdevex.server.types.CryptoManagerException;

/**
 * This class manages backup files. The storage is abstracted in the {@link BackupStorage}
 * which can be the local file system, a remote file system or others.
 * <p>
 * The relationship between a backend data file and additional information for the backup
 * is called a {@link BackendFileId}. The relationship between multiple backends files is
 * called a {@link BackupId backup}. The backup ID is also used for the metadata file of
 * the backup, also called an index.
 * <p>
 * Each backend file is stored as a backup file which contains the data, compressed and encrypted.
 * Additional information is also written in an info file. If the info file is missing, the backup
 * file will be ignored. The structure of the info file is the following:
 * <ul>
 * <li>encrypted: no</li>
 * <li>compressed: no</li>
 * <li>LDIF entries (x3)
 *  <ul>
 *  <li><code>DN: cn=fileName; fileName: <i>backend-file-name</i></code></li>
 *  <li><code>DN: cn=mac-entry; ... This LDIF entry is actually a variable map containing the information to bootstrap the MAC engine</code></li>
 *  <li><code>DN: cn=hmac; hmac: <i>hmac-value</i>; This is the HMAC value computed across the file names plus the content of the backup</code></li>
 *  </ul>
 * </li>
 * <li>LDIF entry (optional)
 *  <ul>
 *  <li><code>DN: cn=cipher-entry; ... This LDIF entry is actually a variable map containing the information to bootstrap the cipher engine</code></li>
 *  </ul>
 * </li>
 * </ul>
 * <p>
 * Backups can also be locked. The lock files can be recognized with the suffix <code>lock</code>.
 */
@VisibleForTesting
public final class BackupFileManager
{
  /**
   * Attribute names used both when writing and when reading info and metadata entries, so writer
   * and reader must agree on them.
   */
  private static final String HMAC_ATTRIBUTE_DESC = "hmac";
  private static final String FILE_NAME_ATTRIBUTE_DESC = "fileName";
  private static final String METADATA_EXTENSION = ".idx";
  private static final String LOCK_EXTENSION = ".lock";
  /**
   * Supplies the random suffix of lock file names; it is shared by all instances.
   */
  private static final Random RANDOM_GENERATOR = new Random();

  private final BackupStorage backupStorage;
  private final CryptoManager.CipherService cipherService;
  private final CryptoManager cryptoManager;

  BackupFileManager(BackupStorage backupStorage, CryptoManager cryptoManager)
  {
    this.backupStorage = backupStorage;
    this.cryptoManager = cryptoManager;
    // A single cipher service is created here and reused by every store and restore made through
    // this manager.
    this.cipherService = cryptoManager.newCipherService();
  }

  /**
   * If the backup file and its info file already exist they are reused as is and neither is
   * rewritten; a backup file left without its info file, by a backup that stopped midway, is
   * written again. The info file is written last, once the HMAC is known, and hasBackendFile needs
   * both files.
   */
  void storeBackendFile(BackendFile backendFile, BackendFileId backendFileId, Cancellable cancellable)
      throws BackupException, NoSuchFileException
  {
    String backupFileName = backendFileId.getBackupFileName();
    // Both files are needed for the check; a backup file left without its info file is not counted
    // and gets written again.
    if (hasBackendFile(backendFileId))
    {
      return;
    }

    // The builder gathers the MAC entry, cipher entry, HMAC and backend file name while the backup
    // file is written, and only then writes the info file.
    InfoFileBuilder infoFileBuilder = new InfoFileBuilder();
    MacOutputStream backupStream = getMacOutputStream(backupFileName, infoFileBuilder);

    copyBackendFileToStorage(backendFile, backupStream, backupFileName, infoFileBuilder, cancellable);

    // doFinal is called only after copyBackendFileToStorage has closed the GZIP and cipher
    // streams, so their trailing bytes are already counted in the HMAC.
    infoFileBuilder
        .hmac(backupStream.doFinal())
        .backendFileName(backendFile.getFileName())
        .write(backendFileId.getInfoFileName(), backupStorage);
  }

  private MacOutputStream getMacOutputStream(String backupFileName, InfoFileBuilder infoFileBuilder)
      throws BackupException
  {
    try
    {
      // A fresh MAC service is created for each backup file, and its wrapped LDAP entry goes into
      // the info file so restore can rebuild the same Mac.
      CryptoManager.MacService macService = cryptoManager.newMacService();
      infoFileBuilder.macEntry(macService.wrapMacAsLdapEntry());
      return new MacOutputStream(backupStorage.newOutputStream(backupFileName), macService.getMac());
    }
    catch (CryptoManagerException | IOException e)
    {
      throw BackupException.newBackupException(e);
    }
  }

  private void copyBackendFileToStorage(BackendFile backendFile, MacOutputStream backupStream, String backupFileName,
      InfoFileBuilder infoFileBuilder, Cancellable cancellable)
          throws BackupException, NoSuchFileException
  {
    boolean storageFileIsCorrupted = true;
    // The resources close in reverse order: GZIP first, then cipher, then the MAC stream. Every
    // compressed and encrypted byte therefore passes through the MAC before the underlying storage
    // stream is closed.
    try (backupStream;
        OutputStream cipherStream = getCipherOutputStream(backupStream, infoFileBuilder);
        OutputStream gzipOutputStream = new GZIPOutputStream(cipherStream))
    {
      try (InputStream in = Files.newInputStream(backendFile.getPath()))
      {
        // include file names in the hmac value
        backupStream.update(backupFileName.getBytes());
        // The backup file name and backend file name are hashed before any content, and restore
        // repeats the same order. A file renamed in storage therefore fails the HMAC check.
        backupStream.update(backendFile.getFileName().getBytes());

        // Data is compressed before it is encrypted, and the MAC covers the encrypted bytes.
        copy(in, gzipOutputStream, cancellable);
      }
      // Reached only when the copy finished and every stream closed without error; any other exit
      // leaves the flag true, and the partial storage file is removed in finally.
      storageFileIsCorrupted = false;
    }
    catch (NoSuchFileException e)
    {
      // A missing backend file is rethrown as is, and the flag is cleared so no storage cleanup is
      // attempted for it.
      storageFileIsCorrupted = false;
      throw e;
    }
    catch (IOException e)
    {
      throw newBackupException(e);
    }
    finally
    {
      // Cleanup failures are only logged, so the original exception still reaches the caller.
      if (storageFileIsCorrupted && backupStorage.exists(backupFileName))
      {
        deleteCorruptedFileInBackupStorage(backupFileName);
      }
    }
  }

  private OutputStream getCipherOutputStream(OutputStream macOutputStream, InfoFileBuilder infoFileBuilder)
      throws BackupException
  {
    try
    {
      // The current default-cipher key is recorded in the info file; restore decrypts with
      // useKeyFromEntry on this same entry.
      infoFileBuilder.cipherEntry(
          cipherService.useKeyForDefaultCipher().currentKeyAsLdapEntry());

      return cipherService.encryptWithoutKeyId(macOutputStream);
    }
    catch (CryptoManagerException e)
    {
      throw BackupException.newBackupException(e);
    }
  }

  boolean hasBackendFile(BackendFileId backendFileId)
  {
    String infoFileName = backendFileId.getInfoFileName();
    String dataFileName = backendFileId.getBackupFileName();
    return backupStorage.exists(infoFileName) && backupStorage.exists(dataFileName);
  }

  String lockBackendFile(BackendFileId backendFileId) throws BackupException
  {
    // Each call makes a new file, so locking the same ID twice usually gives two distinct lock
    // files; the caller must keep the returned name for unlockBackendFile.
    String fileName = newLockFileName(backendFileId);
    try (OutputStream outputStream = backupStorage.newOutputStream(fileName))
    {
      outputStream.write("lock".getBytes());
    }
    catch (IOException e)
    {
      throw newBackupException(e, fileName);
    }
    return fileName;
  }

  private String newLockFileName(BackendFileId backendFileId)
  {
    byte[] bytes = new byte[4];
    RANDOM_GENERATOR.nextBytes(bytes);

    // Four random bytes give eight hex digits. For example, ID "x" with bytes 0a 1b 2c 3d becomes
    // "x.0a1b2c3d.lock".
    return backendFileId + "." + ByteString.wrap(bytes).toHexString() + LOCK_EXTENSION;
  }

  Set<BackendFileId> getLockedBackendFileIds() throws BackupException
  {
    UnaryOperator<String> fileNameWithoutUuid =
        BackupFileManager::fileNameWithoutExtension;
    // The extension is stripped twice. getIdsFromFile removes ".lock", and this operator removes
    // the random hex part, so "x.0a1b2c3d.lock" becomes "x.0a1b2c3d" and then "x".
    return getIdsFromFile(LOCK_EXTENSION, fileNameWithoutUuid.andThen(BackendFileId::new));
  }

  void unlockBackendFile(String lockFileName) throws BackupException
  {
    try
    {
      // Deleting a lock file that is already gone is not an error.
      backupStorage.deleteIfExists(lockFileName);
    }
    catch (IOException e)
    {
      throw newBackupException(e, lockFileName);
    }
  }

  void verifyBackendFile(BackendFileId backendFileId, Cancellable cancellable) throws BackupException
  {
    // With a null directory, the data is decrypted, decompressed and HMAC-checked, but written to
    // a null stream, so nothing lands on disk.
    restoreBackendFile(backendFileId, null, cancellable);
  }

  Path restoreBackendFile(BackendFileId backendFileId, Path backendDirectory, Cancellable cancellable)
      throws BackupException
  {
    String infoFileName = backendFileId.getInfoFileName();
    // The info file is read first, so a missing or malformed info file fails before the backup
    // file is looked at.
    InfoFile infoFile = InfoFile.read(infoFileName, backupStorage);

    String backupFileName = backendFileId.getBackupFileName();
    if (!backupStorage.exists(backupFileName))
    {
      throw BackupException.newMissingFileException(backupFileName);
    }

    // The Mac is rebuilt from the stored MAC entry; a corrupted entry is reported against the info
    // file.
    Mac mac = getMac(infoFile.macEntry(), infoFileName);
    try (InputStream macInputStream = getMacInputStream(backupFileName, mac))
    {
      // The stream stack reverses the one used when storing: storage, then MAC, then decryption,
      // then decompression in copyStorageFileToDirectory.
      InputStream storageFile = getCipherInputStream(
          infoFile.cipherEntry(), macInputStream, infoFileName);

      return copyStorageFileToDirectory(storageFile, backendDirectory, backupFileName, infoFile, mac, cancellable);
    }
    catch (IOException e)
    {
      throw newBackupException(e);
    }
  }

  private Path copyStorageFileToDirectory(InputStream storageFileInputStream, Path backendDirectoryOrNull,
      String backupFileName, InfoFile infoFile, Mac mac, Cancellable cancellable) throws BackupException
  {
    String backendFileName = infoFile.backendFileName;

    Path backendFile = null;
    if (backendDirectoryOrNull != null)
    {
      backendFile = backendDirectoryOrNull.resolve(backendFileName);
      // The stored backend file name comes from the info file, so it is checked not to resolve
      // outside the target directory or onto the directory itself.
      if (!isInsideDirectory(backendDirectoryOrNull, backendFile))
      {
        throw newCorruptedBackupFileException(backupFileName, DSBACKUP_UNEXPECTED_CONTENT.get());
      }
    }
    // The names are fed in the same order as in copyBackendFileToStorage, so the HMAC matches only
    // for the same backup file name and backend file name.
    mac.update(backupFileName.getBytes());
    mac.update(backendFileName.getBytes());

    boolean fileIsComplete = false;
    // The output file is opened only for a real restore; verification discards the bytes.
    try (OutputStream outputStream = backendFile == null ? nullOutputStream() : Files.newOutputStream(backendFile))
    {
      try (InputStream in = new BufferedInputStream(new GZIPInputStream(storageFileInputStream)))
      {
        copy(in, outputStream, cancellable);
      }

      // The HMAC is compared only after the whole stream has been read, because the MAC covers
      // every encrypted byte. MessageDigest.isEqual compares in time that does not depend on where
      // the arrays first differ.
      if (!MessageDigest.isEqual(infoFile.hmac(), mac.doFinal()))
      {
        throw newCorruptedBackupFileException(backupFileName, DSBACKUP_MAC_DOES_NOT_MATCH.get());
      }
      // Any exception before this point, including an HMAC mismatch or a cancellation, makes
      // finally delete the partially written backend file.
      fileIsComplete = true;
      return backendFile;
    }
    catch (IOException e)
    {
      throw newBackupException(e);
    }
    finally
    {
      if (!fileIsComplete && backendFile != null && Files.exists(backendFile))
      {
        deleteCorruptedFileInBackendDirectory(backendFile);
      }
    }
  }

  private static boolean isInsideDirectory(Path directory, Path file)
  {
    Path base = directory.toAbsolutePath().normalize();
    Path target = file.toAbsolutePath().normalize();
    // Both paths are made absolute and normalized first. For example, directory /db with name
    // "../etc/x" gives /etc/x, which does not start with /db and is rejected; a name "." resolves
    // to /db itself and is also rejected.
    return target.startsWith(base) && !target.equals(base);
  }

  private MacInputStream getMacInputStream(String dataFileName, Mac mac) throws BackupException
  {
    try
    {
      // Every byte read from storage updates the given Mac, the same instance whose doFinal is
      // compared later.
      return new MacInputStream(backupStorage.newInputStream(dataFileName), mac);
    }
    catch (IOException e)
    {
      throw BackupException.newBackupException(e);
    }
  }

  private Mac getMac(Entry macEntry, String infoFileName) throws BackupException
  {
    try
    {
      return cryptoManager.newMacService(macEntry).getMac();
    }
    catch (CorruptedEntryException e)
    {
      // CorruptedEntryException is caught before its more general sibling, so a damaged entry is
      // reported as a corrupted file rather than a generic failure.
      throw newCorruptedBackupFileException(infoFileName, getExceptionMessage(e));
    }
    catch (CryptoManagerException e)
    {
      throw BackupException.newBackupException(e);
    }
  }

  private InputStream getCipherInputStream(Entry cipherEntry, InputStream backupDataStream,
      String infoFileName) throws BackupException
  {
    try
    {
      // Uses the key stored in the cipher entry rather than the current default key, so older
      // backups remain readable.
      return cipherService.useKeyFromEntry(cipherEntry).decrypt(backupDataStream);
    }
    catch (CorruptedEntryException e)
    {
      throw newCorruptedBackupFileException(infoFileName, getExceptionMessage(e));
    }
    catch (CryptoManagerException e)
    {
      throw BackupException.newBackupException(e);
    }
  }

  private void copy(InputStream inputStream, OutputStream out, Cancellable cancellable)
      throws IOException, BackupException
  {
    // Data is copied in 8192-byte chunks until read returns -1 at end of stream.
    byte[] buffer = new byte[8192];
    int bytesRead = inputStream.read(buffer);
    while (bytesRead > 0)
    {
      // Cancellation is checked before each chunk is written, so stopping takes effect within one
      // buffer and then triggers the callers' cleanup.
      if (cancellable.isCancelled())
      {
        throw BackupException.newInterruptedOperationException();
      }
      out.write(buffer, 0, bytesRead);
      bytesRead = inputStream.read(buffer);
    }
  }

  private void deleteCorruptedFileInBackendDirectory(Path corruptedFile)
  {
    try
    {
      // The note is logged before the delete is attempted; a failure is downgraded to a warning so
      // the caller's original exception is not hidden.
      BACKUP.note(DSBACKUP_CLEANUP_BACKEND_DIRECTORY);
      Files.deleteIfExists(corruptedFile);
    }
    catch (IOException e)
    {
      BACKUP.warn(DSBACKUP_CANNOT_DELETE_CORRUPTED_FILE, corruptedFile.getFileName());
    }
  }

  private void deleteCorruptedFileInBackupStorage(String corruptedFileName)
  {
    try
    {
      BACKUP.note(DSBACKUP_CLEANUP_BACKUP_STORAGE);
      backupStorage.deleteIfExists(corruptedFileName);
    }
    catch (IOException e)
    {
      BACKUP.warn(DSBACKUP_CANNOT_DELETE_CORRUPTED_FILE, corruptedFileName);
    }
  }

  Set<BackendFileId> getBackendFileIds() throws BackupException
  {
    // Lists backup files by their ".dsbk" suffix; a name with that suffix but no info file is
    // still returned here.
    return getIdsFromFile(".dsbk", BackendFileId::new);
  }

  /**
   * Used for unit tests.
   *
   * @return a set of backup IDs
   * @throws BackupException
   *           In case of a problem with the storage
   */
  @VisibleForTesting
  public Set<BackupId> getBackupIds() throws BackupException
  {
    // A listed ".idx" name that BackupId.parse cannot read throws
    // LocalizedIllegalArgumentException out of this call.
    return getIdsFromFile(METADATA_EXTENSION, BackupId::parse);
  }

  private <T> Set<T> getIdsFromFile(String fileExtension, Function<String, T> stringToIdFunction)
      throws BackupException
  {
    try (Stream<String> fileNames = backupStorage.list())
    {
      // The listing stream is closed by try-with-resources; names mapping to the same ID collapse
      // into one element of the set.
      return fileNames.filter(fileName -> fileName.endsWith(fileExtension))
          .map(BackupFileManager::fileNameWithoutExtension)
          .map(stringToIdFunction)
          .collect(Collectors.toSet());
    }
    catch (IOException e)
    {
      throw newBackupException(e);
    }
  }

  private static String fileNameWithoutExtension(String fileName)
  {
    // The filter in getIdsFromFile guarantees a dot is present; only the last extension is
    // removed, so "a.b.idx" becomes "a.b".
    int index = fileName.lastIndexOf('.');
    return fileName.substring(0, index);
  }

  void writeBackup(Backup backup) throws BackupException
  {
    BackupId backupId = backup.getId();
    String metadataFileName = getMetadataFileName(backupId);
    // An existing metadata file is never overwritten; a backup ID can be written only once.
    if (backupStorage.exists(metadataFileName))
    {
      throw new BackupException(DSBACKUP_BACKUP_ID_ALREADY_EXISTS.get(backupId));
    }

    Entry backupEntry = backup.toEntry();
    try (LdifEntryWriter writer = new LdifEntryWriter(backupStorage.newOutputStream(metadataFileName)))
    {
      // A new MAC service is created per metadata file, and its entry is written first so
      // readBackup can rebuild the Mac from entry 0.
      CryptoManager.MacService mac = cryptoManager.newMacService();
      Entry macEntry = mac.wrapMacAsLdapEntry();
      writer.writeEntry(macEntry);
      writer.writeEntry(backupEntry);
      // Entry order is MAC entry, backup entry, HMAC entry; readBackup relies on exactly these
      // three positions.
      writer.writeEntry(
          toEntry(HMAC_ATTRIBUTE_DESC, computeMetadataFileHmac(backupEntry, metadataFileName, mac.getMac())));
    }
    catch (CryptoManagerException | IOException e)
    {
      throw newBackupException(e, metadataFileName);
    }
  }

  private byte[] computeMetadataFileHmac(Entry metadata, String metadataFileName, Mac mac)
  {
    // The file name is hashed before the entry, binding the HMAC to this backup ID.
    mac.update(metadataFileName.getBytes());
    computeHmacForEntry(metadata, mac);
    return mac.doFinal();
  }

  boolean hasBackup(BackupId backupId)
  {
    return backupStorage.exists(getMetadataFileName(backupId));
  }

  @VisibleForTesting
  public Backup readBackup(BackupId backupId) throws BackupException
  {
    String metadataFileName = getMetadataFileName(backupId);
    // Exactly three entries are required; more or fewer marks the metadata file as corrupted.
    ArrayList<Entry> entries = readEntries(metadataFileName, backupStorage, 3);

    Mac mac = getMac(entries.get(0), metadataFileName);

    Entry backupEntry = entries.get(1);
    byte[] expectedHmac = readMacEntry(entries.get(2), metadataFileName);
    byte[] actualHmac = computeMetadataFileHmac(backupEntry, metadataFileName, mac);
    // Backup.fromEntry runs only after the HMAC matches, so altered metadata is rejected before it
    // is parsed.
    if (MessageDigest.isEqual(expectedHmac, actualHmac))
    {
      return Backup.fromEntry(backupEntry);
    }
    throw newCorruptedBackupFileException(metadataFileName, DSBACKUP_MAC_DOES_NOT_MATCH.get());
  }

  private void computeHmacForEntry(Entry entry, Mac mac)
  {
    // Attributes are sorted by description and values are sorted within each attribute, so the
    // HMAC does not depend on the order in which LDIF stores them. The entry's DN is not hashed.
    StreamSupport.stream(entry.getAllAttributes().spliterator(), false)
      .sorted(BackupFileManager::compareAttributes)
      .map(BackupFileManager::attributeToByteArray)
      .forEach(mac::update);
  }

  private static int compareAttributes(Attribute attribute1, Attribute attribute2)
  {
    return attribute1.getAttributeDescription().compareTo(attribute2.getAttributeDescription());
  }

  private static byte[] attributeToByteArray(Attribute attribute)
  {
    ByteStringBuilder byteStringBuilder = new ByteStringBuilder();
    byteStringBuilder.appendBytes(attribute.getAttributeDescriptionAsString().getBytes());
    // Each attribute contributes its description followed by its sorted values, appended with no
    // separators.
    attribute.stream().sorted().map(ByteString::toByteArray).forEach(byteStringBuilder::appendBytes);
    return byteStringBuilder.toByteArray();
  }

  private static Entry toEntry(String description, Object value)
  {
    // Produces an entry named "cn=<description>" with one attribute of the same name, as in
    // "cn=hmac" with attribute "hmac".
    return new LinkedHashMapEntry("cn=" + description).addAttribute(description, value);
  }

  private static byte[] readMacEntry(Entry entry, String infoFileName) throws BackupException
  {
    // The same check is used for info files and metadata files; a missing value is reported as
    // unexpected content.
    ByteString hmac = entry.parseAttribute(HMAC_ATTRIBUTE_DESC).asByteString();
    if (hmac == null)
    {
      throw newCorruptedBackupFileException(infoFileName, DSBACKUP_UNEXPECTED_CONTENT.get());
    }
    return hmac.toByteArray();
  }

  private static ArrayList<Entry> readEntries(String fileName,
      BackupStorage backupStorage, int expectedNumberOfEntries) throws BackupException
  {
    if (!backupStorage.exists(fileName))
    {
      throw newMissingFileException(fileName);
    }

    ArrayList<Entry> result = new ArrayList<>();
    try (LdifEntryReader reader = new LdifEntryReader(backupStorage.newInputStream(fileName)))
    {
      // Stops at the expected count even if more entries follow; the next check then treats any
      // extra entry as corruption.
      while (result.size() < expectedNumberOfEntries && reader.hasNext())
      {
        result.add(reader.readEntry());
      }
      // For example, with three expected, a file holding two or four entries is rejected.
      if (result.size() < expectedNumberOfEntries || reader.hasNext())
      {
        throw newCorruptedBackupFileException(fileName, DSBACKUP_UNEXPECTED_CONTENT.get());
      }
      return result;
    }
    catch (DecodeException e)
    {
      throw newCorruptedBackupFileException(fileName, DSBACKUP_UNEXPECTED_CONTENT.get());
    }
    catch (IOException e)
    {
      throw newBackupException(e, fileName);
    }
  }

  private static String getMetadataFileName(BackupId backupId)
  {
    return backupId + METADATA_EXTENSION;
  }

  void deleteBackup(BackupId backupId) throws IOException
  {
    // Removes only the metadata file; the backend files it refers to are removed separately
    // through deleteBackendFiles.
    backupStorage.deleteIfExists(getMetadataFileName(backupId));
  }

  void deleteBackendFiles(BackendFileId backendFileId) throws IOException
  {
    // The backup file is deleted before the info file. If the second delete fails, hasBackendFile
    // already reports the file as absent.
    backupStorage.deleteIfExists(backendFileId.getBackupFileName());
    backupStorage.deleteIfExists(backendFileId.getInfoFileName());
  }

  /**
   * Passes data through unchanged while feeding exactly the bytes returned to the caller into the
   * Mac; the end-of-stream result -1 is never hashed.
   */
  private static final class MacInputStream extends FilterInputStream
  {
    final Mac mac;

    MacInputStream(InputStream in, Mac mac)
    {
      super(in);
      this.mac = mac;
    }

    @Override
    public int read() throws IOException
    {
      // The single-byte read returns 0 to 255 or -1, so only non-negative values are hashed.
      int val = in.read();
      if (val >= 0)
      {
        mac.update((byte) (val & 0xff));
      }
      return val;
    }

    @Override
    public int read(byte[] b) throws IOException
    {
      int read = in.read(b);
      // Only the bytes actually filled into the array are hashed, not its full length.
      if (read > 0)
      {
        mac.update(b, 0, read);
      }
      return read;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
      int read = in.read(b, off, len);
      if (read > 0)
      {
        mac.update(b, off, read);
      }
      return read;
    }
  }

  /**
   * Feeds each written byte into the Mac before forwarding it, and update adds bytes to the Mac
   * without writing them to storage.
   */
  private static final class MacOutputStream extends FilterOutputStream
  {
    final Mac mac;

    MacOutputStream(OutputStream out, Mac mac)
    {
      super(out);
      this.mac = mac;
    }

    void update(byte[] data)
    {
      mac.update(data);
    }

    @Override
    public void write(int val) throws IOException
    {
      // Only the low eight bits are hashed, matching what the underlying stream writes for an int.
      mac.update((byte) (val & 0xff));
      out.write(val);
    }

    @Override
    public void write(byte[] bytes) throws IOException
    {
      mac.update(bytes);
      out.write(bytes);
    }

    /**
     * Overridden so each chunk is hashed and written once as a block, instead of
     * FilterOutputStream's default byte-by-byte path through write(int).
     */
    @Override
    public void write(byte[] bytes, int off, int len) throws IOException
    {
      mac.update(bytes, off, len);
      out.write(bytes, off, len);
    }

    byte[] doFinal()
    {
      return mac.doFinal();
    }
  }

  /**
   * Collects info-file fields while a backup file is written; the HMAC is only known once the data
   * stream is finished.
   */
  private static final class InfoFileBuilder
  {
    String backendFileName;
    Entry macEntry;
    byte[] hmac;
    Entry cipherEntry;

    InfoFileBuilder backendFileName(String backendFileName)
    {
      this.backendFileName = backendFileName;
      return this;
    }

    InfoFileBuilder macEntry(Entry macEntry)
    {
      this.macEntry = macEntry;
      return this;
    }

    InfoFileBuilder hmac(byte[] hmac)
    {
      this.hmac = hmac;
      return this;
    }

    InfoFileBuilder cipherEntry(Entry cipherEntry)
    {
      this.cipherEntry = cipherEntry;
      return this;
    }

    void write(String infoFileName, BackupStorage backupStorage) throws BackupException
    {
      // The file name, MAC entry and HMAC are required, while the cipher entry may be absent and
      // is then not written.
      Reject.ifNull(backendFileName);
      Reject.ifNull(macEntry);
      Reject.ifNull(hmac);

      try (LdifEntryWriter writer = new LdifEntryWriter(backupStorage.newOutputStream(infoFileName)))
      {
        // The write order (file name, MAC, HMAC, cipher) is the index order InfoFile.read uses.
        writer.writeEntry(toEntry(FILE_NAME_ATTRIBUTE_DESC, backendFileName));
        writer.writeEntry(macEntry);
        writer.writeEntry(toEntry(HMAC_ATTRIBUTE_DESC, hmac));
        if (cipherEntry != null)
        {
          writer.writeEntry(cipherEntry);
        }
      }
      catch (IOException e)
      {
        throw newBackupException(e, infoFileName);
      }
    }
  }

  private record InfoFile(String backendFileName, Entry macEntry, byte[] hmac,
      Entry cipherEntry) {
    private static final int NUMBER_OF_ENTRIES = 4;

    /**
     * An InfoFile cannot be built without a MAC entry and an HMAC.
     */
    private InfoFile {
      Reject.ifNull(macEntry);
      Reject.ifNull(hmac);
    }

    static InfoFile read(String infoFileName, BackupStorage backupStorage) throws BackupException
    {
      // Four entries are required; the same read rules as for metadata files apply to missing,
      // extra or undecodable entries.
      ArrayList<Entry> entries = readEntries(infoFileName, backupStorage, NUMBER_OF_ENTRIES);

      String fileName = readFileNameEntry(entries.get(0), infoFileName);
      Entry macEntry = entries.get(1);
      byte[] hmac = readMacEntry(entries.get(2), infoFileName);
      // The fourth entry is taken as the cipher key entry passed to getCipherInputStream.
      Entry cipherEntry = entries.get(3);
      return new InfoFile(fileName, macEntry, hmac, cipherEntry);
    }

    private static String readFileNameEntry(Entry entry, String infoFileName) throws BackupException
    {
      String fileName = entry.parseAttribute(FILE_NAME_ATTRIBUTE_DESC).asString();
      if (fileName == null)
      {
        throw newCorruptedBackupFileException(infoFileName, DSBACKUP_UNEXPECTED_CONTENT.get());
      }
      return fileName;
    }
  }
}
