package org.evdevex.server.tools.supportextract;

import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.Tool;
import com.braledex.opendj.util.OperatingSystem;

import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.braledex.i18n.LocalizableMessage;
import org.evdevex.messages.AdminToolMessages;

/**
 * Base class for all data-gathering tasks.
 */
abstract class SupportToolsBaseTask implements SupportToolsTask {
  /** Specifies the different styles used by the task when generating reports. */
  private static final String[] LIST_STYLE_TYPE = { "-", "*" };

  /**
   * Null until run(SupportToolsContext, ZipDirectory) is called; getContext is only usable from
   * within run(dir).
   */
  private SupportToolsContext context;
  final Tool tool;
  private final String packageScope;

  SupportToolsBaseTask(Tool tool, String packageScope) {
    this.tool = tool;
    this.packageScope = packageScope;
  }

  @Override
  public String getPackageScope() {
    return packageScope;
  }

  SupportToolsContext getContext() {
    return context;
  }

  @Override
  public void run(SupportToolsContext context, ZipDirectory dir) throws ClientException {
    // Must be set before delegating, since subclasses read it through getContext.
    this.context = context;
    run(dir);
  }

  /**
   * Run a collection task and write results in a zip package.
   *
   * @param dir the directory within the zip package to write into
   * @throws ClientException the clientException
   */
  void run(final ZipDirectory dir) throws ClientException
  {
    // Tasks that override run(SupportToolsContext, ZipDirectory) instead never come here.
    throw new UnsupportedOperationException();
  }

  /**
   * Return a list item containing the tag list and the message. This method
   * returns different style depending on the given indentation level.
   *
   * @param indentationLevel
   *          the indentation level, which specifies optically how much the
   *          message should be indented compared to normal messages.
   * @param msg
   *          the message which should be emphasized
   * @return the list item, for example "* the message"
   */
  static LocalizableMessage listItem(int indentationLevel, LocalizableMessage msg)
  {
    // Indents two spaces per level, and the bullet alternates by parity. Level 0 gives "- msg", 1
    // gives "  * msg", 2 gives "    - msg". The level must be non-negative, because -1 % 2 is -1
    // and would index outside the style array.
    final String indentation = IntStream.range(0, indentationLevel * 2)
        .mapToObj(i -> " ")
        .collect(Collectors.joining());
    return LocalizableMessage.raw(indentation + LIST_STYLE_TYPE[indentationLevel % 2] + " " + msg);
  }

  String[] javaCmdFor(String toolName, String...args) throws ClientException
  {
    return javaCmdFor(getContext(), toolName, (Object[]) args);
  }

  String[] javaCmdFor(SupportToolsContext context, String toolName, Object...args) throws ClientException
  {
    if (OperatingSystem.isWindows())
    {
      // Windows binaries need the ".exe" suffix to be found on disk.
      toolName = toolName + ".exe";
    }

    final File binFile = context.getJdkToolsDir().resolve(toolName).toFile();
    if (!binFile.exists())
    {
      throw ClientException
          .unexpectedError(AdminToolMessages.ERR_CANT_LOCATE_JAVA_CMD.get(toolName, context.getJdkToolsDir()));
    }

    // The binary path comes first, followed by the arguments. For example, ("jstack", "-l", "42")
    // gives [<jdkToolsDir>/jstack, "-l", "42"].
    String[] cmd = new String[args.length + 1];
    cmd[0] = binFile.toString();
    for (int i = 0; i < args.length; i++)
    {
      cmd[i + 1] = String.valueOf(args[i]);
    }

    return cmd;
  }

  static String getDatedNameFor(String name) {
      // The timestamp is appended with no separator and has one-second resolution. Two calls in
      // the same second return the same name.
      return name + DateTimeFormatter
              .ofPattern("yyyyMMdd-HHmmss")
              .withZone(ZoneId.systemDefault())
              .format(Instant.now());
  }
}
