package rs.lib.mp.task;

import rs.lib.mp.background.BackgroundTask;
import rs.lib.mp.thread.ThreadManager;

/**
 * A task whose doRun() runs on a worker thread while its finish (doFinish) comes on the main
 * thread, with a result that doRun() may set. Subclasses that do their work in doStart() leave
 * doRun() empty.
 */
public abstract class AsyncTask<T> extends BackgroundTask<T> {
    private T result;

    @Override
    protected void doStart() {
        // A controller set before start is kept; otherwise the main one is used.
        if (getThreadController() == null) setThreadController(ThreadManager.getMainController());
        super.doStart();
    }

    @Override
    protected void doRun() {
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        // A plain field: it may be set from doRun() on the worker and read after the task
        // finishes.
        this.result = result;
    }
}
