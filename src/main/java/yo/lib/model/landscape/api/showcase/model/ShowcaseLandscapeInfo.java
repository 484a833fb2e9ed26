package yo.lib.model.landscape.api.showcase.model;

/**
 * A landscape of the showcase (Gson model); its landscape id is
 * LandscapeServer.resolvePhotoLandscapeUrl(id).
 */
public class ShowcaseLandscapeInfo {
    /**
     * Stored as JSON in the landscape record's serverInfo column.
     */
    public long id;
    public String title;
}
