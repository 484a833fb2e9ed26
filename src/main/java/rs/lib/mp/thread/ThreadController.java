package rs.lib.mp.thread;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the thread of a Looper (the main thread for the main controller).
 */
public class ThreadController {
    private final Handler handler;

    public ThreadController(Looper looper) {
        handler = new Handler(looper);
    }

    public boolean isCurrentThread() {
        return handler.getLooper().isCurrentThread();
    }

    public void checkThread() {
        if (!isCurrentThread()) {
            throw new IllegalStateException("Called from thread " + Thread.currentThread().getName()
                    + ", expected " + handler.getLooper().getThread().getName());
        }
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    public void post(kotlin.jvm.functions.Function0<?> block) {
        handler.post(block::invoke);
    }

    /** Runs now when called on this thread, else posts. */
    public void execute(Runnable runnable) {
        if (isCurrentThread()) runnable.run();
        else post(runnable);
    }

    public void runLater(Runnable runnable) {
        post(runnable);
    }

    /** Drops the work posted through this controller that has not run yet. */
    public void cancelPending() {
        handler.removeCallbacksAndMessages(null);
    }
}
