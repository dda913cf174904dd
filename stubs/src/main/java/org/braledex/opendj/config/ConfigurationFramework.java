/*
 * Stand-in for the maker's configuration framework (org.braledex.opendj.config), which cannot be
 * had. The stand-in's configuration objects need no loading beforehand: initializing records the
 * install and instance paths and nothing more.
 */
package org.braledex.opendj.config;

import java.nio.file.Path;

import org.braledex.opendj.config.server.ConfigException;

/** The configuration framework of a tool's process. */
public final class ConfigurationFramework {
    private static final ConfigurationFramework INSTANCE = new ConfigurationFramework();
    private InitParameters parameters;

    private ConfigurationFramework() {
    }

    public static ConfigurationFramework getInstance() {
        return INSTANCE;
    }

    /** Initializes the framework unless it already is. */
    public synchronized void initializeSilently() {
        if (parameters == null) {
            parameters = InitParameters.initParameters(null, null, false);
        }
    }

    /**
     * Initializes the framework for the given install and instance, even if it already was.
     *
     * @param parameters the install and instance paths
     * @throws ConfigException if the framework cannot be initialized
     */
    public synchronized void forceInitialize(final InitParameters parameters) throws ConfigException {
        this.parameters = parameters;
    }

    /** Where the framework runs. */
    public static final class InitParameters {
        private final Path installPath;
        private final Path instancePath;

        private InitParameters(final Path installPath, final Path instancePath) {
            this.installPath = installPath;
            this.instancePath = instancePath;
        }

        public static InitParameters initParameters(final Path installPath, final Path instancePath,
                final boolean isClient) {
            return new InitParameters(installPath, instancePath);
        }
    }
}
