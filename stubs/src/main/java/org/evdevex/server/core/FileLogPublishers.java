/*
 * Stand-in for the directory server's file-based log publishers (org.evdevex.server.core), a part of
 * the host that is not in this project: each enabled file-based access log publisher of the
 * configuration appends to the file it names one line for each request that the LDAP connection
 * handlers serve, and each enabled file-based error log publisher one line for each message of the
 * server (its start and stop, warnings and errors). No rotation, no retention.
 */
package org.evdevex.server.core;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.braledex.opendj.config.server.ConfigException;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.server.config.server.FileBasedAccessLogPublisherCfg;
import org.braledex.opendj.server.config.server.FileBasedErrorLogPublisherCfg;
import org.braledex.opendj.server.config.server.LogPublisherCfg;
import org.braledex.opendj.server.config.server.RootCfg;

/** The files of the enabled file-based access and error log publishers of a running server. */
final class FileLogPublishers {
    private final List<Writer> accessLogs = new CopyOnWriteArrayList<>();
    private final List<Writer> errorLogs = new CopyOnWriteArrayList<>();
    /** Writes the server's messages, those of java.util.logging, to the error logs. */
    private final Handler errorLogHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            String category = String.valueOf(record.getLoggerName());
            write(errorLogs, record.getLevel() + " " + category.substring(category.lastIndexOf('.') + 1) + " "
                    + record.getMessage());
        }

        @Override
        public void flush() {
        }

        /** The files stay open until the server stops, though java.util.logging closes its handlers first. */
        @Override
        public void close() {
        }
    };

    /**
     * Opens, to append to them, the files of the enabled file-based access and error log publishers.
     *
     * @throws ConfigException if a log publisher's configuration cannot be read
     * @throws IOException if a file cannot be opened
     */
    FileLogPublishers(ServerContext context) throws ConfigException, IOException {
        RootCfg root = context.getRootConfig();
        for (String name : root.listLogPublishers()) {
            LogPublisherCfg cfg = root.getLogPublisher(name);
            if (cfg.isEnabled() && cfg instanceof FileBasedAccessLogPublisherCfg) {
                accessLogs.add(open(context, ((FileBasedAccessLogPublisherCfg) cfg).getLogFile()));
            } else if (cfg.isEnabled() && cfg instanceof FileBasedErrorLogPublisherCfg) {
                errorLogs.add(open(context, ((FileBasedErrorLogPublisherCfg) cfg).getLogFile()));
            }
        }
        Logger.getLogger("").addHandler(errorLogHandler);
    }

    private static Writer open(ServerContext context, String logFile) throws IOException {
        Path file = context.getInstanceRoot().resolve(logFile);
        Files.createDirectories(file.getParent());
        return Files.newBufferedWriter(file, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** Writes to the access logs the line of a request that a connection served. */
    void logRequest(long connectionId, long operationId, Request request, ResultCode resultCode) {
        Dn dn = Requests.dnOfRequest(request);
        write(accessLogs, String.format("conn=%d op=%d %s dn=\"%s\" result=%d", connectionId, operationId,
                request.getType(), dn == null ? "" : dn, resultCode.intValue()));
    }

    /** Writes that the server has stopped to the error logs, and closes the files. */
    void close() {
        Logger.getLogger("").removeHandler(errorLogHandler);
        write(errorLogs, "INFO CORE The server has stopped");
        accessLogs.forEach(FileLogPublishers::closeQuietly);
        errorLogs.forEach(FileLogPublishers::closeQuietly);
        accessLogs.clear();
        errorLogs.clear();
    }

    private static void write(List<Writer> logs, String line) {
        for (Writer writer : logs) {
            synchronized (writer) {
                try {
                    writer.write(Instant.now() + " " + line + System.lineSeparator());
                    writer.flush();
                } catch (IOException e) {
                    // A closed or failing file loses the line; what it tells of is done all the same.
                }
            }
        }
    }

    private static void closeQuietly(Writer writer) {
        try {
            writer.close();
        } catch (IOException e) {
            // Nothing more is written to it.
        }
    }
}
