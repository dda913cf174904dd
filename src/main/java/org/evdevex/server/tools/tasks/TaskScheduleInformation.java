package org.evdevex.server.tools.tasks;

import java.util.List;
import java.util.Map;

/** What a tool tells of a task it schedules on a server: its kind, its own attributes and its schedule. */
public interface TaskScheduleInformation {
    /** Returns the object class of the task entry, beside top and ds-task. */
    String getTaskObjectclass();

    /** Returns the class of the server that runs the task. */
    String getTaskClass();

    /** Returns the task's own attributes with their values. */
    Map<String, List<Object>> getTaskAttributes();

    /** Returns when and after what the task runs. */
    TaskScheduleUserData getTaskSchedule();
}
