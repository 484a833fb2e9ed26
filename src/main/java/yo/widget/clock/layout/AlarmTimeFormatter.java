/*
 * Finds the alarm with the earliest time among those returned by Alarm.getAlarms and formats it as
 * a short weekday with hours and minutes. It uses the 24-hour or 12-hour form to match the device
 * setting. It returns null when the query gives no alarms.
 */
package yo.widget.clock.layout;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import yo.alarm.lib.data.Alarm;

public class AlarmTimeFormatter {
	/**
	 * On API 18 and above the pattern is localized; below it, a fixed pattern of the same form.
	 */
	private static String formatTime(Context context, long time) {
		String pattern;
		if (Build.VERSION.SDK_INT < 18) {
			if (DateFormat.is24HourFormat(context)) {
				pattern = "EE H:mm";
			} else {
				pattern = "EE h:mm a";
			}
		} else if (DateFormat.is24HourFormat(context)) {
			pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE H:mm");
		} else {
			pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE h:mm a");
		}
		return DateFormat.format(pattern, new Date(time)).toString();
	}

	public static String getNextAlarmText(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		String[] selectionArgs = new String[1];
		selectionArgs[0] = null;
		List<Alarm> alarms = Alarm.getAlarms(contentResolver, null, selectionArgs);
		if (alarms == null || alarms.isEmpty()) {
			return null;
		}
		Alarm found = null;
		for (Alarm alarm : alarms) {
			// The strict before check keeps the first of several alarms with equal times.
			if (found == null || alarm.getAlarmTime().before(found.getAlarmTime())) {
				found = alarm;
			}
		}
		return found != null ? formatTime(context, found.getAlarmTime().getTimeInMillis()) : null;
	}
}
