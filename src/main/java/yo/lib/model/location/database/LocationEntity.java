package yo.lib.model.location.database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import yo.lib.model.location.LocationInfo;

/**
 * A row of the location table: a place's id and its LocationInfo as JSON text.
 */
@Entity(tableName = "location")
public class LocationEntity {
    @PrimaryKey
    @NonNull
    public String locationId;

    /**
     * The column is converted by EntityTypeConverter, declared on LocationDatabase, and may be
     * null.
     */
    @ColumnInfo(name = "json")
    public LocationInfo locationInfo;
}
