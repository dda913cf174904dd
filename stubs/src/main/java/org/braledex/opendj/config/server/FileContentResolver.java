/*
 * Stand-in for the maker's configuration framework (org.braledex.opendj.config.server), which cannot be
 * had: property values read from files.
 */
package org.braledex.opendj.config.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.braledex.config.resolvers.PropertyResolver;

/** Gives as a property's value the content of the file that the property names. */
public final class FileContentResolver implements PropertyResolver {
    private final Path directory;

    /** @param directory where relative file names are resolved */
    public FileContentResolver(final Path directory) {
        this.directory = directory;
    }

    @Override
    public Optional<String> resolve(final String name, final boolean sensitive) {
        final Path file = directory.resolve(name);
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        try {
            return Optional.of(Files.readString(file).strip());
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
