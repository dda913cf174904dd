/*
 * Stand-in for the maker's i18n logging library (org.braledex.i18n.slf4j), which cannot be had: a
 * logger of messages. Records go to java.util.logging, where the host's log publisher prints them.
 */
package org.braledex.i18n.slf4j;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.LocalizableMessageDescriptor.Arg1;
import org.braledex.i18n.LocalizableMessageDescriptor.Arg2;
import org.braledex.i18n.LocalizableMessageDescriptor.Arg3;

/** Logs messages under the name of the class that owns the logger. */
public final class LocalizedLogger {
    private final Logger logger;

    LocalizedLogger(String name) {
        this.logger = Logger.getLogger(name);
    }

    /** Returns the logger of the calling class. */
    public static LocalizedLogger getLoggerForThisClass() {
        return new LocalizedLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .getCallerClass().getName());
    }

    public void info(LocalizableMessage message) {
        logger.log(Level.INFO, message.toString());
    }

    public void warn(LocalizableMessage message) {
        logger.log(Level.WARNING, message.toString());
    }

    public <A> void warn(Arg1<A> descriptor, A a) {
        warn(descriptor.get(a));
    }

    public <A, B> void warn(Arg2<A, B> descriptor, A a, B b) {
        warn(descriptor.get(a, b));
    }

    public <A> void error(Arg1<A> descriptor, A a) {
        error(descriptor.get(a));
    }

    public <A, B> void error(Arg2<A, B> descriptor, A a, B b) {
        error(descriptor.get(a, b));
    }

    /** Logs an exception that is of interest when debugging only. */
    public void debugException(Throwable t) {
        logger.log(Level.FINE, t.toString(), t);
    }

    public void error(LocalizableMessage message) {
        logger.log(Level.SEVERE, message.toString());
    }

    public <A, B, C> void error(Arg3<A, B, C> descriptor, A a, B b, C c) {
        error(descriptor.get(a, b, c));
    }
}
