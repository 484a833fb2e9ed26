package yo.lib.model.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import yo.lib.model.landscape.cache.GroupEntity;
import yo.lib.model.landscape.cache.LandscapeDao;
import yo.lib.model.landscape.cache.LandscapeInfoEntity;
import yo.lib.model.landscape.cache.LandscapeTypeConverter;
import yo.lib.model.landscape.cache.ShowcaseDao;
import yo.lib.model.landscape.cache.ShowcaseEntity;

/**
 * The database of the landscape records and the stored showcase (OptionsDatabase_Impl is written
 * by hand). The host opens it at start; geti() is the instance opened last.
 */
@Database(entities = {ShowcaseEntity.class, GroupEntity.class, LandscapeInfoEntity.class}, version = 1, exportSchema = false)
@TypeConverters(LandscapeTypeConverter.class)
public abstract class OptionsDatabase extends RoomDatabase {
    // Replaced by each open(); null until the first.
    private static OptionsDatabase instance;

    // Null until open() has run.
    public static OptionsDatabase geti() {
        return instance;
    }

    public static OptionsDatabase open(Context context) {
        // allowMainThreadQueries lets DAO calls run on the UI thread, where Room would otherwise
        // refuse them.
        instance = Room.databaseBuilder(context, OptionsDatabase.class, "options.db").allowMainThreadQueries().build();
        return instance;
    }

    public abstract ShowcaseDao showcaseDao();

    public abstract LandscapeDao landscapeDao();
}
