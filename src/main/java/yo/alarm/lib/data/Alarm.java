package yo.alarm.lib.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * An alarm of the alarm clock app, read from that app's content provider (another app, which may
 * not be installed).
 */
public final class Alarm {
    public static final String AUTHORITY = "yo.alarm.lib";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/alarm");
    /** The columns read: the hour of day (0..23), the minutes, and 1 when the alarm is on. */
    public static final String HOUR = "hour";
    public static final String MINUTES = "minutes";
    public static final String ENABLED = "enabled";
    private static final String[] COLUMNS = {HOUR, MINUTES, ENABLED};

    private final int hour;
    private final int minutes;

    private Alarm(int hour, int minutes) {
        this.hour = hour;
        this.minutes = minutes;
    }

    /** The alarms that are on; none when the alarm app is not there to give a cursor. */
    public static List<Alarm> getAlarms(ContentResolver resolver, String selection, String[] selectionArgs) {
        List<Alarm> alarms = new ArrayList<>();
        // try-with-resources closes the cursor; a null cursor, as when the alarm app is missing,
        // is not closed and gives an empty list.
        try (Cursor cursor = resolver.query(CONTENT_URI, COLUMNS, selection, selectionArgs, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // Indexes follow COLUMNS (0 hour, 1 minutes, 2 enabled); alarms with enabled 0 are
                // left out.
                if (cursor.getInt(2) != 0) alarms.add(new Alarm(cursor.getInt(0), cursor.getInt(1)));
            }
        }
        return alarms;
    }

    /** The next time the alarm rings, in the device's time zone: today, or tomorrow once today's time has passed. */
    public Calendar getAlarmTime() {
        Calendar now = Calendar.getInstance();
        // The clone keeps now's date and zone; only the time of day is replaced.
        Calendar time = (Calendar) now.clone();
        time.set(Calendar.HOUR_OF_DAY, this.hour);
        time.set(Calendar.MINUTE, this.minutes);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        // An alarm at exactly now moves to tomorrow: at 07:00:00.000 a 07:00 alarm gives the next
        // day; add also rolls over month and year ends.
        if (!time.after(now)) time.add(Calendar.DAY_OF_YEAR, 1);
        return time;
    }
}
