package app.log;

import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

public final class Logger {
	/**
	 * Nothing in this class changes the flag, so every call is forwarded.
	 */
	private static boolean enabled = true;
	private static final String TAG = "app";
	public static final Logger INSTANCE = new Logger();
	/**
	 * Debug time scale: clocks divide their frame period by it.
	 */
	public static float timeSpeed = 1f;

	private Logger() {
	}

	public static void log(String tag, String message) {
		Intrinsics.checkNotNullParameter(tag, "tag");
		Intrinsics.checkNotNullParameter(message, "message");
		if (!enabled) {
			return;
		}
		Log.d(tag, message);
	}

	public static void log(String message) {
		log(TAG, message);
	}

	public static void warn(String message) {
		if (enabled) Log.w(TAG, message);
	}
}
