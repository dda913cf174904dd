/*
 * Stand-in for the maker's command-line library (com.braledex.opendj.cli), which cannot be had:
 * helpers shared by the tools.
 */
package com.braledex.opendj.cli;

import static com.braledex.opendj.cli.CliMessages.ERR_TOOL_CONFLICTING_ARGS;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;

import org.braledex.i18n.LocalizableMessage;

/** Helpers shared by the command-line tools. */
public final class Utils {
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
     * Runs the tool. A ClientException's message goes to the error stream, followed by the usage when
     * the tool was called the wrong way; its return code is returned.
     */
    public static ReturnCode runTool(Tool tool, String... args) {
        try {
            return tool.run(args);
        } catch (ClientException e) {
            if (e.getMessageObject().length() > 0) {
                tool.errPrintln(e.getMessageObject());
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
        provider.initialize();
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
}
