/*
 * Builds the SQLite schema for the three Room entities from two parallel arrays: TABLES gives each
 * table's name, and COLUMNS, at the same index, gives its columns. createOpenHelper gives Room a
 * delegate that creates, drops and validates those tables from the same data, so the CREATE
 * statements and the schema check read one source. The invalidation tracker watches the same three
 * names. The two DAOs are created lazily, one per database instance, and this database is passed
 * in to run their transactions.
 */
package yo.lib.model.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import yo.lib.model.landscape.cache.LandscapeDao;
import yo.lib.model.landscape.cache.LandscapeDao_Impl;
import yo.lib.model.landscape.cache.ShowcaseDao;
import yo.lib.model.landscape.cache.ShowcaseDao_Impl;

@SuppressWarnings("unchecked")
public final class OptionsDatabase_Impl extends OptionsDatabase {
    /**
     * Order matters: index t here pairs with COLUMNS[t] in every loop below.
     */
    private static final String[] TABLES = {"showcase", "showcase_group", "landscape"};

    /** Per table: column name, type, not null ("1"/"0"); the first column is the primary key. */
    private static final String[][] COLUMNS = {
            {"id", "INTEGER", "1", "versionCheckTimestamp", "INTEGER", "1", "groupCount", "INTEGER", "1",
                    "versionTimestamp", "TEXT", "0", "isFirstLoad", "INTEGER", "1", "serverJson", "TEXT", "0"},
            {"groupId", "INTEGER", "1", "showcaseId", "INTEGER", "1", "serverJson", "TEXT", "0",
                    "local_timestamp", "INTEGER", "1", "local_isNew", "INTEGER", "1", "local_isNotified", "INTEGER", "1"},
            {"landscapeId", "TEXT", "1", "isNew", "INTEGER", "1", "isNotified", "INTEGER", "1", "likeStatus", "INTEGER", "1",
                    "isReloadPending", "INTEGER", "1", "timestamp", "INTEGER", "1", "trialTimestamp", "INTEGER", "1",
                    "landscapeOrientationInfo", "TEXT", "0", "portraitOrientationInfo", "TEXT", "0",
                    "filesExpirationGmt", "INTEGER", "1", "trialDaysCounter", "INTEGER", "1", "serverInfo", "TEXT", "0"}};

    /**
     * Written into room_master_table at creation and passed to RoomOpenHelper as both the current
     * and the legacy hash; Room checks the stored value against it on open and refuses a file
     * whose hash differs.
     */
    private static final String IDENTITY_HASH = "3b8e0f6c2d9a4e51b7c4f0a1d2e3c4b5";

    /**
     * Volatile so the lazy getters below can return an existing DAO without locking.
     */
    private volatile ShowcaseDao _showcaseDao;
    private volatile LandscapeDao _landscapeDao;

