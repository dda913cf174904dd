package org.evdevex.server.tools.supportextract;

import com.braledex.opendj.cli.ClientException;

/** A data-gathering task of the support-extract tool. */
interface SupportToolsTask
{
  /**
   * Returns the name of the folder of the archive which holds what this task collects.
   *
   * @return the folder name
   */
  String getPackageScope();

  /**
   * Collects the task's data into the given folder of the archive.
   *
   * @param context what the tool knows about the instance and the user's options
   * @param dir the folder of the archive to write into
   * @throws ClientException if the task fails
   */
  void run(SupportToolsContext context, ZipDirectory dir) throws ClientException;
}
