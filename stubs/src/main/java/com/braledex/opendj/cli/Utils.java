/*
 * Stand-in for the maker's command-line library (com.braledex.opendj.cli), which cannot be had:
 * helpers shared by the tools.
 */
package com.braledex.opendj.cli;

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
}
