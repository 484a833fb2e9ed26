package yo.lib.gl.stage.landscape.photo;

/**
 * A landscape made of a photo.
 */
public final class PhotoLandscape {
    private PhotoLandscape() {
    }

    /** The short id of a photo landscape: the last part of its id ("102" of ".../l/102"). */
    public static String parseShortId(String landscapeId) {
        // An id without '/' comes back whole, since lastIndexOf gives -1.
        return landscapeId.substring(landscapeId.lastIndexOf('/') + 1);
    }
}
