/*
 * State lives in running, finished, cancelled and error. start() sets running, and finish() clears
 * it and sets finished. finish() is the single exit shared by done(), errorFinish() and cancel().
 * Its order is fixed: doFinish(), then onFinishSignal, then the callback. retryHandler resets the
 * end state so the same object can be started again. isSuccess() combines the flags, so a
 * maintainer changing any end path must keep finish() as the only place that sets finished.
 */
package rs.lib.mp.task;

import rs.lib.mp.RsError;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.thread.ThreadController;

/**
 * A unit of asynchronous work. start() runs doStart() unless doNeed() says there is nothing to do;
 * the work ends with done(), errorFinish() or cancel(), each of which dispatches onFinishSignal
 * (synchronously) and calls onFinishCallback once.
 */
public class Task {
    public interface OnFinishListener {
        void onFinish(TaskEvent e);
    }

    public interface RetryHandler {
        void retry(boolean manual, boolean ignoreCache);
    }

    public final EventDispatcher<TaskEvent> onStartSignal = new EventDispatcher<>();
    public final EventDispatcher<TaskEvent> onFinishSignal = new EventDispatcher<>();
    private OnFinishListener onFinishCallback;
    private String name;
    private String label;
    private ThreadController threadController;
    private boolean running;
    private boolean finished;
    private boolean cancelled;
    private RsError error;

    public void start() {
        // Restarting requires clearing finished first, which retryHandler does; calling start()
        // while the task is still running always throws.
        if (running || finished) {
            throw new IllegalStateException("Task started twice, name=" + name);
        }
        running = true;
        // The start signal goes out before doNeed(), so listeners hear a start even for a task
        // that turns out to have nothing to do.
        onStartSignal.dispatch(new TaskEvent(TaskEvent.START, this));
        if (!doNeed()) {
            done();
            return;
        }
        doStart();
    }

    /** Starts the finished task anew, its error cleared. */
    final RetryHandler retryHandler = (manual, ignoreCache) -> {
        // Clearing finished lets start() pass its guard, since finish() already cleared running;
        // the manual and ignoreCache arguments are not used.
        finished = false;
        cancelled = false;
        error = null;
        start();
    };

    protected boolean doNeed() {
        return true;
    }

    protected void doStart() {
    }

    protected void doCancel() {
    }

    protected void doFinish(TaskEvent e) {
    }

    public void done() {
        finish();
    }

    public void errorFinish(RsError error) {
        // The error is stored before finish() checks finished, so on an already finished task it
        // still replaces getError() although no signal fires.
        this.error = error;
        finish();
    }

    public void cancel() {
        // Cancelling a finished task does nothing; doCancel() runs before finish() so a subclass
        // can stop its work first.
        if (finished) return;
        cancelled = true;
        doCancel();
        finish();
    }

    private void finish() {
        // A second finish is ignored, so listeners and the callback hear exactly one end per
        // start.
        if (finished) return;
        finished = true;
        running = false;
        TaskFinishEvent e = new TaskFinishEvent(this);
        // doFinish() runs before listeners and the callback, so a subclass can settle its state
        // before anyone reacts.
        doFinish(e);
        onFinishSignal.dispatch(e);
        if (onFinishCallback != null) onFinishCallback.onFinish(e);
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isSuccess() {
        // For example, a cancelled task is not a success even without an error, and a running task
        // is not one either.
        return finished && !cancelled && error == null;
    }

    public RsError getError() {
        return error;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public ThreadController getThreadController() {
        return threadController;
    }

    public void setThreadController(ThreadController threadController) {
        this.threadController = threadController;
    }

    public OnFinishListener getOnFinishCallback() {
        return onFinishCallback;
    }

    public void setOnFinishCallback(OnFinishListener onFinishCallback) {
        this.onFinishCallback = onFinishCallback;
    }

    @Override
    public String toString() {
        // For example, "JsonDownloadTask weather" for a named task, or just the class name when no
        // name is set.
        return getClass().getSimpleName() + (name != null ? " " + name : "");
    }
}
