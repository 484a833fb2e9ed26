package yo.lib.gl.stage.landscape;

/**
 * One view of a landscape.
 */
public class LandscapeViewInfo {
    /** The y in landscape units below which the HUD is hard to read over it; -1 for none. */
    public int hudConflictLevel = -1;
}
