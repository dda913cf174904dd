/*
 * Stand-in for the maker's configuration framework (org.braledex.opendj.config), which cannot be
 * had. The stand-in configuration classes are read straight from config.ldif and load no
 * extensions, so there is nothing to initialize.
 */
package org.braledex.opendj.config;

/** The configuration framework of this process. */
public final class ConfigurationFramework {
    private static final ConfigurationFramework INSTANCE = new ConfigurationFramework();

    private ConfigurationFramework() {
    }

    /** Returns the framework of this process. */
    public static ConfigurationFramework getInstance() {
        return INSTANCE;
    }

    /** Initializes the framework, printing nothing; it may be called again. */
    public void initializeSilently() {
        // Nothing to load: see the top of this file.
    }
}
