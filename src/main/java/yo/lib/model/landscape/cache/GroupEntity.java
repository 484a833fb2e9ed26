package yo.lib.model.landscape.cache;

import androidx.annotation.NonNull;
import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import yo.lib.model.landscape.LocalGroupInfo;
import yo.lib.model.landscape.api.showcase.model.ShowcaseGroupInfo;

/**
 * A stored showcase group with the user's state of it; serverInfo is restored from the showcase's
 * JSON when it is read.
 */
@Entity(tableName = "showcase_group")
public class GroupEntity {
    @PrimaryKey
    public long groupId;
    public long showcaseId;
    /**
     * Embedded with a prefix, so its columns are local_timestamp, local_isNew and
     * local_isNotified. Never null, since reads and binds use it directly.
     */
    @NonNull
    @Embedded(prefix = "local_")
    public LocalGroupInfo localInfo = new LocalGroupInfo();
    public String serverJson;
    /**
     * Not stored; null after a read until restored from serverJson.
     */
    @Ignore
    public ShowcaseGroupInfo serverInfo;
}
