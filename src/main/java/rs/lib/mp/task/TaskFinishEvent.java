/*
 * An event of type "finish" whose target is the task that ended.
 */
package rs.lib.mp.task;

public class TaskFinishEvent extends TaskEvent {
    public TaskFinishEvent(Task task) {
        super("finish", task);
    }
}
