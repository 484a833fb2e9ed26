package rs.lib.mp.background;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.log.Logger;
import rs.lib.mp.RsError;
import rs.lib.mp.task.Task;
import rs.lib.mp.thread.ThreadController;
import rs.lib.mp.thread.ThreadManager;

/**
 * A task whose doRun() runs on a worker thread; the task finishes on the main thread, with an
 * error when doRun() throws.
 */
public abstract class BackgroundTask<T> extends Task {
    /** The app's worker threads (daemons), shared by the tasks that work off the main thread. */
    public static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "worker");
        // Daemon threads do not keep the process alive.
        thread.setDaemon(true);
        return thread;
    });

    protected abstract void doRun();

    @Override
    protected void doStart() {
        // Taken on the calling thread before the work is handed to a worker.
        ThreadController main = ThreadManager.getMainController();
        WORKERS.execute(() -> {
            RsError error = null;
            try {
                doRun();
            } catch (RuntimeException e) {
                Logger.error(e);
                error = new RsError("error", e.getMessage());
            }
            // Copied to an effectively final variable so the lambda can capture it.
            RsError result = error;
            main.post(() -> {
                // A task that was cancelled or finished while doRun() ran keeps that end, and the
                // late result is dropped.
                if (isFinished()) return;
                if (result != null) errorFinish(result);
                else done();
            });
        });
    }
}
