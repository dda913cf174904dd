/*
 * Runs the server setup tool from the command line: main builds a SetupCli, and its run method
 * checks the Java version and that no instance is already installed. It then lets the chosen tool
 * mode gather parameters and drives that mode's Setup model, using a console that prints progress.
 * The tool mode is interactive when no arguments are given and non-interactive otherwise. Every
 * failure path maps to a ReturnCode, and that code's int value becomes the process exit status. A
 * temporary log file is opened at the start of run and is named in the error output only for
 * initialization or unexpected failures.
 */
package org.braledex.opendj.setup.cli;

import static org.braledex.i18n.LocalizableMessage.raw;
import static org.braledex.opendj.setup.model.Installation.getInstancePathFromInstallPath;
import static org.braledex.opendj.setup.model.Installation.getToolPath;
import static org.braledex.opendj.setup.model.Installation.installPath;
import static org.evdevex.messages.SetupMessages.ERR_SETUP_UNEXPECTED;
import static org.evdevex.messages.SetupMessages.INFO_GENERAL_PROVIDE_LOG_IN_ERROR;
import static org.evdevex.messages.SetupMessages.INFO_PROGRESS_DONE;
import static org.evdevex.messages.SetupMessages.INFO_PROGRESS_ERROR;
import static org.evdevex.messages.SetupMessages.INFO_PROGRESS_POINTS;
import static org.evdevex.messages.ToolMessages.INFO_INSTALLDS_STATUS_COMMAND_LINE;

import com.braledex.opendj.cli.ArgumentException;
import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.ConsoleApplication;
import com.braledex.opendj.cli.Utils;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.braledex.guava.common.annotations.VisibleForTesting;
import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.setup.model.Setup;
import org.braledex.opendj.setup.model.SetupConsole;
import org.braledex.opendj.setup.model.SetupException;
import org.braledex.opendj.setup.model.SetupUtils;
import org.braledex.opendj.setup.model.TempLogFile;

/**
 * Main class for the Setup CLI tool command-line.
 */
public final class SetupCli extends ConsoleApplication {

    private static final String LOG_FILE_PREFIX = "opendj-setup-";
    /**
     * The dots thread wakes at most 30 times, 3 seconds apart, so a single task shows new dots for
     * about 90 seconds at most.
     */
    private static final int NB_SEC_TASK_MAX = 30;
    private static final long NB_SEC_TO_WAIT_BETWEEN_PROGRESS_UPDATE = 3;

    static final String USER_ROOT_BACKEND_NAME = "userRoot";
    static final String PROXY_ROOT_BACKEND_NAME = "proxyRoot";

    static final String DIRECTORY_SERVER_SUBCOMMAND = "directory-server";
    static final String PROXY_SERVER_SUBCOMMAND = "proxy-server";
    static final String REPLICATION_SERVER_SUBCOMMAND = "replication-server";

    /**
     * Outcomes of run; SUCCESSFUL and SUCCESSFUL_NOP both map to 0, so the exit status alone
     * cannot tell them apart.
     */
    enum ReturnCode {

        SUCCESSFUL(0),
        SUCCESSFUL_NOP(0),
        ERROR_UNEXPECTED(1),
        ERROR_USER_DATA(2),
        ERROR_SERVER_ALREADY_INSTALLED(3),
        ERROR_INITIALIZING_SERVER(4),
        ERROR_PASSWORD_LIMIT(5),
        ERROR_USER_CANCELLED(6),
        ERROR_LICENSE_NOT_ACCEPTED(7),
        JAVA_VERSION_INCOMPATIBLE(8);

        private final int returnCode;

        private ReturnCode(int returnCode) {
            this.returnCode = returnCode;
        }

        /**
         * Returns the int value for this {@code ReturnCode}.
         *
         * @return the int value for this {@code ReturnCode}
         */
        public int getIntValue() {
            return returnCode;
        }
    }

    /**
     * Main entry point.
     *
     * @param args
     *            The command line parameters.
     */
    public static void main(String[] args) {
        // The enum's int value becomes the JVM exit status; for example, an already installed
        // server exits with 3.
        int returnCode = new SetupCli(System.out, System.err, args).run().getIntValue();
        System.exit(returnCode);
    }

    /**
     * Console handed to the Setup model: a task prints its label and points on one line, dots are
     * appended every few seconds, and success or error closes the line.
     */
    private final class SetupCliConsole implements SetupConsole {

        private final class DotsPrinter {
            private volatile Thread printDots;
            private volatile boolean run;

            private void start() {
                run = true;
                printDots = new Thread() {
                    @Override
                    public void run() {
                        for (int time = 0; time < NB_SEC_TASK_MAX; time++) {
                            // An interrupt only cuts the current sleep short; the loop still
                            // counts it as one of the 30 ticks.
                            try {
                                Thread.sleep(TimeUnit.SECONDS.toMillis(NB_SEC_TO_WAIT_BETWEEN_PROGRESS_UPDATE));
                            } catch (InterruptedException e) { }

                            // Ends when stop was called or when a later start replaced printDots
                            // with a new thread, so an old thread never prints beside a new one;
                            // because this check follows the sleep, a stopped thread may linger up
                            // to 3 seconds.
                            if (!run || printDots != this) {
                                return;
                            }
                            print(raw("."));
                        }
                    }
                };
                printDots.start();
            }

            private void stop() {
                run = false;
            }
        }

        private DotsPrinter dotsPrinter = new DotsPrinter();

        /**
         * Tells handleError whether a progress line is open and must first be closed with the
         * error marker.
         */
        private boolean taskIsRunning;

        @Override
        public void handleInfo(final LocalizableMessage localizableMessage) {
            println(localizableMessage);
        }

