/*
 * Stand-in for the directory server's environment configuration (org.evdevex.server.types), a part of
 * the host that is not in this project: where the server runs from.
 */
package org.evdevex.server.types;

import java.nio.file.Path;

/** The environment of a server: its instance directory. */
public final class DirectoryEnvironmentConfig {
    private final Path instanceRoot;

    public DirectoryEnvironmentConfig(Path instanceRoot) {
        this.instanceRoot = instanceRoot;
    }

    /** Returns the schema directory of the instance, its config/schema. */
    public static Path getSchemaDirectory(Path instanceRoot) {
        return instanceRoot.resolve("config").resolve("schema");
    }

    /** Returns the directory of the server's instance. */
    /** Returns the instance's directory, else the current directory. */
    public Path getInstanceRootOrUserDir() {
        return instanceRoot != null ? instanceRoot : Path.of(System.getProperty("user.dir"));
    }

    public Path getInstanceRoot() {
        return instanceRoot;
    }
}
