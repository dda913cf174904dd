package org.braledex.opendj.setup.model;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.braledex.i18n.LocalizableMessage;

/**
 * The licence that the user must accept before setting up a server. It is the file
 * {@code legal-notices/license.txt} of the install path; without that file there is nothing to
 * accept. Once accepted, setup records the acceptance in the instance's
 * {@code config/license-accepted} file.
 */
public final class LicenseFile {
    private final Path licensePath = Installation.installPath().resolve("legal-notices").resolve("license.txt");
    private boolean approved;

    /** Returns whether the install path holds a licence to accept. */
    public boolean exists() {
        return Files.isRegularFile(licensePath);
    }

    /** Returns the text of the licence. */
    public LocalizableMessage getContent() {
        try {
            return LocalizableMessage.raw("%s", Files.readString(licensePath));
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Records that the user accepted the licence. */
    public void markAsApproved() {
        approved = true;
    }

    /** Writes the acceptance into the instance, once the licence has been accepted. */
    public void createLicenseApprovedFile() {
        if (!approved) {
            return;
        }
        try {
            Files.writeString(Installation.instancePath().resolve("config").resolve("license-accepted"),
                    licensePath.toString() + System.lineSeparator());
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