        @Override
        public void handleStartTask(final LocalizableMessage task) {
            print(task);
            print(INFO_PROGRESS_POINTS.get());
            dotsPrinter.start();
            taskIsRunning = true;
        }

        @Override
        public void successEndTask() {
            taskIsRunning = false;
            dotsPrinter.stop();
            print(raw(" " + INFO_PROGRESS_DONE.get()));
            println();
        }

        @Override
        public void handleError(final LocalizableMessage error) {
            if (taskIsRunning) {
                print(INFO_PROGRESS_ERROR.get());
                print(INFO_PROGRESS_POINTS.get());
                errPrintln();

                taskIsRunning = false;
                dotsPrinter.stop();
            }
            // Reference comparison with EMPTY: an error built from only a return code still closes
            // the task line but prints no message.
            if (error != LocalizableMessage.EMPTY) {
                errPrintln(error);
            }
        }
    }

    private final SetupToolImpl toolMode;
    private boolean quiet;
    private boolean interactive;
    private final SetupConsole setupConsole = new SetupCliConsole();

    @VisibleForTesting
    SetupCli(PrintStream out, PrintStream err, String[] args) {
        super(out, err);
        // Any argument at all selects the non-interactive mode, which is given the raw args to
        // parse.
        if (args.length == 0) {
            interactive = true;
        }
        toolMode = interactive ? new SetupInteractive(this) : new SetupCliNonInteractive(this, args);
    }

    /** Runs the setup command-line. */
    @VisibleForTesting
    ReturnCode run() {
        // Created before any check so that later error paths can point at this log.
        TempLogFile tempLogFile = TempLogFile.newTempLogFile(LOG_FILE_PREFIX);

        try {
            Utils.checkJavaVersion();
        } catch (ClientException e) {
            errPrintln(e.getMessageObject());
            // Returns directly rather than through exitToolWithError, so no progress-line handling
            // or log hint happens for this case.
            return ReturnCode.JAVA_VERSION_INCOMPATIBLE;
        }

        final Path installPath = installPath();
        try {
            SetupUtils.validateInstanceLocFileNotPresent(installPath);
        } catch (SetupException e) {
            // A leftover instance location file counts as an existing install (exit 3) only if the
            // instance path holds a server; otherwise it is reported as bad user data (exit 2).
            final ReturnCode returnCode = SetupUtils.serverAlreadyInstalled(getInstancePathFromInstallPath(installPath))
                    ? ReturnCode.ERROR_SERVER_ALREADY_INSTALLED : ReturnCode.ERROR_USER_DATA;
            return exitToolWithError(e.getMessageObject(), tempLogFile, returnCode);
        }

        try {
            // prepareSetupParameters runs before getModel, so the model is taken after the tool
            // mode has gathered its parameters; the same console used for errors receives the
            // setup progress.
            toolMode.prepareSetupParameters();
            println();
            toolMode.getModel() //
                    .installDirectory(installPath) //
                    .console(setupConsole) //
                    .setup();
            printlnSurroundedByBlankLines(INFO_INSTALLDS_STATUS_COMMAND_LINE.get(getToolPath("status")));

            // Called only on this success path; none of the error returns reach it.
            tempLogFile.deleteLogFileAfterSuccess();

            return ReturnCode.SUCCESSFUL;
        } catch (final SetupCliException e) {
            return exitToolWithError(e.getErrorMsg(), tempLogFile, e.getReturnCode());
        } catch (final ArgumentException e) {
            return exitToolWithError(e.getMessageObject(), tempLogFile, ReturnCode.ERROR_USER_DATA);
        } catch (final SetupException e) {
            return exitToolWithError(e.getMessageObject(), tempLogFile, ReturnCode.ERROR_UNEXPECTED);
        } catch (final RuntimeException e) {
            // Any other runtime failure is wrapped in the generic unexpected-setup message
            // carrying its localized text.
            return exitToolWithError(
                    ERR_SETUP_UNEXPECTED.get(e.getLocalizedMessage()), tempLogFile, ReturnCode.ERROR_UNEXPECTED);
        }
    }

    private ReturnCode exitToolWithError(final LocalizableMessage errorMsg, final TempLogFile tempLogFile,
            final ReturnCode returnCode) {
        // Going through handleError first ends any open progress line and stops the dots before
        // the message prints.
        setupConsole.handleError(errorMsg);
        printTempLogMessageIfNeeded(setupConsole, tempLogFile, returnCode);
        return returnCode;
    }

    private void printTempLogMessageIfNeeded(final SetupConsole console, final TempLogFile tempLogFile,
            final ReturnCode returnCode) {
        // Only initialization and unexpected failures add the hint naming the temp log path;
        // user-data, cancel and other codes print just their message.
        switch (returnCode) {
        case ERROR_INITIALIZING_SERVER:
        case ERROR_UNEXPECTED:
            console.handleError(INFO_GENERAL_PROVIDE_LOG_IN_ERROR.get(tempLogFile.getPath()));
            break;
        default:
            break;
        }
    }

    /**
     * Returns true if quiet is enabled, false otherwise.
     *
     * @return true if quiet is enabled, false otherwise
     */
    public boolean isQuiet() {
        return quiet;
    }

    /**
     * Returns true if interactive is enabled, false otherwise.
     *
     * @return true if interactive is enabled, false otherwise
     */
    @Override
    public boolean isInteractive() {
        return interactive;
    }

    /**
     * Sets quiet one way only; nothing in this class clears it.
     */
    void turnQuiet() {
        this.quiet = true;
    }

    SetupConsole getConsole() {
        return setupConsole;
    }

    /**
     * Contract both tool modes implement: run calls prepareSetupParameters, then getModel.
     */
    interface SetupToolImpl {

        void prepareSetupParameters() throws SetupCliException;

        Setup<?> getModel();

    }
}
