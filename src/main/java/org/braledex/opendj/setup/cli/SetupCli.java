/*
 * Runs the server setup command. It picks an interactive or non-interactive front end depending on
 * whether any arguments were given, lets that front end handle the arguments, and expects it to
 * supply a Setup model through setModel. It then drives the model's setup with a console that
 * prints task progress. Every outcome becomes a ReturnCode: failures are reported through the
 * console, and unexpected or server-initialization failures also point the user at a temporary log
 * file, which is deleted only after a successful run.
 */
package org.braledex.opendj.setup.cli;

import static com.braledex.opendj.cli.ReturnCode.JAVA_VERSION_INCOMPATIBLE;
import static org.braledex.i18n.LocalizableMessage.raw;
import static org.braledex.opendj.setup.model.SetupUtils.serverAlreadyInstalled;
import static org.evdevex.messages.ServerMessages.ERR_SETUP_INSTANCE_ALREADY_CONFIGURED;
import static org.evdevex.messages.ServerMessages.ERR_SETUP_UNEXPECTED;
import static org.evdevex.messages.ServerMessages.INFO_GENERAL_PROVIDE_LOG_IN_ERROR;
import static org.evdevex.messages.ServerMessages.INFO_PROGRESS_DONE;
import static org.evdevex.messages.ServerMessages.INFO_PROGRESS_ERROR;
import static org.evdevex.messages.ServerMessages.INFO_PROGRESS_POINTS;
import static org.evdevex.messages.ServerMessages.INFO_SETUP_STATUS_COMMAND_LINE;

import com.braledex.opendj.cli.ArgumentException;
import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.ReturnCode;
import com.braledex.opendj.cli.Tool;
import com.braledex.opendj.cli.Utils;
import com.braledex.opendj.cli.WrongUsageException;
import com.braledex.opendj.util.StaticUtils;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.config.ConfigurationFramework;
import org.braledex.opendj.setup.model.Installation;
import org.braledex.opendj.setup.model.Setup;
import org.braledex.opendj.setup.model.SetupConsole;
import org.braledex.opendj.setup.model.SetupException;
import org.braledex.opendj.setup.model.SetupUtils;
import org.braledex.opendj.setup.model.TempLogFile;
import org.braledex.util.annotations.VisibleForTesting;

/**
 * Entry point for the server setup.
 */
public final class SetupCli {

  /**
   * Prefix for the temporary log file created at the start of each run.
   */
  private static final String LOG_FILE_PREFIX = "opendj-setup-";
  /** Maximum number of progress updates printed for a task. */
  private static final int NB_SEC_TASK_MAX = 30;
  /** NB second to wait between progress update. */
  private static final long NB_SEC_TO_WAIT_BETWEEN_PROGRESS_UPDATE = 3L;

  private final Tool tool;
  private final SetupConsole setupConsole;
  /**
   * Stays null until setModel is called; run reads it after tool.run, and a null value there makes
   * run fail with ERROR_UNEXPECTED.
   */
  private Setup setupModel;

  /**
   * Turns a DN of dc components into a dotted domain by dropping the first three characters and
   * replacing each ',dc=' with a dot: 'dc=example,dc=com' becomes 'example,dc=com' and then
   * 'example.com'.
   */
  static String dnToDomainString(final Object dn) {
    return dn.toString().substring(3).replaceAll(",dc=", "\\.");
  }

  /**
   * A task prints its label and points, gains a dot every few seconds from a background thread,
   * and ends with a done or error marker on the same line.
   */
  static final class SetupCliConsole implements SetupConsole {

    private final Tool tool;

    /** Display the dots as and when the configuration takes place. */
    private final class DotsPrinter {
      /**
       * Cleared by stop; the printer checks it only after each sleep, so it may wait up to one
       * more interval before quitting, but it prints nothing more.
       */
      private volatile boolean run;
      /** The printer thread of the current task; an older thread that sees another one here quits. */
      private volatile Thread thread;

      /**
       * A new task replaces the thread field, so a printer left over from an earlier task sees a
       * different thread after its sleep and quits without adding dots.
       */
      private void start() {
        run = true;
        thread = new Thread(this::printDots);
        thread.start();
      }

