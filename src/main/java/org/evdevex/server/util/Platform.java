package org.evdevex.server.util;

import java.util.function.Supplier;

/** What the platform offers. */
public final class Platform
{
  /** The kinds of key pair of a self-signed certificate. */
  public enum KeyType
  {
    /** An RSA key pair. */
    RSA
  }

  /** A change of the current thread's name, undone by {@link #close()}. */
  public interface ThreadName extends AutoCloseable
  {
    @Override
    void close();
  }

  private Platform()
  {
  }

  /** Appends the text to the current thread's name until the returned scope is closed. */
  public static ThreadName appendThreadName(Supplier<String> suffix)
  {
    final Thread thread = Thread.currentThread();
    final String name = thread.getName();
    thread.setName(name + " " + suffix.get());
    return () -> thread.setName(name);
  }
}
