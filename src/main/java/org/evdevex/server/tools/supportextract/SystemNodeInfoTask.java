/*
 * Writes one text entry, system.info, describing the machine and Java runtime the tool runs in,
 * read from the platform management beans and system properties. It ends with the instance
 * directory and whether the server runs, both taken from the shared context.
 */
package org.evdevex.server.tools.supportextract;

import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.Tool;

import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;

import org.braledex.i18n.LocalizableMessage;

/** Task that writes facts about the machine: operating system, processors, memory and Java. */
final class SystemNodeInfoTask extends SupportToolsBaseTask
{
  SystemNodeInfoTask(Tool tool)
  {
    // Passes the tool and the name "node" to the base class.
    super(tool, "node");
  }

  @Override
  void run(ZipDirectory dir) throws ClientException
  {
    tool.println(listItem(0, LocalizableMessage.raw("Adding system information")));
    final OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
    final RuntimeMXBean jvm = ManagementFactory.getRuntimeMXBean();
    final Runtime runtime = Runtime.getRuntime();
    // The entry is ended when the writer closes at the end of the try block, so each line must be
    // printed inside it.
    try (PrintWriter writer = dir.createEntry("system.info"))
    {
      writer.printf("Operating system: %s %s (%s)%n", os.getName(), os.getVersion(), os.getArch());
      writer.printf("Available processors: %d%n", os.getAvailableProcessors());
      // The bean returns a negative value where no load average is available, which is then
      // printed as a negative number such as -1.00.
      writer.printf("System load average: %.2f%n", os.getSystemLoadAverage());
      // Memory and swap sizes come only from the extended bean; on a runtime whose bean is not of
      // that type, these two lines are left out and the rest is still written.
      if (os instanceof com.sun.management.OperatingSystemMXBean)
      {
        final com.sun.management.OperatingSystemMXBean memory = (com.sun.management.OperatingSystemMXBean) os;
        writer.printf("Physical memory: %d bytes, %d bytes free%n",
            memory.getTotalMemorySize(), memory.getFreeMemorySize());
        writer.printf("Swap space: %d bytes, %d bytes free%n",
            memory.getTotalSwapSpaceSize(), memory.getFreeSwapSpaceSize());
      }
      writer.printf("Java: %s %s (%s)%n", jvm.getVmVendor(), System.getProperty("java.version"), jvm.getVmName());
      writer.printf("Java home: %s%n", System.getProperty("java.home"));
      // Reports the heap limit of the process running this tool, not of the server.
      writer.printf("Maximum heap size of this tool: %d bytes%n", runtime.maxMemory());
      writer.printf("Instance: %s%n", getContext().getInstanceDirectory());
      // Calls the context's cached check, so later tasks reuse this answer.
      writer.printf("Server running: %s%n", getContext().isServerRunning());
    }
  }
}
