package org.braledex.opendj.tools.dsrepl;

import com.braledex.opendj.cli.ClientException;

/** A dsrepl subcommand, ready to run once its arguments are checked. */
interface DsReplSubCommand {
    /**
     * Runs the subcommand, printing its progress on the tool's streams.
     *
     * @throws ClientException if it fails, with the return code of the tool
     */
    void run() throws ClientException;
}
