/*
 * One row per landscape, keyed by its id. The schema check in OptionsDatabase_Impl compares the
 * landscape table with its COLUMNS entry, so those entries must list these fields with matching
 * types.
 */
package yo.lib.model.landscape.cache;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.model.landscape.api.showcase.model.ShowcaseLandscapeInfo;

/**
 * The stored record of a landscape: the user's state of it (see LandscapeInfo).
 */
@Entity(tableName = "landscape")
public class LandscapeInfoEntity {
    /**
     * Row key; inserting an entity with an existing id replaces that row.
     */
    @PrimaryKey
    @NonNull
    public String landscapeId;
    public boolean isNew;
    public boolean isNotified;
    public int likeStatus;
    public boolean isReloadPending;
    public long timestamp;
    public long trialTimestamp;
    /**
     * Stored as JSON text by LandscapeTypeConverter; null becomes NULL.
     */
    public LandscapeInfo.OrientationInfo landscapeOrientationInfo;
    public LandscapeInfo.OrientationInfo portraitOrientationInfo;
    public long filesExpirationGmt;
    public int trialDaysCounter;
    public ShowcaseLandscapeInfo serverInfo;
}
