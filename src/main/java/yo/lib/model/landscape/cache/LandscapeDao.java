/*
 * Blocking access to the landscape table, implemented by LandscapeDao_Impl: read all records,
 * upsert by landscapeId, or delete by it.
 */
package yo.lib.model.landscape.cache;

import java.util.List;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface LandscapeDao {
    @Query("SELECT * FROM landscape")
    List<LandscapeInfoEntity> getAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(LandscapeInfoEntity... entities);

    @Delete
    void delete(LandscapeInfoEntity entity);
}
