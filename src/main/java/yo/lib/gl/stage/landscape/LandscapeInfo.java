package yo.lib.gl.stage.landscape;

/**
 * What is known about a landscape: its id and, once loaded, its manifest.
 */
public class LandscapeInfo {
    private final String id;
    private LandscapeManifest manifest;

    public LandscapeInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public LandscapeManifest getManifest() {
        return manifest;
    }

    public void setManifest(LandscapeManifest manifest) {
        this.manifest = manifest;
    }
}
