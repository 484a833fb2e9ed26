package yo.lib.gl.stage.landscape;

/**
 * One view of a landscape; a photo landscape's default view names the photo's author.
 */
public class LandscapeViewInfo {
    public static final String ID_NIGHT = "night";

    public String id;
    /** The y in landscape units below which the HUD is hard to read over it; -1 for none. */
    public int hudConflictLevel = -1;
    /**
     * Empty rather than null when the manifest names no author.
     */
    public String photoAuthor = "";
    public String photoUrl;
}
