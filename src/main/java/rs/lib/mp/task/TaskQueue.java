package rs.lib.mp.task;

import java.util.ArrayDeque;

/**
 * Runs the tasks added to it, at most a given number at once, in the order they were added; tasks
 * added while it runs join the queue. It finishes once every task has finished.
 */
public class TaskQueue extends Task {
    private final int parallel;
    private final ArrayDeque<Task> waiting = new ArrayDeque<>();
    private int running;

    public TaskQueue(int parallel) {
        this.parallel = parallel;
    }

    public void add(Task task) {
        waiting.add(task);
        if (isRunning()) next();
    }

    @Override
    protected void doStart() {
        next();
    }

    @Override
    protected void doCancel() {
        waiting.clear();
    }

    private void next() {
        // Starts tasks in added order until parallel are running; e.g. with 2, a third task waits
        // until one finishes.
        while (running < parallel && !waiting.isEmpty()) {
            Task task = waiting.poll();
            running++;
            // the callback, not onFinishSignal: a caller may remove every listener of its task
            task.setOnFinishCallback(e -> {
                running--;
                if (isRunning()) next();
            });
            task.start();
        }
        // Also reached on start with nothing added, so an empty queue finishes at once.
        if (running == 0 && waiting.isEmpty()) done();
    }
}
