/*
 * Carries the task's name with its result or the error it threw. In TaskQueue exactly one of the
 * two is non-null, except that a body returning null leaves both null.
 */
package org.lansaza.lib.taskqueue;

import androidx.annotation.Nullable;

/**
 * What one run of a task gave: its result, or the error it failed with.
 */
public class TaskResult<T> {
    private final String taskId;
    private final T result;
    private final Throwable error;

    TaskResult(String taskId, @Nullable T result, @Nullable Throwable error) {
        this.taskId = taskId;
        this.result = result;
        this.error = error;
    }

    public String getTaskId() {
        return taskId;
    }

    @Nullable
    public T getResult() {
        return result;
    }

    @Nullable
    public Throwable getError() {
        return error;
    }
}
