package app.core;

import android.content.Context;

/**
 * Holds the application context; the application sets it when it starts.
 */
public final class RsSystemContext {
    private static RsSystemContext instance;
    private final Context context;

    private RsSystemContext(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        // Keeps the application context rather than the one passed in, so an activity handed here
        // is not held.
        instance = new RsSystemContext(context.getApplicationContext());
    }

    /**
     * Null until init has run.
     */
    public static RsSystemContext geti() {
        return instance;
    }

    public Context getContext() {
        return context;
    }
}
