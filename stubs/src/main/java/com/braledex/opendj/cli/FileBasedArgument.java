/*
 * Stand-in for the maker's command-line library (com.braledex.opendj.cli), which cannot be had: an
 * argument naming a file whose first line is its value, for example a password file.
 */
package com.braledex.opendj.cli;

import static com.braledex.opendj.cli.CliMessages.ERR_FILEARG_CANNOT_READ_FILE;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/** An argument whose value is the first line of the file it names. */
public final class FileBasedArgument extends Argument {
    public static final class Builder extends Argument.Builder<Builder, FileBasedArgument> {
        private Builder(String longIdentifier) {
            super(longIdentifier);
        }

        @Override
        public FileBasedArgument buildArgument() {
            return new FileBasedArgument(this);
        }
    }

    private FileBasedArgument(Builder builder) {
        super(builder);
    }

    public static Builder builder(String longIdentifier) {
        return new Builder(longIdentifier);
    }

    @Override
    void checkValue(String file) throws ArgumentException {
        try {
            firstLine(file);
        } catch (IOException e) {
            throw new ArgumentException(ERR_FILEARG_CANNOT_READ_FILE.get(file, e.getMessage()), e);
        }
    }

    /** Returns the first line of the file named, or null when no file is named. */
    @Override
    public String getValue() {
        String file = super.getValue();
        try {
            return file == null ? null : firstLine(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String firstLine(String file) throws IOException {
        try (BufferedReader reader = Files.newBufferedReader(Paths.get(file))) {
            String line = reader.readLine();
            return line == null ? "" : line;
        }
    }
}
