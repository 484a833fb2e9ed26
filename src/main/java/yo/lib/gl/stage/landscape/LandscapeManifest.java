package yo.lib.gl.stage.landscape;

import java.util.ArrayList;
import java.util.List;

/**
 * A landscape's description (its manifest.json): its name, its default view and its other views.
 */
public class LandscapeManifest {
    public String name;
    /**
     * Gson keeps this default when manifest.json has no defaultView.
     */
    public LandscapeViewInfo defaultView = new LandscapeViewInfo();
    public List<LandscapeViewInfo> views = new ArrayList<>();
}
