package rs.lib.mp.task;

/**
 * Announces a task that has just been launched.
 */
public class NewTaskEvent extends TaskEvent {
    public NewTaskEvent(Task task) {
        // Uses the type "newTask" and passes the launched task on to TaskEvent.
        super("newTask", task);
    }
}
