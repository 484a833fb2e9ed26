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
}
