package rs.lib.mp.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.thread.ThreadManager;

/**
 * Whether the device has a network, with a signal on the main thread when that changes. Until
 * start() it counts as connected.
 */
public final class NetworkMonitor {
    private static final EventDispatcher<Object> onChange = new EventDispatcher<>();
    private static boolean connected = true;

    private NetworkMonitor() {
    }

    public static boolean isConnected() {
        return connected;
    }

    public static EventDispatcher<Object> getOnChange() {
        return onChange;
    }

    /** Follows the default network of the device (needs ACCESS_NETWORK_STATE). */
    public static void start(Context context) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        // Set directly without a dispatch, so listeners are not told the starting state.
        connected = manager.getActiveNetwork() != null;
        // The callbacks arrive on a system thread; posting keeps connected and onChange on the
        // main thread.
        manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                ThreadManager.getMainController().post(() -> setConnected(true));
            }

            @Override
            public void onLost(Network network) {
                // Switching to another default network comes as onAvailable.
                ThreadManager.getMainController().post(() -> setConnected(false));
            }
        });
    }

    private static void setConnected(boolean value) {
        // Repeated callbacks with the same state, such as onAvailable on a network switch, do not
        // dispatch.
        if (connected == value) return;
        connected = value;
        onChange.dispatch(null);
    }
}
