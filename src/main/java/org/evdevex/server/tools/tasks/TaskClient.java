/*
 * Turns a task's schedule information into a directory entry with an empty name. The entry first
 * gets its object classes and task class, then the task's own attributes, then whichever schedule
 * values are set. The caller must give the entry its name before adding it.
 */
package org.evdevex.server.tools.tasks;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.LinkedHashMapEntry;

/** Builds the entries of tasks that tools add below cn=Scheduled Tasks,cn=Tasks. */
public final class TaskClient {
    private TaskClient() {
    }

    /**
     * Returns the entry of the task, without a name yet: its object classes, its class, its own
     * attributes and its schedule.
     */
    public static Entry createTask(TaskScheduleInformation information) {
        // The empty name is a placeholder; nothing here sets the real one.
        final Entry entry = new LinkedHashMapEntry(Dn.emptyDn())
                .addAttribute("objectClass", "top", "ds-task", information.getTaskObjectclass())
                .addAttribute("ds-task-class-name", information.getTaskClass());
        for (Map.Entry<String, List<Object>> attribute : information.getTaskAttributes().entrySet()) {
            // Each attribute's value list becomes the values of one attribute, in the list's
            // order.
            entry.addAttribute(attribute.getKey(), attribute.getValue().toArray());
        }
        final TaskScheduleUserData schedule = information.getTaskSchedule();
        if (schedule.getStartDate() != null) {
            // A new formatter is made on each call, and UTC is set on it, so the stored time is
            // the same whatever the local time zone of the tool.
            final SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            entry.addAttribute("ds-task-scheduled-start-time", format.format(schedule.getStartDate()));
        }
        // Schedule values that are absent or empty leave no attribute at all, rather than an
        // attribute without values.
        addValues(entry, "ds-task-dependency-id", schedule.getDependencyIds());
        addValues(entry, "ds-task-failed-dependency-action", schedule.getFailedDependencyAction());
        addValues(entry, "ds-task-notify-on-completion", schedule.getNotifyUponCompletionEmailAddresses());
        addValues(entry, "ds-task-notify-on-error", schedule.getNotifyUponErrorEmailAddresses());
        addValues(entry, "ds-recurring-task-schedule", schedule.getRecurringDateTime());
        return entry;
    }

    private static void addValues(Entry entry, String attribute, Object values) {
        // A List gives its elements, null gives nothing, and any other object gives one value; for
        // instance the single string "cancel" becomes a one-element list, and an empty list of
        // notification addresses adds nothing.
        final List<?> list = values instanceof List ? (List<?>) values : values == null ? List.of() : List.of(values);
        if (!list.isEmpty()) {
            entry.addAttribute(attribute, list.toArray());
        }
    }
}
