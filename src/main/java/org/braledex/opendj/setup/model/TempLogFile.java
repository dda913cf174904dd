package org.braledex.opendj.setup.model;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * A temporary log file that receives what the tool logs while it runs. It is deleted when the
 * tool succeeds, and kept for the user to read otherwise.
 */
public final class TempLogFile {
    private final Path path;
    private final FileHandler handler;

    private TempLogFile(final Path path, final FileHandler handler) {
        this.path = path;
        this.handler = handler;
    }

    /**
     * Creates a temporary log file and sends the log records of this process to it.
     *
     * @param prefix the start of the file name
     * @return the new temporary log file
     */
    public static TempLogFile newTempLogFile(final String prefix) {
        try {
            final Path path = Files.createTempFile(prefix, ".log");
            final FileHandler handler = new FileHandler(path.toString());
            handler.setFormatter(new SimpleFormatter());
            Logger.getLogger("").addHandler(handler);
            return new TempLogFile(path, handler);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Path getPath() {
        return path;
    }

    /** Stops logging to the file and deletes it. */
    public void deleteLogFileAfterSuccess() {
        Logger.getLogger("").removeHandler(handler);
        handler.close();
        try {
            Files.deleteIfExists(path);
        } catch (final IOException e) {
            // the file stays in the temporary folder
        }
    }
}
