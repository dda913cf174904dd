package org.braledex.opendj.setup.model;

import org.braledex.i18n.LocalizableMessage;

/** Where setup reports its progress: tasks that start and end, information and errors. */
public interface SetupConsole {
    /** Prints an empty line. */
    void println();

    /** Prints an information message on its own line. */
    void handleInfo(LocalizableMessage message);

    /** Prints plain text on its own line. */
    default void handleInfo(final CharSequence text) {
        handleInfo(LocalizableMessage.raw("%s", text));
    }

    /** Announces a task that starts now. */
    void handleStartTask(LocalizableMessage task);

    /** Reports that the running task ended well. */
    void successEndTask();

    /** Reports an error, ending the running task if there is one. */
    void handleError(LocalizableMessage error);
}
