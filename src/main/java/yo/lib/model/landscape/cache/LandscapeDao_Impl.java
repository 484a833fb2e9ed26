/*
 * Each call opens its own transaction on the shared RoomDatabase, and an exception before
 * setTransactionSuccessful rolls the whole call back. Writes go through adapters built once in the
 * constructor: the insert adapter binds all twelve LandscapeInfoEntity fields in column order, and
 * the delete adapter binds only the key. Reads map each row back by column name. They turn 0 and 1
 * into booleans and turn JSON text into objects through LandscapeTypeConverter.
 */
package yo.lib.model.landscape.cache;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class LandscapeDao_Impl implements LandscapeDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<LandscapeInfoEntity> __insertionAdapterOfLandscapeInfoEntity;

    private final EntityDeletionOrUpdateAdapter<LandscapeInfoEntity> __deletionAdapterOfLandscapeInfoEntity;

    public LandscapeDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfLandscapeInfoEntity = new EntityInsertionAdapter<LandscapeInfoEntity>(__db) {
            @Override
            public String createQuery() {
                // Twelve placeholders, in the same order as the bind indices below; REPLACE makes
                // a second insert of a landscapeId overwrite the stored row.
                return "INSERT OR REPLACE INTO `landscape` (`landscapeId`,`isNew`,`isNotified`,`likeStatus`,`isReloadPending`,"
                        + "`timestamp`,`trialTimestamp`,`landscapeOrientationInfo`,`portraitOrientationInfo`,"
                        + "`filesExpirationGmt`,`trialDaysCounter`,`serverInfo`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, LandscapeInfoEntity value) {
                // landscapeId is the non-null key; booleans are stored as 1 and 0.
                stmt.bindString(1, value.landscapeId);
                stmt.bindLong(2, value.isNew ? 1 : 0);
                stmt.bindLong(3, value.isNotified ? 1 : 0);
                stmt.bindLong(4, value.likeStatus);
                stmt.bindLong(5, value.isReloadPending ? 1 : 0);
                stmt.bindLong(6, value.timestamp);
                stmt.bindLong(7, value.trialTimestamp);
                // The orientation infos and serverInfo are stored as Gson JSON text, or as NULL
                // when the field is null.
                bindText(stmt, 8, LandscapeTypeConverter.fromOrientationInfo(value.landscapeOrientationInfo));
                bindText(stmt, 9, LandscapeTypeConverter.fromOrientationInfo(value.portraitOrientationInfo));
                stmt.bindLong(10, value.filesExpirationGmt);
                stmt.bindLong(11, value.trialDaysCounter);
                bindText(stmt, 12, LandscapeTypeConverter.fromServerInfo(value.serverInfo));
            }
        };
        this.__deletionAdapterOfLandscapeInfoEntity = new EntityDeletionOrUpdateAdapter<LandscapeInfoEntity>(__db) {
            @Override
            public String createQuery() {
                // Deletion matches the key only: every other field of the passed entity is
                // ignored, and a missing row deletes nothing.
                return "DELETE FROM `landscape` WHERE `landscapeId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, LandscapeInfoEntity value) {
                stmt.bindString(1, value.landscapeId);
            }
        };
    }

    /**
     * Used by both DAOs for nullable text: the statement's bindString rejects null, so null
     * becomes an SQL NULL.
     */
    static void bindText(SupportSQLiteStatement stmt, int index, String value) {
        if (value == null) {
            stmt.bindNull(index);
        } else {
            stmt.bindString(index, value);
        }
    }

    @Override
    public void insertAll(LandscapeInfoEntity... entities) {
        // Room's guard against this blocking call being made from inside a suspending transaction.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // All entities go in one transaction, so if any row fails none is kept; an empty array
            // commits nothing.
            this.__insertionAdapterOfLandscapeInfoEntity.insert(entities);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void delete(LandscapeInfoEntity entity) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            this.__deletionAdapterOfLandscapeInfoEntity.handle(entity);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public List<LandscapeInfoEntity> getAll() {
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM landscape", 0);
        this.__db.assertNotSuspendingTransaction();
        // The query runs without a cancellation signal. The cursor is closed, and the statement
        // released, in the finally block even when mapping throws.
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            // An empty table gives an empty list, never null.
            List<LandscapeInfoEntity> _result = new ArrayList<LandscapeInfoEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                LandscapeInfoEntity _item = new LandscapeInfoEntity();
                // Columns are found by name, so their order in the table does not matter; a
                // missing column throws.
                _item.landscapeId = _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "landscapeId"));
                _item.isNew = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "isNew")) != 0;
                _item.isNotified = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "isNotified")) != 0;
                _item.likeStatus = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "likeStatus"));
                _item.isReloadPending = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "isReloadPending")) != 0;
                _item.timestamp = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp"));
                _item.trialTimestamp = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "trialTimestamp"));
                // A NULL column reads as null and the converter passes it through, so these fields
                // may be null.
                _item.landscapeOrientationInfo = LandscapeTypeConverter.toOrientationInfo(
                        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "landscapeOrientationInfo")));
                _item.portraitOrientationInfo = LandscapeTypeConverter.toOrientationInfo(
                        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "portraitOrientationInfo")));
                _item.filesExpirationGmt = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "filesExpirationGmt"));
                _item.trialDaysCounter = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "trialDaysCounter"));
                _item.serverInfo = LandscapeTypeConverter.toServerInfo(
                        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "serverInfo")));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
