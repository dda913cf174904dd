package org.evdevex.server.util;

import java.util.function.Supplier;

/** Services of the platform the server runs on. */
public final class Platform
{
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
