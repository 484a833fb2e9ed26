package yo.lib.model.landscape;

/**
 * The user's state of a showcase group: new since the last sync, and whether the user was told.
 */
public class LocalGroupInfo {
    /**
     * Stored as local_timestamp in showcase_group, like the other fields.
     */
    public long timestamp;
    public boolean isNew;
    public boolean isNotified;
}
