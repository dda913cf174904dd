/*
 * Stand-in for the maker's command-line library (com.braledex.opendj.cli), which cannot be had:
 * helpers shared by the tools.
 */
package com.braledex.opendj.cli;

import static com.braledex.opendj.cli.CliMessages.ERR_TOOL_CONFLICTING_ARGS;
import static com.braledex.opendj.cli.CliMessages.ERR_VALIDATION_PASSWORD_TOO_SHORT;
import static com.braledex.opendj.cli.CliMessages.INFO_GLOBAL_HELP_REFERENCE;

import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.LocalizableMessageDescriptor.Arg1;
import org.braledex.opendj.ldap.LdapException;

/** Helpers shared by the command-line tools. */
public final class Utils {
    /** The width that the tools wrap their output to. */
    public static final int MAX_LINE_WIDTH = 80;
    /** The shortest password the tools accept. */
    static final int MIN_PASSWORD_LENGTH = 8;

    /** The oldest Java feature release the project is built for. */
    static final int MINIMUM_JAVA_VERSION = 17;

    private Utils() {
    }

    /**
     * Refuses a Java runtime older than the one the project is built for.
     *
     * @throws ClientException with JAVA_VERSION_INCOMPATIBLE when the runtime is too old
     */
    public static void checkJavaVersion() throws ClientException {
        checkJavaVersion(Runtime.version().feature(), System.getProperty("java.version"));
    }

    static void checkJavaVersion(int feature, String version) throws ClientException {
        if (feature < MINIMUM_JAVA_VERSION) {
            throw new ClientException(ReturnCode.JAVA_VERSION_INCOMPATIBLE, LocalizableMessage.raw(
                    "The Java runtime %s in use is not supported: Java %d or later is required",
                    version, MINIMUM_JAVA_VERSION));
        }
    }

    /** Runs the tool (see {@link #runTool}) and exits the process with its code. */
    public static void runToolAndExit(Tool tool, String... args) {
        System.exit(runTool(tool, args).get());
    }

    /**
     * Runs the tool. A ClientException's message (without one, the result code of its LDAP cause, else
     * its return code) goes to the error stream, followed by the usage when the tool was called the
     * wrong way; its return code is returned.
     */
    public static ReturnCode runTool(Tool tool, String... args) {
        try {
            return tool.run(args);
        } catch (ClientException e) {
            final LocalizableMessage message = e.getMessageObject() != null ? e.getMessageObject()
                    : LocalizableMessage.valueOf(e.getCause() instanceof LdapException
                            ? ((LdapException) e.getCause()).getResultCode() : e.getReturnCode());
            if (message.length() > 0) {
                tool.errPrintln(message);
            }
            if (e instanceof WrongUsageException && tool.getUsage() != null) {
                tool.errPrintln();
                tool.errPrintln(LocalizableMessage.raw(tool.getUsage()));
            }
            return e.getReturnCode();
        }
    }

    /** Returns whether any of the arguments was given. */
    public static boolean atLeastOneArgPresent(Argument... arguments) {
        return Arrays.stream(arguments).anyMatch(Argument::isPresent);
    }

    /**
     * Refuses any two of the arguments given together.
     *
     * @throws ArgumentException naming the first two found
     */
    public static boolean atLeastOneArgPresent(Collection<? extends Argument> arguments) {
        return arguments.stream().anyMatch(Argument::isPresent);
    }

    /**
     * Checks the connection arguments of the provider and makes the client they describe.
     *
     * @throws ClientException if they conflict or are not valid
     */
    public static void parseConnectionArguments(LdapClientProvider provider) throws ClientException {
        try {
            provider.initialize();
        } catch (ArgumentException e) {
            throw new ClientException(ReturnCode.CLIENT_SIDE_PARAM_ERROR, e.getMessageObject(), e);
        }
    }

    /** Returns whether the file can be written: it is writable, or it does not exist and its folder is. */
    public static boolean canWrite(String path) {
        File file = new File(path).getAbsoluteFile();
        return file.exists() ? file.canWrite() : file.getParentFile() != null && file.getParentFile().canWrite();
    }

    /** Returns the DN of the administrator of the given name, for example uid=admin. */
    public static String getAdministratorDN(String name) {
        return "uid=" + name;
    }

    /** Returns the name of this host, or "localhost" when it has none. */
    public static String getDefaultHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    public static void throwIfArgumentsConflict(Argument... arguments) throws ArgumentException {
        for (int i = 0; i < arguments.length; i++) {
            for (int j = i + 1; j < arguments.length; j++) {
                throwIfArgumentsConflict(Arrays.asList(arguments[i]), Arrays.asList(arguments[j]));
            }
        }
    }

    /**
     * Refuses an argument of the first collection given together with one of the second.
     *
     * @throws ArgumentException naming the first two found
     */
    public static void throwIfArgumentsConflict(Collection<? extends Argument> arguments,
            Collection<? extends Argument> otherArguments) throws ArgumentException {
        for (Argument a : arguments) {
            for (Argument b : otherArguments) {
                if (a.isPresent() && b.isPresent()) {
                    throw new ArgumentException(
                            ERR_TOOL_CONFLICTING_ARGS.get(a.getLongIdentifier(), b.getLongIdentifier()));
                }
            }
        }
    }

    /** Prints the message, then where to find the tool's usage. */
    public static void displayMessageAndUsageReference(PrintStream err, LocalizableMessage message) {
        err.println(message);
        err.println();
        err.println(INFO_GLOBAL_HELP_REFERENCE.get(
                System.getProperty("com.braledex.opendj.ldap.tools.scriptName", "the tool")));
    }

    /**
     * Returns the password if it is long enough.
     *
     * @throws ArgumentException if it is shorter than 8 characters
     */
    public static String validatePasswordLength(String password) throws ArgumentException {
        if (password == null || password.length() < MIN_PASSWORD_LENGTH) {
            throw new ArgumentException(ERR_VALIDATION_PASSWORD_TOO_SHORT.get(MIN_PASSWORD_LENGTH));
        }
        return password;
    }

    /**
     * Returns the path if it names a readable file.
     *
     * @throws ArgumentException with the message, given the path, if it does not
     */
    public static Path validatePathToExistingReadableFile(Path path, Arg1<Object> errorMessage)
            throws ArgumentException {
        if (!Files.isRegularFile(path) || !Files.isReadable(path)) {
            throw new ArgumentException(errorMessage.get(path));
        }
        return path;
    }

    /** Returns whether a server could listen on the port of the loopback interface. */
    public static boolean canUseAsPort(int port) {
        try (ServerSocket socket = new ServerSocket()) {
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Returns the given port if it is free, else the next free one above it. */
    public static int findFreePort(int port) {
        int candidate = port;
        while (candidate < 65535 && !canUseAsPort(candidate)) {
            candidate++;
        }
        return candidate;
    }
}
