package yo.lib.model.location.database;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

/**
 * The database of the places the app knows (LocationDatabase_Impl is written by hand).
 */
@Database(entities = {LocationEntity.class}, version = 1, exportSchema = false)
@TypeConverters(EntityTypeConverter.class)
public abstract class LocationDatabase extends RoomDatabase {
    public abstract LocationDao locationDao();
}
