/*
 * Stand-in for the directory server (org.evdevex.server.core), the host program that is not in this
 * project. Offline, InitializationBuilder reads an instance's config/config.ldif and returns the
 * ServerContext the tools work with.
 */
package org.evdevex.server.core;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.braledex.opendj.cli.VersionHandler;
import com.braledex.opendj.util.StaticUtils;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.config.server.ConfigException;
import org.braledex.opendj.server.core.ProductInformation;
import org.braledex.opendj.setup.model.Installation;
import org.evdevex.server.api.plugin.PluginType;
import org.evdevex.server.backup.FileSystemBackupStorageProvider;
import org.evdevex.server.config.ConfigurationEntries;
import org.evdevex.server.crypto.CryptoManager;
import org.evdevex.server.types.DirectoryEnvironmentConfig;
import org.evdevex.server.types.InitializationException;

/** The directory server. */
public final class DirectoryServer {
    private static final DirectoryServer INSTANCE = new DirectoryServer();
    private volatile ServerContext serverContext;

    private DirectoryServer() {
    }

    public static DirectoryServer getInstance() {
        return INSTANCE;
    }

    /** Returns the context of the last initialization, or null before any. */
    public ServerContext getServerContext() {
        return serverContext;
    }

    /** Returns the environment of the server: the instance of this installation. */
    public DirectoryEnvironmentConfig getEnvironmentConfig() {
        return new DirectoryEnvironmentConfig(Installation.instancePath());
    }

    /** Prints the product's name and version, for the tools' --version. */
    public static final class DirectoryServerVersionHandler implements VersionHandler {
        @Override
        public void printVersion(PrintStream out) {
            out.println(ProductInformation.productInformation().versionFull());
        }
    }

    /** Initializes the server offline from a configuration file, with the services asked for. */
    public static final class InitializationBuilder {
        private final Path configFile;
        private PrintStream out;
        private PrintStream err;

        public InitializationBuilder(String configFile) {
            this(Paths.get(configFile));
        }

        public InitializationBuilder(Path configFile) {
            this.configFile = configFile;
        }

        /** The crypto manager is always created: the configuration holds nothing it needs. */
        public InitializationBuilder requireStatelessCryptoServices() {
            return this;
        }

        /** The configuration of this stand-in holds no user plug-in to load. */
        public InitializationBuilder requireUserPlugins(PluginType... pluginTypes) {
            return this;
        }

        /** Prints the server's log messages, in place of any other log handler: notes to out, warnings and errors to err. */
        public InitializationBuilder requireErrorAndDebugLogPublisher(PrintStream out, PrintStream err) {
            this.out = out;
            this.err = err;
            return this;
        }

        /**
         * Reads the configuration and builds the server context; its backup storage provider serves
         * the "file" scheme.
         *
         * @throws InitializationException if the configuration cannot be read
         */
        public ServerContext initialize() throws InitializationException {
            if (out != null) {
                publishLogs();
            }
            try {
                Path file = configFile.toAbsolutePath();
                ServerContext context = new ServerContext(file.getParent().getParent(),
                        new ConfigurationEntries(file).getRootConfig(), new CryptoManager(),
                        Map.of("file", new FileSystemBackupStorageProvider()));
                INSTANCE.serverContext = context;
                return context;
            } catch (IOException | ConfigException e) {
                throw new InitializationException(LocalizableMessage.raw("Cannot read the configuration file %s: %s",
                        configFile, StaticUtils.getExceptionMessage(e)), e);
            }
        }

        private void publishLogs() {
            Logger root = Logger.getLogger("");
            for (Handler handler : root.getHandlers()) {
                root.removeHandler(handler);
            }
            root.setLevel(Level.INFO);
            root.addHandler(new Handler() {
                @Override
                public void publish(LogRecord record) {
                    (record.getLevel().intValue() >= Level.WARNING.intValue() ? err : out).println(record.getMessage());
                }

                @Override
                public void flush() {
                    out.flush();
                    err.flush();
                }

                @Override
                public void close() {
                }
            });
        }
    }
}
