package org.evdevex.server.tasks;

import org.evdevex.server.backends.task.Task;

/** The task, run by the server's task backend, of dsbackup's create subcommand run online. */
public final class BackupTask extends Task
{
}
