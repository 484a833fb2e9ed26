/*
 * Turns the system screen-on broadcast into a dispatch on a static dispatcher whose listeners
 * receive null each time.
 */
package rs.lib.mp.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import rs.lib.mp.event.EventDispatcher;

/**
 * Tells when the screen is switched on.
 */
public final class ScreenMonitor {
    private static final EventDispatcher<Object> onScreenOn = new EventDispatcher<>();

    private ScreenMonitor() {
    }

    public static EventDispatcher<Object> getOnScreenOn() {
        return onScreenOn;
    }

    /**
     * Each call registers another receiver and keeps no reference to it, so two calls make every
     * screen-on reach the listeners twice.
     */
    public static void start(Context context) {
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                onScreenOn.dispatch(null);
            }
        }, new IntentFilter(Intent.ACTION_SCREEN_ON));
    }
}
