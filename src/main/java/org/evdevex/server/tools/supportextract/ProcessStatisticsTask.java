/*
 * Captures JVM thread dumps of the running server and, on Linux only, per-thread top output,
 * storing each as an entry in the given zip directory. run tries the stack-dump methods in the
 * listed order; the first one that completes all samples ends the task, and any ClientException,
 * IOException or RuntimeException from one method is reported before the next method is tried.
 * Each sample runs an external process and streams its standard output into a new entry, with a
 * one-second pause after each sample. The server output file is copied just before the kill-based
 * method is used.
 */
package org.evdevex.server.tools.supportextract;

import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.Tool;
import com.braledex.opendj.util.OperatingSystem;
import com.braledex.opendj.util.StaticUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;

import org.braledex.i18n.LocalizableMessage;
import org.evdevex.messages.AdminToolMessages;

final class ProcessStatisticsTask extends SupportToolsBaseTask {

    /**
     * Samples per method; with the one-second sleep after each, a successful method takes roughly
     * ten seconds plus command time.
     */
    private static final int NB_STATISTIC_SAMPLES = 10;
    /**
     * Order sets priority, and each name must match a case in getStackGeneratingCommand, or its
     * RuntimeException makes run skip to the next name.
     */
    private static final List<String> STACK_DUMP_COMMANDS = List.of("jcmd", "jstack", "signal 3");

    ProcessStatisticsTask(final Tool tool) {
        super(tool, "processStats");
    }

    @Override
    void run(final ZipDirectory dir) throws ClientException {
        // Both checks skip the task entirely and write nothing into the directory.
        if (!getContext().isServerRunning() || getContext().isNoServerInteraction()) {
            tool.println(AdminToolMessages.INFO_NO_JVM_STACK_DUMP.get());
            return;
        }

        final Path serverOutPath = getContext().getServerOutPath();
        final Path serverOutCopyPath = getContext().getServerOutCopyPath();
        tool.println(AdminToolMessages.INFO_COLLECTING_PROCESS_STATISTICS.get());
        final OperatingSystem os = OperatingSystem.getOperatingSystem();
        final List<String> topCmd = getTopCommand(os);
        for (final String name : STACK_DUMP_COMMANDS) {
            try {
                final String[] stackCmd = getStackGeneratingCommand(name, getContext().getServerPid().toString());
                // The copy runs once per attempt, before any signal is sent, not once per sample.
                if (name.equals("signal 3")) {
                    copyServerOutFile(serverOutPath, serverOutCopyPath);
                }
                // Printed once per attempted method, so on a non-Linux system the message can
                // repeat if earlier methods fail.
                if (topCmd.isEmpty()) {
                    tool.println(AdminToolMessages.INFO_TOP_NOT_SUPPORTED_ON_OS.get(os, name));
                }
                for (int sample = 1; sample <= NB_STATISTIC_SAMPLES; sample++) {
                    collectStackSample(stackCmd, sample, dir, name, getContext().getServerPid());
                    if (!topCmd.isEmpty()) {
                        collectProcessThreadInfoSample(topCmd, sample, dir);
                    }
                    Thread.sleep(1000L);
                }
                // Success stops the loop, so later methods never run.
                return;
            } catch (final InterruptedException e) {
                // Restores the interrupt flag and aborts the whole task instead of falling through
                // to the next method.
                Thread.currentThread().interrupt();
                throw ClientException.newClientException(e);
            } catch (ClientException | IOException | RuntimeException e) {
                tool.errPrintln(AdminToolMessages.ERR_INTERNAL_PACKAGING_ERROR.get(StaticUtils.getExceptionMessage(e)));
            }
        }
    }

    private void collectStackSample(final String[] cmd, final int sample, final ZipDirectory dir,
            final String cmdName, final int serverPid) throws ClientException, IOException {
        tool.println(listItem(0,
                LocalizableMessage.raw(AdminToolMessages.INFO_GENERATING_STACK_DUMP.get(sample, cmdName, serverPid))));
        // The entry name uses "jstackdump" whichever method produced it, e.g. sample 3 gives the
        // dated name followed by "-3.txt".
        createEntryForCommand(dir, getDatedNameFor("jstackdump") + "-" + sample + ".txt", cmd);
    }

    private void collectProcessThreadInfoSample(final List<String> cmd, final int sample, final ZipDirectory dir)
            throws IOException, ClientException {
        tool.println(listItem(0, AdminToolMessages.INFO_COLLECTING_PROCESS_THREAD_INFO.get(sample)));
        // Undated names such as "top-1.txt" through "top-10.txt".
        createEntryForCommand(dir, "top-" + sample + ".txt", cmd.toArray(new String[0]));
    }

    private void createEntryForCommand(final ZipDirectory dir, final String entryName, final String[] cmd)
            throws ClientException, IOException {
        // Only the process's standard output becomes the entry content; its error stream is not
        // read here.
        dir.createEntry(entryName, Runtime.getRuntime().exec(cmd).getInputStream());
    }

    private List<String> getTopCommand(final OperatingSystem osInfo) {
        switch (osInfo) {
        case LINUX:
            // -H lists threads, -n 1 takes one iteration, -b uses batch output and -p limits top
            // to the server's PID.
            return List.of("/usr/bin/top", "-H", "-n", "1", "-b", "-p", getContext().getServerPid().toString());
        default:
            return Collections.emptyList();
        }
    }

    private String getKillCommand(final OperatingSystem osInfo) {
        switch (osInfo) {
        case LINUX: {
            return "/usr/bin/kill";
        }
        case MACOSX: {
            return "/bin/kill";
        }
        default: {
            // Caught in run as a RuntimeException, so the kill method is reported as an error and
            // skipped.
            throw new RuntimeException("Not implemented for the operating system type: " + osInfo);
        }
        }
    }

    private String[] getStackGeneratingCommand(final String commandName, final String serverPid)
            throws ClientException {
        switch (commandName) {
        case "jcmd": {
            return javaCmdFor(commandName, serverPid, "Thread.print");
        }
        case "jstack": {
            return javaCmdFor(commandName, serverPid);
        }
        case "signal 3": {
            // For PID 1234 on Linux the arguments passed are "/usr/bin/kill", "-3", "1234".
            return javaCmdFor(getKillCommand(OperatingSystem.getOperatingSystem()), "-3", serverPid);
        }
        default: {
            throw new RuntimeException("Not implemented for the java command: " + commandName);
        }
        }
    }

    private void copyServerOutFile(final Path originalName, final Path copyName) {
        try {
            // Overwrites a copy left from an earlier run.
            Files.copy(originalName, copyName, StandardCopyOption.REPLACE_EXISTING);
            tool.println(AdminToolMessages.INFO_COPYING_SERVEROUT_FILE.get(originalName.getFileName()));
        } catch (final NoSuchFileException e) {
            tool.errPrintln(AdminToolMessages.INFO_SERVEROUT_NOT_FOUND_ERR.get(originalName.getFileName()));
        } catch (final IOException e) {
            tool.errPrintln(AdminToolMessages.ERR_INTERNAL_PACKAGING_ERROR.get(StaticUtils.getExceptionMessage(e)));
        }
    }
}