      private void printDots() {
        // At most 30 rounds of 3 seconds each, so dots cover roughly the first 90 seconds of a
        // task and then stop even if it is still running.
        for (int time = 0; time < NB_SEC_TASK_MAX; time++) {
          // An interrupt only cuts the wait short; the flags are then checked as usual.
          try {
            Thread.sleep(TimeUnit.SECONDS.toMillis(NB_SEC_TO_WAIT_BETWEEN_PROGRESS_UPDATE));
          } catch (InterruptedException ignored) {
            // nothing to do
          }
          if (run && Thread.currentThread() == thread) {
            tool.print(LocalizableMessage.raw("."));
          } else {
            return;
          }
        }
      }

      private void stop() {
        run = false;
      }
    }
    private final DotsPrinter dotsPrinter = new DotsPrinter();
    /**
     * True from handleStartTask until successEndTask or the first handleError, so handleError
     * closes a progress line only when one is open.
     */
    private boolean taskIsRunning;

    SetupCliConsole(final Tool tool) {
      this.tool = Objects.requireNonNull(tool);
    }

    @Override
    public void println() {
      tool.println();
    }

    @Override
    public void handleInfo(LocalizableMessage localizableMessage) {
      tool.println(localizableMessage);
    }

    @Override
    public void handleStartTask(final LocalizableMessage task) {
      // No newline here, so the dots and the final marker continue the same line.
      tool.print(task);
      tool.print(INFO_PROGRESS_POINTS.get());
      dotsPrinter.start();
      taskIsRunning = true;
    }

    @Override
    public void successEndTask() {
      taskIsRunning = false;
      dotsPrinter.stop();
      // The leading space separates the done marker from the dots.
      tool.print(raw(" " + INFO_PROGRESS_DONE.get()));
      tool.println();
    }

    @Override
    public void handleError(LocalizableMessage error) {
      // Closes the open progress line with an error marker and a newline before the message
      // itself.
      if (taskIsRunning) {
        dotsPrinter.stop();
        tool.print(INFO_PROGRESS_ERROR.get());
        tool.print(INFO_PROGRESS_POINTS.get());
        tool.errPrintln();
        taskIsRunning = false;
      }
      // A null message or EMPTY (compared by identity) prints nothing more; callers pass EMPTY
      // when the error was already shown.
      if (error != null && error != LocalizableMessage.EMPTY) {
        tool.errPrintln(error);
      }
    }
  }

  /**
   * Fails with ERROR_SERVER_ALREADY_INSTALLED if the given instance is already set up. If the
   * install directory holds an instance location file, it reports ERROR_SERVER_ALREADY_INSTALLED
   * when the instance path derived from the install path is set up, and ERROR_USER_DATA when not.
   */
  static void ensureServerNotSetup(final Path instancePath) throws ClientException {
    if (SetupUtils.serverAlreadyInstalled(instancePath)) {
      throw new ClientException(
          ReturnCode.ERROR_SERVER_ALREADY_INSTALLED,
          ERR_SETUP_INSTANCE_ALREADY_CONFIGURED.get(instancePath));
    }

    final Path installPath = Installation.installPath();
    try {
      SetupUtils.validateInstanceLocFileNotPresent(installPath);
    } catch (final SetupException e) {
      ReturnCode returnCode =
          serverAlreadyInstalled(Installation.getInstancePathFromInstallPath(installPath))
              ? ReturnCode.ERROR_SERVER_ALREADY_INSTALLED
              : ReturnCode.ERROR_USER_DATA;
      throw new ClientException(returnCode, e);
    }
  }

  /** Main for the Setup command-line. */
  public static void main(final String[] args) {
    // Interactive mode is used exactly when no arguments are given; the return code's integer
    // value becomes the process exit status.
    System.exit(new SetupCli(args.length == 0, System.out, System.err).run(args).intValue());
  }

  static ReturnCode main(final String[] args, final PrintStream out, final PrintStream err) {
    return new SetupCli(args.length == 0, out, err).run(args);
  }

  /**
   * Primarily for integration tests.
   *
   * @param out
   *          where to write the output
   * @param err
   *          where to write the error
   * @param args
   *          the args for setup
   * @return a return code for the setup
   */
  @VisibleForTesting
  public static ReturnCode runSetup(
      final PrintStream out, final PrintStream err, final String... args) {
    // Unlike the other entry points, this one sets the script name system property to setup before
    // running.
    System.setProperty("com.braledex.opendj.ldap.tools.scriptName", "setup");
    return new SetupCli(args.length == 0, out, err).run(args);
  }

