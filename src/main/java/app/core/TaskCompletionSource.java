/*
 * Producer side of a task: it owns one TaskImpl and forwards a result or an exception to it, while
 * getTask hands that same instance to consumers. The try variants return the task's boolean
 * outcome instead of nothing.
 */
package app.core;

public final class TaskCompletionSource<TResult> {
    public final TaskImpl<TResult> task = new TaskImpl<>();

    public final void setResult(TResult result) {
        this.task.setResult(result);
    }

    public final Task<TResult> getTask() {
        return this.task;
    }

    public final boolean trySetResult(TResult result) {
        return this.task.trySetResult(result);
    }

    public final void setException(Exception exception) {
        this.task.setException(exception);
    }

    public final boolean trySetException(Exception exception) {
        return this.task.trySetException(exception);
    }
}
