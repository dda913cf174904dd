/*
 * Empties the replication changelog database directory of a server that is not running. run
 * refuses to go on while the server is online, then builds a server context from the instance
 * configuration file and looks up the multimaster synchronization provider. Only when that
 * provider has a replication server configured does it walk the changelog directory, deleting
 * files and subdirectories bottom-up. Configuration or initialization failures and deletion I/O
 * failures are each wrapped in a ClientException with their own message.
 */
package org.braledex.opendj.tools.dsrepl;

import static java.nio.file.FileVisitResult.CONTINUE;
import static org.braledex.opendj.tools.dsrepl.DsReplUtils.withPoints;
import static org.evdevex.messages.ServerMessages.ERR_DSREPL_CANNOT_READ_CONFIGURATION;
import static org.evdevex.messages.ServerMessages.ERR_DSREPL_CLEAR_CHANGELOG_DELETE_FAILED;
import static org.evdevex.messages.ServerMessages.ERR_SERVER_MUST_NOT_BE_ONLINE;
import static org.evdevex.messages.ServerMessages.INFO_DSREPL_CLEAR_CHANGELOG_NOTHING_TO_DO;
import static org.evdevex.messages.ServerMessages.INFO_DSREPL_CLEAR_CHANGELOG_PROGRESS;
import static org.evdevex.messages.ServerMessages.INFO_PROGRESS_DONE;

import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.Tool;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import org.braledex.opendj.config.server.ConfigException;
import org.braledex.opendj.server.config.server.ReplicationSynchronizationProviderCfg;
import org.braledex.opendj.setup.model.Installation;
import org.evdevex.server.core.DirectoryServer;
import org.evdevex.server.core.DirectoryServer.InitializationBuilder;
import org.evdevex.server.core.ServerContext;
import org.evdevex.server.types.InitializationException;
import org.evdevex.server.util.StaticUtils;

final class ClearChangelogSubCommand implements DsReplSubCommand {

    final Tool tool;

    ClearChangelogSubCommand(Tool tool) {
        this.tool = tool;
    }

    @Override
    public void run() throws ClientException {
        // Checked before any configuration is loaded, so an online server is rejected without any
        // of its files being touched.
        if (StaticUtils.isServerRunning(
                DirectoryServer.getInstance().getEnvironmentConfig())) {
            throw ClientException.unexpectedError(ERR_SERVER_MUST_NOT_BE_ONLINE.get());
        }

        try {
            // The resulting context supplies both the root configuration read below and the
            // instance root that clearChangelogDbDirectory resolves the changelog path against.
            ServerContext serverContext = new InitializationBuilder(Installation.instanceConfigFilePath())
                .requireStubsForTools()
                .initialize();
            // Printed without a newline, so the done or nothing-to-do message that follows ends
            // the same line.
            tool.print(withPoints(INFO_DSREPL_CLEAR_CHANGELOG_PROGRESS.get()));

            final ReplicationSynchronizationProviderCfg replCfg = (ReplicationSynchronizationProviderCfg) serverContext
                    .getRootConfig()
                    .getSynchronizationProvider("Multimaster synchronization");
            // Without a configured replication server, no directory is touched and only the
            // nothing-to-do message is shown.
            if (replCfg.hasReplicationServer()) {
                clearChangelogDbDirectory(serverContext, replCfg);
                tool.println(INFO_PROGRESS_DONE.get());
            } else {
                tool.println(INFO_DSREPL_CLEAR_CHANGELOG_NOTHING_TO_DO.get());
            }
        } catch (ConfigException | InitializationException e) {
            throw ClientException.unexpectedError(ERR_DSREPL_CANNOT_READ_CONFIGURATION.get(e), e);
        } catch (IOException e) {
            throw ClientException.unexpectedError(ERR_DSREPL_CLEAR_CHANGELOG_DELETE_FAILED.get(e), e);
        }
    }

    private void clearChangelogDbDirectory(ServerContext serverContext,
            final ReplicationSynchronizationProviderCfg replCfg)
            throws ConfigException, IOException {
        final String relativeChangelogDir = replCfg.getReplicationServer().getReplicationDbDirectory();
        // The configured directory is taken relative to the instance root; Path.resolve returns it
        // unchanged if it is already absolute.
        final Path changelogDir = serverContext.getInstanceRoot().resolve(relativeChangelogDir);
        // walkFileTree calls postVisitDirectory only after a directory's entries have been
        // visited, so each subdirectory is already empty when it is deleted.
        Files.walkFileTree(changelogDir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes ignored) throws IOException {
                Files.delete(file);
                return CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException ignored) throws IOException {
                // The changelog root itself is kept, so afterwards the directory still exists but
                // is empty.
                if (!dir.equals(changelogDir)) {
                    Files.delete(dir);
                }
                return CONTINUE;
            }
        });
    }
}
