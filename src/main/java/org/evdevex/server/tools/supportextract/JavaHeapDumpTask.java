/*
 * Captures a heap dump of the running server into a temporary file, trying jcmd first and then
 * jmap, and copies the first dump whose command exits successfully into the archive. The copy runs
 * on a helper thread while the caller prints a dot about once a second, and the temporary file is
 * deleted once the copy ends.
 */
package org.evdevex.server.tools.supportextract;

import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.ReturnCode;
import com.braledex.opendj.cli.Tool;
import com.braledex.opendj.util.StaticUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.braledex.i18n.LocalizableMessage;
import org.evdevex.messages.ServerMessages;

/** Task that exports Java heap dump information. */
final class JavaHeapDumpTask extends SupportToolsBaseTask
{
  /** The name of the used command to create the heap dump. */
  private enum HeapDumpCommand
  {
    /**
     * values() returns constants in declaration order, so jcmd is always tried before jmap.
     */
    JCMD,
    JMAP
  }

  JavaHeapDumpTask(Tool tool)
  {
    super(tool, "heapDumps");
  }

  @Override
  public void run(SupportToolsContext context, ZipDirectory dir) throws ClientException
  {
    if (!context.isServerRunning() || !context.isNeedJavaHeapDump())
    {
      return;
    }
    // Both tools write to this same path, so a failed attempt deletes it before the next tool
    // runs.
    Path heapDumpFile = context.getTmpDir().resolve(getDatedNameFor("heapdump") + ".bin");
    for (HeapDumpCommand name : HeapDumpCommand.values())
    {
      String toolName = name.toString().toLowerCase(Locale.ROOT);
      try
      {
        int serverPid = context.getServerPid();
        String[] heapDumpCmd;
        switch (name)
        {
        case JMAP:
          heapDumpCmd = javaCmdFor(context, toolName, "-dump:format=b,file=" + heapDumpFile, serverPid);
          break;
        case JCMD:
          heapDumpCmd = javaCmdFor(context, toolName, serverPid, "GC.heap_dump -all " + heapDumpFile);
          break;
        default:
          // Reached only if a constant is added to HeapDumpCommand without a matching case.
          throw new IncompatibleClassChangeError();
        }

        tool.println(listItem(0, LocalizableMessage.raw(ServerMessages.INFO_COLLECTING_JVM_HEAPDUMP.get(toolName))));
        Process process = Runtime.getRuntime().exec(heapDumpCmd);
        int returnCode = process.waitFor();
        // A non-zero exit removes any partial dump and moves on to the next tool.
        if (returnCode != ReturnCode.SUCCESS.intValue())
        {
          Files.deleteIfExists(heapDumpFile);
          continue;
        }
        AddJavaHeapDumpThread thread = new AddJavaHeapDumpThread(dir, heapDumpFile);
        thread.start();
        while (thread.isAlive())
        {
          tool.print(LocalizableMessage.raw("."));
          tool.getOutputStream().flush();
          // join(1000) wakes at least once a second, so one dot is printed for each second the
          // copy lasts.
          thread.join(1000);
        }
        tool.println();
        Files.deleteIfExists(heapDumpFile);
        return;
      }
      catch (InterruptedException e)
      {
        // Restores the interrupt flag before aborting, and no further tool is tried.
        Thread.currentThread().interrupt();
        throw ClientException.newClientException(e);
      }
      catch (ClientException | IOException e)
      {
        // The error is printed and the loop goes on to the next tool.
        tool.errPrintln(ServerMessages.ERR_INTERNAL_PACKAGING_ERROR.get(e));
      }
    }
  }

  /** Copies the binary heap dump into the zip directory in a separate thread. */
  private final class AddJavaHeapDumpThread extends Thread
  {
    private final ZipDirectory dir;
    private final Path heapDumpFile;

    AddJavaHeapDumpThread(ZipDirectory dir, Path file)
    {
      this.dir = dir;
      this.heapDumpFile = file;
    }

    @Override
    public void run()
    {
      try
      {
        dir.copyFile(heapDumpFile);
      }
      catch (ClientException e)
      {
        tool.errPrintln(StaticUtils.getExceptionMessage(e));
      }
    }
  }
}
