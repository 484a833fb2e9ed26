package yo.lib.model.landscape.cache;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The stored showcase (one row): its version, when it was last checked against the server, and
 * the server's JSON of all its groups.
 */
@Entity(tableName = "showcase")
public class ShowcaseEntity {
    /**
     * Every row gets id 1, so the showcase is always stored under one fixed key.
     */
    @PrimaryKey
    public long id = 1;
    public long versionCheckTimestamp;
    public int groupCount;
    public String versionTimestamp;
    public boolean isFirstLoad;
    public String serverJson;
}
