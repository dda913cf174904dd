package org.evdevex.server.tools.supportextract;

import java.nio.file.Path;

/**
 * This class monitors the size of a file system so that excessive usage
 * of the file system can be prevented. The intended use is to limit the
 * number of bytes being written to a file system.
 */
final class FileSystemMonitor
{
  @SuppressWarnings("unused")
  private final Path fileSystemPath = null;
  /**
   * Filled on first use and then kept as the baseline for all later checks. It stays null after a
   * failed lookup, so the next call tries again.
   */
  private Double originalSizeInKb;
  @SuppressWarnings("unused")
  private final boolean started = false;

  private double getFileSystemUsableSizeInKb() throws Exception
  {
    throw new IllegalStateException();
  }

  /**
   * Determines if the file system is over a certain threshold for usage.
   *
   * @param writtenCount
   *          The amount of bytes written to the file system.
   * @param remainingPercentsRatio
   *          the percentage of the originally free space to compare the
   *          still remaining free space against.
   *
   * @return whether the percentage of the original free space still
   *         remaining is at least the given ratio, or false if the free
   *         space cannot be determined.
   */
  boolean isOverFullThreshold(long writtenCount, int remainingPercentsRatio)
  {
    if (originalSizeInKb == null)
    {
      try
      {
        originalSizeInKb = getFileSystemUsableSizeInKb();
      }
      catch (Exception e)
      {
        // When the free space is unknown, the result is false.
        return false;
      }
    }
    // Integer division truncates to whole KB before the value widens. For example, 1500 bytes
    // counts as 1 KB.
    double writtenCountInKb = writtenCount / 1024L;
    // For example, a 1000 KB baseline with 200 KB written gives 80. That is true for a ratio of 75
    // and false for 90.
    return (originalSizeInKb - writtenCountInKb) * 100.0
        / originalSizeInKb >= remainingPercentsRatio;
  }
}
