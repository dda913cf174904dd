package org.braledex.opendj.server.core;

import org.braledex.services.context.Context;

/** A context that knows its parent; the server's request and connection contexts extend it. */
public abstract class AbstractContext implements Context
{
  private final Context parent;

  /** A context below the parent, which may be null for the root of a chain. */
  protected AbstractContext(Context parent)
  {
    this.parent = parent;
  }

  @Override
  public final Context getParent()
  {
    return parent;
  }
}
