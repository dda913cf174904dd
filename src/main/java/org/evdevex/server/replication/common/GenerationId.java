package org.evdevex.server.replication.common;

import java.io.Serializable;

/**
 * The generation id of a replication domain: a value computed from the domain's data, which every
 * server of the domain must share for updates to flow between them.
 */
public final class GenerationId implements Serializable
{
  /** The generation id of a domain that has none yet. */
  public static final GenerationId NO_GENERATION_ID = new GenerationId(-1);

  private final long value;

  private GenerationId(final long value)
  {
    this.value = value;
  }

  public static GenerationId valueOf(final long value)
  {
    return value == NO_GENERATION_ID.value ? NO_GENERATION_ID : new GenerationId(value);
  }

  public long longValue()
  {
    return value;
  }

  /** Returns whether this is an actual generation id: neither the absent one nor another negative value. */
  public boolean isValid()
  {
    return value >= 0;
  }

  public boolean isNoGenerationId()
  {
    return value == NO_GENERATION_ID.value;
  }

  public boolean isSame(final GenerationId other)
  {
    return equals(other);
  }

  public boolean isDifferent(final GenerationId other)
  {
    return !equals(other);
  }

  @Override
  public boolean equals(final Object obj)
  {
    return obj instanceof GenerationId && ((GenerationId) obj).value == value;
  }

  @Override
  public int hashCode()
  {
    return Long.hashCode(value);
  }

  @Override
  public String toString()
  {
    return Long.toString(value);
  }
}