  @VisibleForTesting
  SetupCli(final boolean interactive, final PrintStream out, final PrintStream err) {
    this.tool = interactive
        ? new SetupInteractive(this, out)
        : new SetupCliNonInteractive(this, out, err);
    this.setupConsole = new SetupCliConsole(tool);
  }

  @VisibleForTesting
  ReturnCode run(final String[] args) {
    // Created first so that every failure path can point the user at it.
    final TempLogFile tempLogFile = TempLogFile.newTempLogFile(LOG_FILE_PREFIX);

    try {
      // The Java version is checked before any other work; this failure gets no log-file hint.
      Utils.checkJavaVersion();
    } catch (final ClientException e) {
      setupConsole.handleError(StaticUtils.getExceptionMessage(e));
      return JAVA_VERSION_INCOMPATIBLE;
    }

    try {
      ConfigurationFramework.getInstance().initializeSilently();

      // Must leave a model behind through setModel, or getSetupModel below fails.
      tool.run(args);
      setupConsole.println();
      getSetupModel()
          .installDirectory(Installation.installPath())
          .console(setupConsole)
          .setup();

      setupConsole.println();
      setupConsole.handleInfo(INFO_SETUP_STATUS_COMMAND_LINE.get(Installation.getToolPath("status")));
      setupConsole.println();
      // The log file is removed only here; every error return keeps it.
      tempLogFile.deleteLogFileAfterSuccess();
      return ReturnCode.SUCCESS;
    } catch (final WrongUsageException e) {
      // The message and the usage reference are printed directly, so EMPTY is passed on to keep
      // the error from being printed twice.
      Utils.displayMessageAndUsageReference(tool.getErrorStream(), StaticUtils.getExceptionMessage(e));
      return exitToolWithError(LocalizableMessage.EMPTY, tempLogFile, ReturnCode.ERROR_USER_DATA);
    } catch (final ArgumentException e) {
      return exitToolWithError(
          StaticUtils.getExceptionMessage(e), tempLogFile, ReturnCode.ERROR_USER_DATA);
    } catch (final ClientException e) {
      return exitToolWithError(
          StaticUtils.getExceptionMessage(e), tempLogFile, e.getReturnCode());
    } catch (final SetupException e) {
      return exitToolWithError(
          StaticUtils.getExceptionMessage(e), tempLogFile, ReturnCode.ERROR_UNEXPECTED);
    } catch (final RuntimeException e) {
      return exitToolWithError(
          ERR_SETUP_UNEXPECTED.get(e),
          tempLogFile,
          ReturnCode.ERROR_UNEXPECTED);
    }
  }

  private ReturnCode exitToolWithError(
      final LocalizableMessage errorMsg, final TempLogFile tempLogFile, final ReturnCode returnCode) {
    setupConsole.handleError(errorMsg);
    printTempLogMessageIfNeeded(setupConsole, tempLogFile, returnCode);
    return returnCode;
  }

  private void printTempLogMessageIfNeeded(
      final SetupConsole console, final TempLogFile tempLogFile, final ReturnCode returnCode) {
    // For example, a SetupException maps to ERROR_UNEXPECTED and gets the log-file hint, while an
    // ArgumentException maps to ERROR_USER_DATA and does not.
    if (ReturnCode.ERROR_UNEXPECTED == returnCode || ReturnCode.ERROR_INITIALIZING_SERVER == returnCode) {
      console.handleError(INFO_GENERAL_PROVIDE_LOG_IN_ERROR.get(tempLogFile.getPath()));
    }
  }

  SetupConsole getConsole() {
    return setupConsole;
  }

  void setModel(final Setup model) {
    this.setupModel = Objects.requireNonNull(model, "setup model cannot be null");
  }

  /**
   * A missing model yields ERROR_UNEXPECTED, which run reports together with the log-file hint.
   */
  private Setup getSetupModel() throws ClientException {
    if (setupModel == null) {
      throw new ClientException(ReturnCode.ERROR_UNEXPECTED);
    }
    return setupModel;
  }
}
