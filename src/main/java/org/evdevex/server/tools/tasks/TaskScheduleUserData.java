/*
 * Holds how a task is scheduled as plain mutable state, with no checks between fields. A task
 * starts now unless startNow is cleared. The other fields carry its start date, the task IDs it
 * depends on, the action on a failed dependency, the two mail lists and a recurring schedule
 * string.
 */
package org.evdevex.server.tools.tasks;

import java.util.Date;
import java.util.List;

/** When a task runs: now, or at a date after other tasks, with the addresses told of its end. */
public final class TaskScheduleUserData {
    /**
     * True by default, so a new instance means "start at once". setStartDate leaves this flag as
     * it is, so a caller that sets a date must also clear the flag.
     */
    private boolean startNow = true;
    private Date startDate;
    /**
     * The three list fields start as empty lists from List.of, which throw on add or remove.
     * Callers replace them through the setters rather than changing them in place.
     */
    private List<String> dependencyIds = List.of();
    private String failedDependencyAction;
    private List<String> notifyUponErrorEmailAddresses = List.of();
    private List<String> notifyUponCompletionEmailAddresses = List.of();
    private String recurringDateTime;

    public boolean isStartNow() {
        return startNow;
    }

    public void setStartNow(boolean startNow) {
        this.startNow = startNow;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public List<String> getDependencyIds() {
        return dependencyIds;
    }

    /**
     * Keeps the given list itself, without a copy, and accepts null, in which case the getter
     * returns null.
     */
    public void setDependencyIds(List<String> dependencyIds) {
        this.dependencyIds = dependencyIds;
    }

    public String getFailedDependencyAction() {
        return failedDependencyAction;
    }

    public void setFailedDependencyAction(String failedDependencyAction) {
        this.failedDependencyAction = failedDependencyAction;
    }

    public List<String> getNotifyUponErrorEmailAddresses() {
        return notifyUponErrorEmailAddresses;
    }

    public void setNotifyUponErrorEmailAddresses(List<String> notifyUponErrorEmailAddresses) {
        this.notifyUponErrorEmailAddresses = notifyUponErrorEmailAddresses;
    }

    public List<String> getNotifyUponCompletionEmailAddresses() {
        return notifyUponCompletionEmailAddresses;
    }

    public void setNotifyUponCompletionEmailAddresses(List<String> notifyUponCompletionEmailAddresses) {
        this.notifyUponCompletionEmailAddresses = notifyUponCompletionEmailAddresses;
    }

    public String getRecurringDateTime() {
        return recurringDateTime;
    }

    public void setRecurringDateTime(String recurringDateTime) {
        this.recurringDateTime = recurringDateTime;
    }
}
