/*
 * When the server is running and a heap dump was requested, this task runs jmap against the server
 * process to write a binary heap dump into the temporary directory. It then adds that file to the
 * support package on a background thread, printing a dot roughly every ten seconds while it waits,
 * and finally deletes the temporary dump. If either condition is false, nothing is done and
 * success is returned. I/O and interrupt failures become a ClientException, but failures while
 * adding the file are only traced.
 */
package org.evdevex.server.tools.supportextract;

import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.ReturnCode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.braledex.i18n.slf4j.LocalizedLogger;
import org.evdevex.messages.AdminToolMessages;

/**
 * This class provides the task for obtaining a JVM heap dump.
 */
final class JavaHeapDumpTask extends SupportToolsBaseTask
{
  private static final LocalizedLogger logger =
      LocalizedLogger.getLoggerForThisClass();

  /**
   * {@inheritDoc}
   */
  @Override
  int run() throws ClientException
  {
    // Both checks must pass, because jmap needs a live PID and the dump is opt-in.
    if (getContext().isServerRunning() && getContext().isNeedJavaHeapDump())
    {
      logger.info(AdminToolMessages.INFO_COLLECTING_JVM_HEAPDUMP);

      final String fileName = getDatedNameFor(getBaseFileName()) + ".bin";
      final Path heapFilePath = Paths.get(getContext().getTmpDir(), fileName);
      final String[] cmd = javaCmdFor("jmap", "-dump:format=b,file="
          + heapFilePath,
          getContext().getServerPid().toString());
      try
      {
        // waitFor blocks until jmap exits, so the dump file is fully written before it is added;
        // the exit status is not examined.
        Runtime.getRuntime().exec(cmd).waitFor();
      }
      catch (InterruptedException
        | IOException e)
      {
        throw ClientException.newClientException(e);
      }

      // Adding the file runs on its own thread so that this thread can keep printing progress
      // dots.
      AddJavaHeapDumpThread thread = new AddJavaHeapDumpThread(
          getContext().getPackageManager(),
          heapFilePath);
      thread.start();
      while (thread.isAlive())
      {
        getContext().getOutputStream().print(".");
        System.out.flush();
        try
        {
          // The join waits at most 10000 ms. For an add that takes 35 s, dots print at 0, 10, 20
          // and 30 s (four in all), then the loop ends.
          thread.join(10000);
        }
        catch (InterruptedException e)
        {
          throw ClientException.newClientException(e);
        }
      }
      getContext().getOutputStream().println();

      try
      {
        // This runs only after the adding thread has ended, and it runs even if the add failed,
        // because the thread swallows its errors.
        Files.delete(heapFilePath);
      }
      catch (IOException e)
      {
        throw ClientException.newClientException(e);
      }
    }
    return ReturnCode.SUCCESS.intValue();
  }

  private String getBaseFileName()
  {
    return "heapdump";
  }

  /**
   * A thread class for adding the java heap dump file to the support package.
   */
  private static final class AddJavaHeapDumpThread extends Thread
  {
    private PackageManager packageManager;
    private Path heapFilePath;

    AddJavaHeapDumpThread(final PackageManager packageManager, Path file)
    {
      this.packageManager = packageManager;
      this.heapFilePath = file;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run()
    {
      try
      {
        // Any exception is logged at trace level only, so the task still deletes the dump and
        // reports success.
        packageManager.addFile(heapFilePath);
      }
      catch (Exception e)
      {
        // Oh well, just don't care in this case.
        logger.traceException(e);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getPackageScope()
  {
    return "jmap";
  }

}
