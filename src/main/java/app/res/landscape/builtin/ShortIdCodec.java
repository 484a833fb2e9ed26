package app.res.landscape.builtin;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.model.landscape.NativeLandscapeIds;

/**
 * Short ids of landscapes: a built-in landscape's name ("village" for NativeLandscapeIds.ID_LANDSCAPE_VILLAGE), the
 * name of its files (landscape/cover/&lt;short id&gt;.jpg), and a landscape server landscape's id
 * there ("102"), as their pages and links name them. Other landscape ids are their own short ids.
 */
public final class ShortIdCodec {
    /** A built-in landscape: its kind and short id. */
    public static final class NativeEntry {
        public final String kind;
        public final String shortId;

        public NativeEntry(String kind, String shortId) {
            this.kind = kind;
            this.shortId = shortId;
        }
    }

    public static final NativeEntry[] ENTRIES = new NativeEntry[NativeLandscapeIds.IDS.length];

    static {
        // One entry per built-in id, in the order of NativeLandscapeIds.IDS, each of kind
        // "landscape".
        for (int i = 0; i < ENTRIES.length; i++) ENTRIES[i] = new NativeEntry("landscape", encode(NativeLandscapeIds.IDS[i]));
    }

    private ShortIdCodec() {
    }

    /**
     * Remote ids are checked first and give their server short id; built-in ids lose the native
     * prefix; any other id is returned unchanged.
     */
    public static String encode(String landscapeId) {
        if (LandscapeInfo.isRemote(landscapeId)) return PhotoLandscape.parseShortId(landscapeId);
        if (!LandscapeInfo.isNative(landscapeId)) return landscapeId;
        return landscapeId.substring(NativeLandscapeIds.NATIVE_ID_PREFIX.length());
    }

    /** The landscape of the entry; null when the entry is of another kind. */
    public static LandscapeInfo decode(String kind, NativeEntry entry) {
        if (!kind.equals(entry.kind)) return null;
        // The native prefix is put back, so decoding a built-in entry gives the id that encode
        // shortened.
        LandscapeInfo info = new LandscapeInfo(NativeLandscapeIds.NATIVE_ID_PREFIX + entry.shortId);
        // a built-in landscape's manifest comes with the app: its name, no photo author
        LandscapeManifest manifest = new LandscapeManifest();
        // The short id with its first letter upper-cased, e.g. "village" gives "Village"; an empty
        // short id throws here.
        manifest.name = Character.toUpperCase(entry.shortId.charAt(0)) + entry.shortId.substring(1);
        info.setManifest(manifest);
        return info;
    }
}
