/*
 * Blocking access to the showcase table and its groups, implemented by ShowcaseDao_Impl.
 */
package yo.lib.model.landscape.cache;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

@Dao
public interface ShowcaseDao {
    @Query("DELETE FROM showcase")
    void deleteShowcase();

    @Query("DELETE FROM showcase_group")
    void deleteGroups();

    /** The showcase and its groups. */
    @Transaction
    default void deleteAll() {
        // Empties both tables, the showcase row before the group rows.
        deleteShowcase();
        deleteGroups();
    }

    /**
     * REPLACE: a row with the same key is overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(ShowcaseEntity showcase);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(GroupEntity... groups);

    /** Null when no showcase is stored. */
    @Transaction
    @Query("SELECT * FROM showcase LIMIT 1")
    Showcase getShowcaseWithGroups();

    /**
     * Updates match by primary key; a record with no stored row changes nothing.
     */
    @Update
    void update(ShowcaseEntity showcase);

    @Update
    void update(GroupEntity group);
}
