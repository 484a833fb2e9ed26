/*
 * Room access to the location table: insertAll overwrites any row whose locationId is already
 * stored, deleteAll and getCount return row counts, and getEntity returns the first match or null
 * when none exists.
 */
package yo.lib.model.location.database;

import java.util.List;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface LocationDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(LocationEntity... locations);

    @Delete
    void delete(LocationEntity... locations);

    @Query("DELETE FROM location")
    int deleteAll();

    @Query("SELECT * FROM location WHERE locationId LIKE :id LIMIT 1")
    LocationEntity getEntity(String id);

    @Query("SELECT * FROM location")
    List<LocationEntity> getAll();

    @Query("SELECT COUNT(locationId) FROM location")
    int getCount();
}
