package core.android.platform.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.PowerManager;

import app.core.RsSystemContext;
import rs.lib.mp.RsError;
import rs.lib.mp.event.EventDispatcher;

/**
 * The platform's location source: while started it hands each fix to onLocation and each failure
 * to onError. Updates are restarted when the device's battery saver is switched, since the
 * request depends on it.
 */
public abstract class LocationMonitor {
    public static boolean debug = false;
    /** Fixes as often as they come, with high accuracy. */
    public static boolean testMode = false;

    public final EventDispatcher<Location> onLocation = new EventDispatcher<>();
    public final EventDispatcher<RsError> onError = new EventDispatcher<>();
    /**
     * Read when the monitor is made, so RsSystemContext.init must have run or this throws.
     */
    private final Context context = RsSystemContext.geti().getContext();
    private final BroadcastReceiver batterySaverReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered only while started, so restarts happen only then.
            onRestart();
        }
    };
    private boolean created;
    private boolean started;

    public void start() {
        if (started) return;
        // onCreate runs once, on the first start only.
        if (!created) {
            created = true;
            onCreate();
        }
        started = true;
        // Registered on each start and unregistered on each stop; the started flag keeps the pair
        // balanced, since unregistering twice throws.
        context.registerReceiver(batterySaverReceiver, new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        onStart();
    }

    public void stop() {
        if (!started) return;
        started = false;
        context.unregisterReceiver(batterySaverReceiver);
        onStop();
    }

    public boolean isBatterySaving() {
        // Asked fresh on each call.
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isPowerSaveMode();
    }

    /** Asks once for the last known location; a location found goes to onLocation like a fix. */
    public void requestLastLocation() {
        // Works whether or not the monitor is started.
        LocationTask task = createTask();
        // An error wins over a location; when both are null, nothing is dispatched.
        task.onFinishSignal.add(e -> {
            if (task.getError() != null) handleError(task.getError());
            else if (task.getLocation() != null) handleLocation(task.getLocation());
        });
        task.start();
    }

    protected void handleLocation(Location location) {
        onLocation.dispatch(location);
    }

    protected void handleError(RsError error) {
        onError.dispatch(error);
    }

    protected abstract LocationTask createTask();

    protected abstract void onCreate();

    protected abstract void onStart();

    protected abstract void onStop();

    protected abstract void onRestart();
}
