package rs.lib.mp.task;

import rs.lib.mp.event.AnimationEvent;

/**
 * An event about a task; target is the task.
 */
public class TaskEvent extends AnimationEvent {
    public static final String START = "start";

    public TaskEvent(String type) {
        super(type);
    }

    public TaskEvent(Task task) {
        // Events made from a task alone have the type "task".
        this("task", task);
    }

    protected TaskEvent(String type, Task task) {
        super(type);
        // getTask() casts the target, so only a Task is put into it here; TaskEvent(String) does
        // not set it.
        target = task;
    }

    public Task getTask() {
        return (Task) target;
    }

    /** The listener handles the task's error itself; the app has no default error handling to stop. */
    public void preventDefault() {
    }

    /** Starts the task again. */
    public Task.RetryHandler getRetryHandler() {
        return getTask().retryHandler;
    }
}
