package yo.lib.gl.stage.landscape;

/**
 * A landscape's description: its name and its default view.
 */
public class LandscapeManifest {
    public String name;
    public LandscapeViewInfo defaultView = new LandscapeViewInfo();
}
