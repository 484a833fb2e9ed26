package rs.lib.mp.action;

import rs.lib.mp.Action;
import rs.lib.mp.thread.ThreadController;

/**
 * Runs the action once, later, on the thread, however many times it was scheduled before that.
 */
public class DelayedAction {
    private final Action action;
    private final String name;
    private final ThreadController thread;
    private boolean scheduled;

    public DelayedAction(Action action, String name, ThreadController thread) {
        this.action = action;
        this.name = name;
        this.thread = thread;
    }

    public void schedule() {
        // A second schedule() before the post runs adds nothing.
        if (scheduled) return;
        scheduled = true;
        thread.post(() -> {
            // Cleared before the action runs, so the action may schedule itself again for a next
            // run.
            scheduled = false;
            action.run();
        });
    }

    @Override
    public String toString() {
        return name;
    }
}
