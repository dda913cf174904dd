package org.evdevex.server.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Helpers of collections. */
public final class CollectionUtils
{
  private CollectionUtils()
  {
  }

  /** Returns a new list, which may be changed, of the elements. */
  @SafeVarargs
  public static <T> List<T> newArrayList(T... elements)
  {
    return new ArrayList<>(Arrays.asList(elements));
  }
}
