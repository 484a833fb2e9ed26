package app.log;

import kotlin.x.d.o_2;

public final class Logger {
	/**
	 * Nothing in this class changes the flag, so every call is forwarded.
	 */
	private static boolean enabled = true;
	public static final Logger INSTANCE = new Logger();

	private Logger() {
	}

	public final void log(String tag, String message) {
		o_2.d(tag, "tag");
		o_2.d(message, "message");
		if (!enabled) {
			return;
		}
		n.a.d_2.o(tag, message);
	}
}
