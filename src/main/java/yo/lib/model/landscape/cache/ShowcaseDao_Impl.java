/*
 * Each DAO method is one transaction on the shared RoomDatabase. Inserts and updates go through
 * adapters built once in the constructor. These share bindShowcase and bindGroup, so the column
 * order in SHOWCASE_COLUMNS and GROUP_COLUMNS fixes bind indices 1 to 6; updates add the key at
 * index 7 for their WHERE. The two deletes reuse compiled statements. getShowcaseWithGroups reads
 * the single showcase row and then its groups inside one transaction.
 */
package yo.lib.model.landscape.cache;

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

@SuppressWarnings("unchecked")
public final class ShowcaseDao_Impl implements ShowcaseDao {
    /**
     * Column lists used by the insert SQL; their order must match bindShowcase and bindGroup,
     * which bind by position.
     */
    private static final String SHOWCASE_COLUMNS = "`id`,`versionCheckTimestamp`,`groupCount`,`versionTimestamp`,`isFirstLoad`,`serverJson`";
    private static final String GROUP_COLUMNS = "`groupId`,`showcaseId`,`serverJson`,`local_timestamp`,`local_isNew`,`local_isNotified`";

    private final RoomDatabase __db;

    private final EntityInsertionAdapter<ShowcaseEntity> __insertionAdapterOfShowcaseEntity;

    private final EntityInsertionAdapter<GroupEntity> __insertionAdapterOfGroupEntity;

    /**
     * Update adapters, kept apart from the insert ones because they bind a seventh parameter, the
     * key.
     */
    private final EntityDeletionOrUpdateAdapter<ShowcaseEntity> __updateAdapterOfShowcaseEntity;

    private final EntityDeletionOrUpdateAdapter<GroupEntity> __updateAdapterOfGroupEntity;

