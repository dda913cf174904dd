/*
 * Stand-in for the directory server's logging categories (org.evdevex.server.loggers), a part of the
 * host that is not in this project: each category logs messages through java.util.logging, where the
 * log publisher that DirectoryServer.InitializationBuilder installs prints them.
 */
package org.evdevex.server.loggers;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.LocalizableMessageDescriptor.Arg0;
import org.braledex.i18n.LocalizableMessageDescriptor.Arg1;
import org.braledex.i18n.LocalizableMessageDescriptor.Arg2;
import org.braledex.i18n.LocalizableMessageDescriptor.Arg3;
import org.braledex.i18n.LocalizableMessageDescriptor.Arg4;
import org.braledex.i18n.LocalizableMessageDescriptor.Arg5;
import org.braledex.i18n.LocalizableMessageDescriptor.Arg4;
import org.braledex.i18n.LocalizableMessageDescriptor.Arg5;
import org.braledex.i18n.LocalizableMessageDescriptor.Arg6;
import org.braledex.i18n.LocalizableMessageDescriptor.Arg7;

/** The logging categories of the server. */
public final class ServerLoggers {
    /** Connections between replication servers and replicas. */
    public static final Category SYNC_CONNECTIONS = new Category("SYNC_CONNECTIONS");
    /** Generation ids and statuses of replicas. */
    public static final Category SYNC_STATE = new Category("SYNC_STATE");
    /** Updates sent or ignored. */
    public static final Category SYNC_UPDATE_MSGS = new Category("SYNC_UPDATE_MSGS");
    /** The known replication topology. */
    public static final Category SYNC_TOPOLOGY = new Category("SYNC_TOPOLOGY");
    /** Backup, restore and purge. */
    public static final Category BACKUP = new Category("BACKUP");
    /** Backends. */
    public static final Category BACKEND = new Category("BACKEND");
    /** The TLS settings of connections. */
    public static final Category PROTOCOL_SSL = new Category("PROTOCOL_SSL");
    /** Service discovery. */
    public static final Category SERVICE_DISCOVERY = new Category("SERVICE_DISCOVERY");
    /** The running server: its start, connection handlers and tasks. */
    public static final Category CORE = new Category("CORE");
    /** The tools, such as setup. */
    public static final Category TOOLS = new Category("TOOLS");

    private ServerLoggers() {
    }

    /** A logging category: notes are informational, warnings and errors are not. */
    public static final class Category {
        private final Logger logger;

        private Category(String name) {
            this.logger = Logger.getLogger("org.evdevex.server.loggers." + name);
        }

        public void note(LocalizableMessage message) {
            logger.log(Level.INFO, message.toString());
        }

        public void note(Arg0 descriptor) {
            note(descriptor.get());
        }

        public <A> void note(Arg1<A> descriptor, A a) {
            note(descriptor.get(a));
        }

        public <A, B> void note(Arg2<A, B> descriptor, A a, B b) {
            note(descriptor.get(a, b));
        }

        public <A, B, C> void note(Arg3<A, B, C> descriptor, A a, B b, C c) {
            note(descriptor.get(a, b, c));
        }

        public <A, B, C, D> void note(Arg4<A, B, C, D> descriptor, A a, B b, C c, D d) {
            note(descriptor.get(a, b, c, d));
        }

        public <A, B, C, D, E> void note(Arg5<A, B, C, D, E> descriptor, A a, B b, C c, D d, E e) {
            note(descriptor.get(a, b, c, d, e));
        }

        public boolean isNoteEnabled() {
            return logger.isLoggable(Level.INFO);
        }

        public void info(LocalizableMessage message) {
            note(message);
        }

        public <A, B, C, D> void info(Arg4<A, B, C, D> descriptor, A a, B b, C c, D d) {
            note(descriptor.get(a, b, c, d));
        }

        public void error(LocalizableMessage message) {
            logger.log(Level.SEVERE, message.toString());
        }

        public <A, B, C> void error(Arg3<A, B, C> descriptor, A a, B b, C c) {
            error(descriptor.get(a, b, c));
        }

        public <A, B, C, D> void error(Arg4<A, B, C, D> descriptor, A a, B b, C c, D d) {
            error(descriptor.get(a, b, c, d));
        }

        public <A, B, C, D, E, F> void error(Arg6<A, B, C, D, E, F> descriptor, A a, B b, C c, D d, E e, F f) {
            error(descriptor.get(a, b, c, d, e, f));
        }

        public <A, B, C, D, E, F, G> void error(Arg7<A, B, C, D, E, F, G> descriptor, A a, B b, C c, D d, E e, F f,
                G g) {
            error(descriptor.get(a, b, c, d, e, f, g));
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

        public <A, B, C> void warn(Arg3<A, B, C> descriptor, A a, B b, C c) {
            warn(descriptor.get(a, b, c));
        }

        public <A, B, C, D> void warn(Arg4<A, B, C, D> descriptor, A a, B b, C c, D d) {
            warn(descriptor.get(a, b, c, d));
        }

        public <A> void error(Arg1<A> descriptor, A a) {
            error(descriptor.get(a));
        }

        public <A, B> void error(Arg2<A, B> descriptor, A a, B b) {
            error(descriptor.get(a, b));
        }

        public <A, B, C, D, E> void warn(Arg5<A, B, C, D, E> descriptor, A a, B b, C c, D d, E e) {
            warn(descriptor.get(a, b, c, d, e));
        }

        public <A, B, C, D, E, F, G> void warn(Arg7<A, B, C, D, E, F, G> descriptor, A a, B b, C c, D d, E e, F f,
                G g) {
            warn(descriptor.get(a, b, c, d, e, f, g));
        }

        public boolean isDebugEnabled() {
            return logger.isLoggable(Level.FINE);
        }

        /** Logs a text formatted printf style, at debug level. */
        public void debug(String format, Object... args) {
            if (isDebugEnabled()) {
                logger.log(Level.FINE, String.format(format, args));
            }
        }

        /** Logs an exception that the caller recovers from, at debug level. */
        public void debugException(Throwable t) {
            logger.log(Level.FINE, t.toString(), t);
        }
    }
}
