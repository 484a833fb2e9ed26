package yo.stubs.alarm;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the alarm clock app's content provider (another app), which yo.alarm.lib.data.Alarm
 * reads: the alarms are kept in memory, one row of column values each. The start and the tests
 * register it under Alarm.AUTHORITY and insert alarms through the ContentResolver.
 */
public class AlarmProviderStub extends ContentProvider {
    private final List<ContentValues> alarms = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues alarm : alarms) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) row[i] = alarm.get(projection[i]);
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        alarms.add(new ContentValues(values));
        return Uri.withAppendedPath(uri, String.valueOf(alarms.size()));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