    /**
     * Builds one CREATE TABLE from COLUMNS[t], three entries per column. For t = 1 it gives CREATE
     * TABLE IF NOT EXISTS `showcase_group` (`groupId` INTEGER NOT NULL, `showcaseId` INTEGER NOT
     * NULL, `serverJson` TEXT, ... PRIMARY KEY(`groupId`)); every column ends with a comma, which
     * the PRIMARY KEY clause then follows.
     */
    private static String createSql(int t) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS `" + TABLES[t] + "` (");
        String[] c = COLUMNS[t];
        for (int i = 0; i < c.length; i += 3) {
            sql.append('`').append(c[i]).append("` ").append(c[i + 1]).append(c[i + 2].equals("1") ? " NOT NULL, " : ", ");
        }
        return sql.append("PRIMARY KEY(`").append(c[0]).append("`))").toString();
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // Delegate(1) carries the schema version, matching version = 1 on OptionsDatabase.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                for (int t = 0; t < TABLES.length; t++) db.execSQL(createSql(t));
                // The fixed id in the INSERT OR REPLACE keeps room_master_table to one row holding
                // the hash.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Runs when Room rebuilds the database destructively: the tables are dropped first
                // and the callbacks are told afterwards.
                for (String table : TABLES) db.execSQL("DROP TABLE IF EXISTS `" + table + "`");
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback _callback : mCallbacks) {
                        _callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback _callback : mCallbacks) {
                        _callback.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // mDatabase and the invalidation tracker are set before the callbacks run, so a
                // callback already works with the opened database.
                mDatabase = db;
                internalInitInvalidationTracker(db);
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback _callback : mCallbacks) {
                        _callback.onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Rebuilds the expected TableInfo of each table from COLUMNS and compares it with
                // what TableInfo.read finds in the file. The first table that differs ends the
                // check with a message listing both, and Room then refuses to open. The first
                // column gets primary key position 1 and the others 0, and no foreign keys or
                // indices are expected.
                for (int t = 0; t < TABLES.length; t++) {
                    String[] c = COLUMNS[t];
                    // Three entries per column: the 36 landscape entries give 12 columns.
                    HashMap<String, TableInfo.Column> _columns = new HashMap<String, TableInfo.Column>(c.length / 3);
                    for (int i = 0; i < c.length; i += 3) {
                        _columns.put(c[i], new TableInfo.Column(c[i], c[i + 1], c[i + 2].equals("1"), i == 0 ? 1 : 0, null, TableInfo.CREATED_FROM_ENTITY));
                    }
                    TableInfo _info = new TableInfo(TABLES[t], _columns, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
                    TableInfo _existing = TableInfo.read(db, TABLES[t]);
                    if (!_info.equals(_existing)) {
                        return new RoomOpenHelper.ValidationResult(false, TABLES[t] + ".\n"
                                + " Expected:\n" + _info + "\n" + " Found:\n" + _existing);
                    }
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, IDENTITY_HASH, IDENTITY_HASH);
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name).callback(_openCallback).build();
        // The configured factory opens the file named in the builder, options.db from
        // OptionsDatabase.open.
        return config.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // No shadow tables or views: only writes to the three tables are tracked for observers.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, TABLES);
    }

    @Override
    public void clearAllTables() {
        // Deletes every row of the three tables in one transaction, and must be called off the
        // main thread.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            for (String table : TABLES) _db.execSQL("DELETE FROM `" + table + "`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // After the transaction ends the WAL is checkpointed. When no outer transaction is
            // still open, VACUUM shrinks the file, since SQLite cannot VACUUM inside a
            // transaction.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Empty lists: the DAOs call the static methods of LandscapeTypeConverter directly, so no
        // converter instance has to be supplied.
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(ShowcaseDao.class, Collections.<Class<?>>emptyList());
        _typeConvertersMap.put(LandscapeDao.class, Collections.<Class<?>>emptyList());
        return _typeConvertersMap;
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet<Class<? extends AutoMigrationSpec>>();
    }

    /**
     * No auto-migrations or their specs: the schema has only version 1.
     */
    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        return new ArrayList<Migration>();
    }

    /**
     * Lazy with double-checked locking: the volatile read returns an existing DAO without locking,
     * and the synchronized block makes sure only one ShowcaseDao_Impl is created even when threads
     * race.
     */
    @Override
    public ShowcaseDao showcaseDao() {
        if (_showcaseDao != null) {
            return _showcaseDao;
        }
        synchronized (this) {
            if (_showcaseDao == null) {
                _showcaseDao = new ShowcaseDao_Impl(this);
            }
            return _showcaseDao;
        }
    }

    /**
     * Same lazy pattern as showcaseDao.
     */
    @Override
    public LandscapeDao landscapeDao() {
        if (_landscapeDao != null) {
            return _landscapeDao;
        }
        synchronized (this) {
            if (_landscapeDao == null) {
                _landscapeDao = new LandscapeDao_Impl(this);
            }
            return _landscapeDao;
        }
    }
}
