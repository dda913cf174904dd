package org.evdevex.server.tools.supportextract;

import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.Tool;
import com.braledex.opendj.util.StaticUtils;

import java.util.List;

/**
 * Runs the tasks of the support-extract tool one after the other, each writing into the archive
 * folder named by its scope. A task that fails is reported and the next one runs.
 */
final class TaskGroup
{
  private final Tool tool;
  private final List<SupportToolsTask> tasks;

  TaskGroup(Tool tool, SupportToolsTask... tasks)
  {
    this.tool = tool;
    this.tasks = List.of(tasks);
  }

  void run(SupportToolsContext context, ZipDirectory dir) throws ClientException
  {
    for (SupportToolsTask task : tasks)
    {
      try (ZipDirectory taskDir = dir.pushDirectory(task.getPackageScope()))
      {
        task.run(context, taskDir);
      }
      catch (ClientException e)
      {
        tool.errPrintln(e.getMessageObject());
      }
      catch (RuntimeException e)
      {
        tool.errPrintln(StaticUtils.getExceptionMessage(e));
      }
    }
  }
}
