/*
 * Implements LocationDao over a location table with locationId and json columns through Room. Each
 * entity maps to two columns: the id as text, and its LocationInfo as JSON converted by
 * EntityTypeConverter on write and on read. Every write runs in its own transaction. Reads acquire
 * a pooled query and a cursor, and both are released in finally blocks.
 */
package yo.lib.model.location.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class LocationDao_Impl implements LocationDao {
    private final RoomDatabase __db;

    /**
     * Prepared once in the constructor and reused by insertAll for each entity.
     */
    private final EntityInsertionAdapter<LocationEntity> __insertionAdapterOfLocationEntity;

    private final EntityDeletionOrUpdateAdapter<LocationEntity> __deletionAdapterOfLocationEntity;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public LocationDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        // INSERT OR REPLACE lets SQLite replace a row that conflicts on a unique constraint, so
        // saving a location whose key already exists overwrites its stored JSON instead of
        // failing.
        this.__insertionAdapterOfLocationEntity = new EntityInsertionAdapter<LocationEntity>(__db){
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `location` (`locationId`,`json`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, LocationEntity value) {
                // Binding index 1 is locationId and index 2 is json, matching the column order in
                // the query.
                if (value.locationId == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.locationId);
                }
                String _tmp = EntityTypeConverter.stringFromLocationInfo(value.locationInfo);
                if (_tmp == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, _tmp);
                }
            }
        };
        this.__deletionAdapterOfLocationEntity = new EntityDeletionOrUpdateAdapter<LocationEntity>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `location` WHERE `locationId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, LocationEntity value) {
                if (value.locationId == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.locationId);
                }
            }
        };
        // A shared statement: acquire hands out one compiled statement, which deleteAll must
        // release after use.
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM location";
            }
        };
    }

    @Override
    public void insertAll(LocationEntity... locations) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // All entities go in one transaction. If any insert throws, setTransactionSuccessful
            // is skipped and endTransaction rolls the whole batch back.
            this.__insertionAdapterOfLocationEntity.insert(locations);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void delete(LocationEntity... locations) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // Each entity is matched by locationId alone; entities with no matching row are passed
            // over without error.
            this.__deletionAdapterOfLocationEntity.handleMultiple(locations);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public int deleteAll() {
        this.__db.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteAll.acquire();
        this.__db.beginTransaction();
        try {
            // Returns the number of rows deleted, 0 for an empty table. release runs after
            // endTransaction, so the statement is returned even on failure.
            int _result = _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
            return _result;
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public LocationEntity getEntity(String id) {
        // Uses LIKE rather than =, so "%" and "_" in id act as wildcards, and SQLite compares
        // ASCII letters without regard to case. LIMIT 1 keeps only the first match.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM location WHERE locationId LIKE ? LIMIT 1", 1);
        if (id == null) {
            // A null id binds NULL, and LIKE NULL matches no row, so the result is null.
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, id);
        }
        this.__db.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "locationId");
            int _cursorIndexOfLocationInfo =CursorUtil.getColumnIndexOrThrow(_cursor, "json");
            // Stays null when no row matches; otherwise the json text is parsed back into a
            // LocationInfo.
            LocationEntity _result = null;
            if (_cursor.moveToFirst()) {
                _result = new LocationEntity();
                _result.locationId = _cursor.getString(_cursorIndexOfLocationId);
                String _tmp = _cursor.getString(_cursorIndexOfLocationInfo);
                _result.locationInfo = EntityTypeConverter.locationInfoFromString(_tmp);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<LocationEntity> getAll() {
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM location", 0);
        this.__db.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "locationId");
            int _cursorIndexOfLocationInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "json");
            // The list is presized to the cursor's row count; an empty table yields an empty list,
            // never null.
            List<LocationEntity> _result = new ArrayList<LocationEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                LocationEntity _item = new LocationEntity();
                _item.locationId = _cursor.getString(_cursorIndexOfLocationId);
                String _tmp = _cursor.getString(_cursorIndexOfLocationInfo);
                _item.locationInfo = EntityTypeConverter.locationInfoFromString(_tmp);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int getCount() {
        // COUNT(locationId) counts only rows whose locationId is not NULL.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(locationId) FROM location", 0);
        this.__db.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            int _result = 0;
            // An aggregate query returns one row, so the fallback of 0 applies only if the cursor
            // has none.
            if (_cursor.moveToFirst())
                _result = _cursor.getInt(0);
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
