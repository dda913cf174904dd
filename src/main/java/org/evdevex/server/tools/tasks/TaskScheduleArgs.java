/*
 * Defines the command-line arguments that schedule a task and reads their parsed values. A tool
 * adds the arguments from getArguments to its parser, then calls validateArgs after parsing.
 * validateArgs is the only method that sets the start date, so isStartNow and getStartDateTime
 * give correct answers only after it has run. The other getters pass the parsed values on as they
 * are.
 */
package org.evdevex.server.tools.tasks;

import static org.evdevex.messages.ToolMessages.*;

import com.braledex.opendj.cli.Argument;
import com.braledex.opendj.cli.ArgumentException;
import com.braledex.opendj.cli.StringArgument;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.braledex.i18n.LocalizableMessage;

/** The arguments that schedule a task: its start time, the tasks it waits for, notifications and recurrence. */
public final class TaskScheduleArgs {
    /**
     * Matched exactly with String equality, so the check is case-sensitive.
     */
    private static final Set<String> FAILED_DEPENDENCY_ACTIONS = Set.of("process", "cancel", "disable");

    /**
     * A start of "0" is accepted and means the same as giving no start time.
     */
    private final StringArgument start = StringArgument.builder("start").shortIdentifier('t')
            .description(INFO_DESCRIPTION_START_DATETIME.get()).valuePlaceholder(LocalizableMessage.raw("{startTime}"))
            .buildArgument();
    private final StringArgument dependency = StringArgument.builder("dependency").multiValued()
            .description(INFO_DESCRIPTION_TASK_DEPENDENCY_IDS.get()).valuePlaceholder(LocalizableMessage.raw("{taskID}"))
            .buildArgument();
    private final StringArgument failedDependencyAction = StringArgument.builder("failedDependencyAction")
            .description(INFO_DESCRIPTION_TASK_FAILED_DEPENDENCY_ACTION.get())
            .valuePlaceholder(LocalizableMessage.raw("{action}")).buildArgument();
    private final StringArgument completionNotify = StringArgument.builder("completionNotify").multiValued()
            .description(INFO_DESCRIPTION_TASK_COMPLETION_NOTIFICATION.get())
            .valuePlaceholder(LocalizableMessage.raw("{emailAddress}")).buildArgument();
    private final StringArgument errorNotify = StringArgument.builder("errorNotify").multiValued()
            .description(INFO_DESCRIPTION_TASK_ERROR_NOTIFICATION.get())
            .valuePlaceholder(LocalizableMessage.raw("{emailAddress}")).buildArgument();
    private final StringArgument recurringTask = StringArgument.builder("recurringTask")
            .description(INFO_DESCRIPTION_RECURRING_TASK.get()).valuePlaceholder(LocalizableMessage.raw("{schedulePattern}"))
            .buildArgument();
    /**
     * Stays null unless validateArgs parses a start value other than "0".
     */
    private Date startDateTime;

    /** Returns the arguments, to add to a parser or subcommand. */
    public List<Argument> getArguments() {
        return List.of(start, dependency, failedDependencyAction, completionNotify, errorNotify, recurringTask);
    }

    /**
     * Checks the parsed values.
     *
     * @throws ArgumentException if the start time or the failed dependency action is not valid
     */
    public void validateArgs() throws ArgumentException {
        // Skipping "0" leaves startDateTime null, which isStartNow then reads as starting now.
        if (start.isPresent() && !"0".equals(start.getValue())) {
            final String value = start.getValue();
            // A trailing Z selects the pattern with a literal Z. Both patterns are read in UTC, so
            // 14 digits without a Z are also taken as UTC, not local time.
            final SimpleDateFormat format = new SimpleDateFormat(value.endsWith("Z") ? "yyyyMMddHHmmss'Z'" : "yyyyMMddHHmmss");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // With leniency off, fields out of range, such as month 13, are rejected instead of
            // rolling over into the next year.
            format.setLenient(false);
            try {
                startDateTime = format.parse(value);
            } catch (ParseException e) {
                throw new ArgumentException(ERR_START_DATETIME_INVALID.get(value), e);
            }
        }
        // Checked only when the argument is given, so an absent action passes.
        if (failedDependencyAction.isPresent() && !FAILED_DEPENDENCY_ACTIONS.contains(failedDependencyAction.getValue())) {
            throw new ArgumentException(ERR_TASK_FAILED_DEPENDENCY_ACTION_INVALID.get(failedDependencyAction.getValue()));
        }
    }

    /** Returns whether the task starts now: no start time was given, or 0, and it does not recur. */
    public boolean isStartNow() {
        // A recurring task with no start time does not start now, because its schedule pattern
        // decides when it runs.
        return startDateTime == null && !recurringTask.isPresent();
    }

    public Date getStartDateTime() {
        return startDateTime;
    }

    public List<String> getDependencyIds() {
        return dependency.getValues();
    }

    public String getFailedDependencyAction() {
        return failedDependencyAction.getValue();
    }

    public List<String> getNotifyUponErrorEmailAddresses() {
        return errorNotify.getValues();
    }

    public List<String> getNotifyUponCompletionEmailAddresses() {
        return completionNotify.getValues();
    }

    /**
     * Returned as given, since validateArgs does not check the schedule pattern.
     */
    public String getRecurringDateTime() {
        return recurringTask.getValue();
    }
}
