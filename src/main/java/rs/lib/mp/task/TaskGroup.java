package rs.lib.mp.task;

import java.util.ArrayList;

import rs.lib.mp.RsError;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.thread.ThreadManager;

/**
 * Runs its children in parallel and finishes when all of them have; the first child error becomes
 * the group's error. Cancelling the group cancels the children.
 */
public class TaskGroup extends Task {
    private final ArrayList<Task> children = new ArrayList<>();
    private int unfinished;
    private RsError childError;

    /**
     * Each child counts once: the listener removes itself, only the first error is kept, and the
     * group ends when the count reaches 0.
     */
    private final EventListener<TaskEvent> onChildFinish = e -> {
        Task child = e.getTask();
        child.onFinishSignal.remove(this.onChildFinish);
        if (childError == null) childError = child.getError();
        unfinished--;
        if (unfinished == 0) finishGroup();
    };

    public void add(Task task) {
        children.add(task);
    }

    @Override
    protected void doStart() {
        // Counted before any child starts, so a child that finishes inside start() cannot bring
        // the count to 0 early.
        unfinished = children.size();
        if (unfinished == 0) {
            // on the main thread's next turn, so that the starter has kept the group by then
            ThreadManager.getMainController().post(this::finishGroup);
            return;
        }
        // Iterates a copy, as add(task, true, data) can change children while the children start.
        for (Task child : new ArrayList<>(children)) {
            child.onFinishSignal.add(onChildFinish);
            child.start();
        }
    }

    @Override
    protected void doCancel() {
        for (Task child : new ArrayList<>(children)) {
            child.cancel();
        }
    }

    private void finishGroup() {
        // Guards against finishing the group twice.
        if (isFinished()) return;
        if (childError != null) errorFinish(childError);
        else done();
    }

    private boolean watcher;

    /** A group that only watches tasks started elsewhere. */
    public boolean isWatcher() {
        return watcher;
    }

    public void setWatcher(boolean watcher) {
        this.watcher = watcher;
    }

    /**
     * Adds a child; with running, the child has been started elsewhere and the group only waits
     * for it, also when the group itself runs already. data is not used.
     */
    public void add(Task task, boolean running, Object data) {
        if (!running) {
            add(task);
            return;
        }
        // The wrapper finishes with the watched task's error, so that error can become the
        // group's.
        Task watch = new Task() {
            @Override
            protected void doStart() {
                if (task.isFinished()) end();
                else task.onFinishSignal.add(e -> end());
            }

            private void end() {
                if (task.getError() != null) errorFinish(task.getError());
                else done();
            }
        };
        children.add(watch);
        // Before start, doStart counts and starts the wrapper with the rest; once running, it is
        // counted and started here.
        if (!isRunning()) return;
        unfinished++;
        watch.onFinishSignal.add(onChildFinish);
        watch.start();
    }
}
