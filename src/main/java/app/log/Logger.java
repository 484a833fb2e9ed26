/*
 * Static front over android.util.Log. Every path checks the enabled switch before writing. The
 * overloads fall into debug (through log), info, warn, error and verbose trace, and calls without
 * a tag use "app". Most format overloads run String.format before that check, so formatting
 * happens even when logging is off, while d skips formatting when no arguments are given.
 */
package app.log;

import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

public final class Logger {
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

	/**
	 * A call with exactly two strings binds to the non-varargs overload, so its message is never
	 * treated as a format.
	 */
	public static void log(String tag, String format, Object... args) {
		log(tag, String.format(format, args));
	}

	public static void log(String message) {
		log(TAG, message);
	}

	public static void warn(String message) {
		if (enabled) Log.w(TAG, message);
	}

	public static void info(String message) {
		if (enabled) Log.i(TAG, message);
	}

	public static void info(String tag, String message) {
		if (enabled) Log.i(tag, message);
	}

	public static void debug(String tag, String message) {
		log(tag, message);
	}

	public static void debug(String message) {
		log(message);
	}

	public static void error(String tag, String message) {
		if (enabled) Log.e(tag, message);
	}

	public static void print(String message) {
		log(message);
	}

	public static void trace(String message) {
		if (enabled) Log.v(TAG, message);
	}

	/**
	 * With no arguments the text passes through untouched, so d(tag, "100%") logs "100%" instead
	 * of String.format rejecting the lone %.
	 */
	public static void d(String tag, String format, Object... args) {
		log(tag, args.length == 0 ? format : String.format(format, args));
	}

	public static void i(String tag, String message) {
		info(tag, message);
	}

	public static void w(String message) {
		warn(message);
	}

	public static void e(String message) {
		if (enabled) Log.e(TAG, message);
	}

	/**
	 * e("Load failed", "timeout") writes a single entry with the two parts on separate lines.
	 */
	public static void e(String message, String details) {
		e(message + "\n" + details);
	}

	/**
	 * Passing the throwable as the third argument makes Log append its stack trace after the
	 * toString() text.
	 */
	public static void error(Throwable error) {
		if (enabled) Log.e(TAG, error.toString(), error);
	}

	public static void severe(String message) {
		e(message);
	}

	public static void logException(Throwable error) {
		error(error);
	}

	public static void info(String tag, String format, Object... args) {
		info(tag, String.format(format, args));
	}

	public static void debug(String tag, String format, Object... args) {
		log(tag, String.format(format, args));
	}

	public static void warn(String tag, String message) {
		if (enabled) Log.w(tag, message);
	}

	public static void trace(String tag, String format, Object... args) {
		if (enabled) Log.v(tag, String.format(format, args));
	}

	public static String stackTraceToString(Throwable error) {
		return rs.lib.util.Assertions.stackTraceToString(error);
	}
}
