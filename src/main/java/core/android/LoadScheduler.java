package core.android;

import android.os.Handler;
import android.os.Looper;

/**
 * Retries a load that failed: after markFailed() the runnable runs again RETRY_DELAY_MS later, on
 * the main thread, while the load is requested; until then the scheduler is pending.
 */
public class LoadScheduler {
    private static final long RETRY_DELAY_MS = 30000;

    public String name;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so removeCallbacks finds the retry that was posted.
     */
    private final Runnable retry = this::retry;
    private Runnable runnable;
    private boolean requested;
    private boolean pending;

    public LoadScheduler(Runnable runnable) {
        this.runnable = runnable;
    }

    /** A load that is no longer requested is not retried. */
    public void setRequested(boolean requested) {
        this.requested = requested;
        if (!requested) clear();
    }

    public void markFailed() {
        // A second failure replaces any retry that is waiting instead of adding another.
        clear();
        // When the load is not requested or has been released, nothing is scheduled and pending
        // stays false.
        if (!requested || runnable == null) return;
        pending = true;
        handler.postDelayed(retry, RETRY_DELAY_MS);
    }

    public boolean isPending() {
        return pending;
    }

    /** Drops a retry that is waiting. */
    public void clear() {
        handler.removeCallbacks(retry);
        pending = false;
    }

    public void release() {
        clear();
        runnable = null;
    }

    private void retry() {
        // pending is cleared before the load runs, so the load may call markFailed again.
        pending = false;
        runnable.run();
    }
}
