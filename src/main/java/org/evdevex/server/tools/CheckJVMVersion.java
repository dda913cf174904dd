package org.evdevex.server.tools;

import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.Utils;

/**
 * This class verifies the java version.
 *
 */
public final class CheckJVMVersion {
    /**
     * Entry point.
     * <br/>
     * This calls {@link Utils#checkJavaVersion} and exits with its return code if the java version is not
     * supported, or with 0 otherwise.
     *
     * @param args the command line arguments (unused)
     */
    public static void main(String[] args) {
        try {
            Utils.checkJavaVersion();
            // Exit status 0 means the running JVM is supported.
            System.exit(0);
        } catch (ClientException e) {
            System.out.println(e.getMessageObject());
            // The message goes to standard output, and the exception's own return code becomes the
            // process exit status.
            System.exit(e.getIntReturnCode());
        }
    }

    /**
     * Constructor does nothing.
     */
    private CheckJVMVersion() {
    }
}
