/*
 * Result type of ShowcaseDao.getShowcaseWithGroups: the showcase row plus the groups whose
 * showcaseId equals its id.
 */
package yo.lib.model.landscape.cache;

import androidx.room.Embedded;
import androidx.room.Relation;

import java.util.List;

import rs.lib.mp.time.TimeUtil;
import yo.lib.model.landscape.api.showcase.model.ShowcaseGroupInfo;

/**
 * The stored showcase with its groups.
 */
public class Showcase {
    @Embedded
    public ShowcaseEntity entity;

    @Relation(parentColumn = "id", entityColumn = "showcaseId")
    public List<GroupEntity> groups;

    /** A version time ("2026-12-01T10:00:00Z") in ms; 0 for none. */
    public static long getTimeFromString(String text) {
        return TimeUtil.parseJsonDate(text);
    }

    public long getVersionUpdateTime() {
        // Version time of the stored showcase, taken from its versionTimestamp text.
        return getTimeFromString(entity.versionTimestamp);
    }

    /**
     * Makes a group row for a server group under the given showcase; localInfo starts at its
     * defaults: not new, not notified, timestamp 0.
     */
    public static GroupEntity convertToGroupEntity(ShowcaseGroupInfo info, long showcaseId) {
        GroupEntity group = new GroupEntity();
        group.groupId = info.id;
        group.showcaseId = showcaseId;
        group.serverInfo = info;
        group.serverJson = "";
        return group;
    }
}
