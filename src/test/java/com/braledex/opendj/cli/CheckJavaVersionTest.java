/*
 * Tests the Java version check in two ways. One test runs CheckJVMVersion's main in a child JVM on
 * the test's own runtime. The other calls Utils.checkJavaVersion directly with arguments it must
 * refuse.
 */
package com.braledex.opendj.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.evdevex.server.tools.CheckJVMVersion;
import org.junit.jupiter.api.Test;

class CheckJavaVersionTest {
    @Test
    void checkJVMVersionExitsZeroOnTheBuildRuntime() throws Exception {
        // The child takes java.home and java.class.path from the test, so it checks the runtime
        // the build uses. Merging stderr into stdout lets the assertion message show everything it
        // printed.
        Process process = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), CheckJVMVersion.class.getName())
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
    }

    @Test
    void olderRuntimeIsRefusedWithItsReturnCode() {
        // With 11 and "11.0.2" the check must throw, carry the JAVA_VERSION_INCOMPATIBLE code and
        // name the version string in its message.
        ClientException e = assertThrows(ClientException.class, () -> Utils.checkJavaVersion(11, "11.0.2"));
        assertEquals(ReturnCode.JAVA_VERSION_INCOMPATIBLE.get(), e.getIntReturnCode());
        assertTrue(e.getMessageObject().toString().contains("11.0.2"), e.getMessageObject().toString());
    }
}
