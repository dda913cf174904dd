/*
 * Describes, for task scheduling, the task that purges conflict historical data of one replication
 * domain: its object class, its server class, its two attributes and the schedule given by the
 * caller.
 */
package org.braledex.opendj.tools.dsrepl;

import java.util.List;
import java.util.Map;

import org.braledex.opendj.ldap.Dn;
import org.evdevex.server.tools.tasks.TaskScheduleInformation;
import org.evdevex.server.tools.tasks.TaskScheduleUserData;

/** The task that purges the replication meta-data (the historical values) of a domain. */
final class PurgeMetaDataScheduleInformation implements TaskScheduleInformation {
    private final Dn baseDn;
    /**
     * Passed on unchanged as the maximum-duration attribute; nothing here checks its range or
     * unit.
     */
    private final long maximumDuration;
    private final TaskScheduleUserData taskSchedule;

    PurgeMetaDataScheduleInformation(Dn baseDn, long maximumDuration, TaskScheduleUserData taskSchedule) {
        this.baseDn = baseDn;
        this.maximumDuration = maximumDuration;
        this.taskSchedule = taskSchedule;
    }

    @Override
    public String getTaskObjectclass() {
        return "ds-task-purge-conflicts-historical";
    }

    @Override
    public String getTaskClass() {
        return "org.evdevex.server.tasks.PurgeConflictsHistoricalTask";
    }

    @Override
    public Map<String, List<Object>> getTaskAttributes() {
        // Each attribute has exactly one value. Map.of and List.of build immutable collections and
        // reject null, so a null base DN throws NullPointerException here.
        return Map.of("ds-task-purge-conflicts-historical-domain-dn", List.of(baseDn),
                "ds-task-purge-conflicts-historical-maximum-duration", List.of(maximumDuration));
    }

    @Override
    public TaskScheduleUserData getTaskSchedule() {
        return taskSchedule;
    }
}