    /**
     * Compiled once and reused; acquire and release hand the statement out and take it back.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteShowcase;

    private final SharedSQLiteStatement __preparedStmtOfDeleteGroups;

    public ShowcaseDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        // Each adapter is built once per DAO and reused for every call.
        this.__insertionAdapterOfShowcaseEntity = new EntityInsertionAdapter<ShowcaseEntity>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `showcase` (" + SHOWCASE_COLUMNS + ") VALUES (?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ShowcaseEntity value) {
                bindShowcase(stmt, value);
            }
        };
        this.__insertionAdapterOfGroupEntity = new EntityInsertionAdapter<GroupEntity>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `showcase_group` (" + GROUP_COLUMNS + ") VALUES (?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, GroupEntity value) {
                bindGroup(stmt, value);
            }
        };
        this.__updateAdapterOfShowcaseEntity = new EntityDeletionOrUpdateAdapter<ShowcaseEntity>(__db) {
            @Override
            public String createQuery() {
                // Sets every column, the key included, to the entity's values. The WHERE uses the
                // key bound at index 7, so a record whose id has no row updates nothing.
                return "UPDATE OR ABORT `showcase` SET `id` = ?,`versionCheckTimestamp` = ?,`groupCount` = ?,"
                        + "`versionTimestamp` = ?,`isFirstLoad` = ?,`serverJson` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ShowcaseEntity value) {
                bindShowcase(stmt, value);
                // Index 7 is the WHERE key; bindShowcase has already filled 1 to 6.
                stmt.bindLong(7, value.id);
            }
        };
        this.__updateAdapterOfGroupEntity = new EntityDeletionOrUpdateAdapter<GroupEntity>(__db) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `showcase_group` SET `groupId` = ?,`showcaseId` = ?,`serverJson` = ?,"
                        + "`local_timestamp` = ?,`local_isNew` = ?,`local_isNotified` = ? WHERE `groupId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, GroupEntity value) {
                bindGroup(stmt, value);
                stmt.bindLong(7, value.groupId);
            }
        };
        this.__preparedStmtOfDeleteShowcase = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM showcase";
            }
        };
        this.__preparedStmtOfDeleteGroups = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM showcase_group";
            }
        };
    }

    private static void bindShowcase(SupportSQLiteStatement stmt, ShowcaseEntity value) {
        // Positions follow SHOWCASE_COLUMNS: id, versionCheckTimestamp, groupCount,
        // versionTimestamp, isFirstLoad, serverJson; the two text fields may be NULL.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.versionCheckTimestamp);
        stmt.bindLong(3, value.groupCount);
        LandscapeDao_Impl.bindText(stmt, 4, value.versionTimestamp);
        stmt.bindLong(5, value.isFirstLoad ? 1 : 0);
        LandscapeDao_Impl.bindText(stmt, 6, value.serverJson);
    }

    private static void bindGroup(SupportSQLiteStatement stmt, GroupEntity value) {
        // Positions follow GROUP_COLUMNS, and the embedded localInfo supplies the local_ columns;
        // serverInfo is not stored, only serverJson.
        stmt.bindLong(1, value.groupId);
        stmt.bindLong(2, value.showcaseId);
        LandscapeDao_Impl.bindText(stmt, 3, value.serverJson);
        stmt.bindLong(4, value.localInfo.timestamp);
        stmt.bindLong(5, value.localInfo.isNew ? 1 : 0);
        stmt.bindLong(6, value.localInfo.isNotified ? 1 : 0);
    }

    /**
     * Runs a shared DELETE in its own transaction. The statement is acquired before the
     * transaction and released after it ends, even if the delete throws.
     */
    private void execute(SharedSQLiteStatement statement) {
        // Checked before acquiring, so a refused call holds no statement.
        this.__db.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = statement.acquire();
        this.__db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            statement.release(_stmt);
        }
    }

    @Override
    public void deleteShowcase() {
        execute(__preparedStmtOfDeleteShowcase);
    }

    @Override
    public void deleteGroups() {
        execute(__preparedStmtOfDeleteGroups);
    }

    @Override
    public void insertAll(ShowcaseEntity showcase) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfShowcaseEntity.insert(showcase);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void insertAll(GroupEntity... groups) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // All groups go in one transaction: a failing row rolls back the whole batch.
            this.__insertionAdapterOfGroupEntity.insert(groups);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void update(ShowcaseEntity showcase) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            this.__updateAdapterOfShowcaseEntity.handle(showcase);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void update(GroupEntity group) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            this.__updateAdapterOfGroupEntity.handle(group);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public Showcase getShowcaseWithGroups() {
        this.__db.assertNotSuspendingTransaction();
        // Both queries run in one transaction, so the groups are read from the same database state
        // as the showcase row.
        this.__db.beginTransaction();
        try {
            Showcase _result = null;
            // LIMIT 1: only one showcase row is read; with none stored the method returns null.
            RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM showcase LIMIT 1", 0);
            Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
            try {
                // Columns are found by name, as in LandscapeDao_Impl.getAll; NULL text columns
                // read as null.
                if (_cursor.moveToFirst()) {
                    ShowcaseEntity _entity = new ShowcaseEntity();
                    _entity.id = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "id"));
                    _entity.versionCheckTimestamp = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "versionCheckTimestamp"));
                    _entity.groupCount = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "groupCount"));
                    _entity.versionTimestamp = _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "versionTimestamp"));
                    _entity.isFirstLoad = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "isFirstLoad")) != 0;
                    _entity.serverJson = _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "serverJson"));
                    _result = new Showcase();
                    _result.entity = _entity;
                }
            } finally {
                // The showcase cursor is closed before the group query runs.
                _cursor.close();
                _statement.release();
            }
            if (_result != null) {
                // Groups are read only when a showcase exists; a showcase with no groups gets an
                // empty list, not null.
                _result.groups = getGroups(_result.entity.id);
            }
            this.__db.setTransactionSuccessful();
            return _result;
        } finally {
            this.__db.endTransaction();
        }
    }

    /**
     * Rows of showcase_group with this showcaseId, in whatever order the query returns them since
     * there is no ORDER BY; the id is bound as a parameter.
     */
    private ArrayList<GroupEntity> getGroups(long showcaseId) {
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM showcase_group WHERE showcaseId = ?", 1);
        _statement.bindLong(1, showcaseId);
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            ArrayList<GroupEntity> _result = new ArrayList<GroupEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                // A new GroupEntity already holds a LocalGroupInfo, so its fields are set in
                // place; serverInfo stays null because only stored columns are read.
                GroupEntity _item = new GroupEntity();
                _item.groupId = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "groupId"));
                _item.showcaseId = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "showcaseId"));
                _item.serverJson = _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "serverJson"));
                _item.localInfo.timestamp = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "local_timestamp"));
                _item.localInfo.isNew = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "local_isNew")) != 0;
                _item.localInfo.isNotified = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "local_isNotified")) != 0;
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closing the cursor and releasing the statement here keeps both from leaking when a
            // row fails to map.
            _cursor.close();
            _statement.release();
        }
    }
}
