/*
 * Stand-in for the maker's configuration framework (org.braledex.opendj.config), which cannot be had:
 * an expression that cannot be evaluated.
 */
package org.braledex.opendj.config;

import org.braledex.i18n.LocalizableException;
import org.braledex.i18n.LocalizableMessage;

/** An expression that cannot be evaluated. */
public class ExpressionException extends OperationsException implements LocalizableException {
    private static final long serialVersionUID = 1L;
    private final LocalizableMessage message;

    public ExpressionException(LocalizableMessage message) {
        super(message);
        this.message = message;
    }

    @Override
    public LocalizableMessage getMessageObject() {
        return message;
    }
}
