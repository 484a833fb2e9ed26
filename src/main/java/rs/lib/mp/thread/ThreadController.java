package rs.lib.mp.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Runs work on the thread of a Looper (the main thread for the main controller).
 */
public class ThreadController {
    private final Handler handler;
    /**
     * Posted work that has not run yet; a wrapper runs its work only while it is still listed, so
     * flush and cancelPending can take work back from the Handler.
     */
    private final ArrayList<Runnable> pending = new ArrayList<>();
    private final Queue queue = new Queue();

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
        Runnable task = new Runnable() {
            @Override
            public void run() {
                boolean due;
                synchronized (pending) {
                    // remove is true only the first time, so work already run by flush or dropped
                    // by cancelPending is skipped here.
                    due = pending.remove(this);
                }
                if (due) runnable.run();
            }
        };
        synchronized (pending) {
            pending.add(task);
        }
        handler.post(task);
    }

    public void post(kotlin.jvm.functions.Function0<?> block) {
        post((Runnable) block::invoke);
    }

    /** Runs now when called on this thread, else posts. */
    public void execute(Runnable runnable) {
        // On this thread the work runs before execute returns, ahead of work posted earlier.
        if (isCurrentThread()) runnable.run();
        else post(runnable);
    }

    public void runLater(Runnable runnable) {
        post(runnable);
    }

    /** Drops the work posted through this controller that has not run yet. */
    public void cancelPending() {
        synchronized (pending) {
            pending.clear();
        }
        handler.removeCallbacksAndMessages(null);
    }

    public Queue getQueue() {
        return queue;
    }

    /** The work posted through the controller that has not run yet. */
    public class Queue {
        /** Runs the pending work now, in the order it was posted. */
        public void flush() {
            checkThread();
            ArrayList<Runnable> tasks;
            synchronized (pending) {
                // A copy, as each wrapper removes itself from pending while the loop runs.
                tasks = new ArrayList<>(pending);
            }
            // Runs the wrappers, so each piece of work runs once even though the Handler still
            // holds it.
            for (Runnable task : tasks) task.run();
        }
    }
}
