package org.evdevex.server.tools.supportextract;

import static org.evdevex.messages.AdminToolMessages.ERR_INTERNAL_PACKAGING_ERROR;

import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.ReturnCode;
import com.braledex.opendj.util.StaticUtils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A folder of the support archive: the entries written through it are named under its path. The
 * archive holds one entry at a time, so an entry must be closed before the next one is created.
 */
final class ZipDirectory implements AutoCloseable
{
  private final ZipOutputStream zipOutputStream;
  private final String path;

  ZipDirectory(ZipOutputStream zipOutputStream)
  {
    this(zipOutputStream, "");
  }

  private ZipDirectory(ZipOutputStream zipOutputStream, String path)
  {
    this.zipOutputStream = zipOutputStream;
    this.path = path;
  }

  static ClientException internalPackagingError(IOException e)
  {
    return new ClientException(ReturnCode.ERROR_UNEXPECTED,
        ERR_INTERNAL_PACKAGING_ERROR.get(StaticUtils.getExceptionMessage(e)), e);
  }

  /** Returns the sub-folder of the given name; closing it ends its use. */
  ZipDirectory pushDirectory(String name)
  {
    return new ZipDirectory(zipOutputStream, path + name + "/");
  }

  /** Starts a text entry, which is written and ended when the returned writer is closed. */
  PrintWriter createEntry(String name) throws ClientException
  {
    putEntry(name);
    return new PrintWriter(new OutputStreamWriter(new FilterOutputStream(zipOutputStream)
    {
      @Override
      public void write(byte[] b, int off, int len) throws IOException
      {
        try
        {
          out.write(b, off, len);
        }
        catch (IOException e)
        {
          throw new UncheckedIOException(e);
        }
      }

      @Override
      public void close() throws IOException
      {
        try
        {
          flush();
          zipOutputStream.closeEntry();
        }
        catch (IOException e)
        {
          throw new UncheckedIOException(e);
        }
      }
    }, StandardCharsets.UTF_8));
  }

  /** Writes an entry holding all the bytes of the given stream, which is closed afterwards. */
  void createEntry(String name, InputStream content) throws ClientException
  {
    try (InputStream in = content)
    {
      putEntry(name);
      in.transferTo(zipOutputStream);
      zipOutputStream.closeEntry();
    }
    catch (IOException e)
    {
      throw internalPackagingError(e);
    }
  }

  /** Writes an entry named after the file, holding its content. */
  void copyFile(Path file) throws ClientException
  {
    try
    {
      createEntry(file.getFileName().toString(), Files.newInputStream(file));
    }
    catch (IOException e)
    {
      throw internalPackagingError(e);
    }
  }

  private void putEntry(String name) throws ClientException
  {
    try
    {
      zipOutputStream.putNextEntry(new ZipEntry(path + name));
    }
    catch (IOException e)
    {
      throw internalPackagingError(e);
    }
  }

  @Override
  public void close()
  {
    // The entries are ended as they are written, and the archive is finished by its stream's owner.
  }
}
