package yo.lib.gl.stage.landscape.photo;

import java.io.File;

import app.core.RsSystemContext;
import yo.lib.model.server.LandscapeServer;

/**
 * Where the files of a photo landscape of the landscape server are downloaded from and kept.
 */
public final class PhotoLandscapeView {
    private PhotoLandscapeView() {
    }

    public static String createFileDownloadUri(String landscapeId, String fileName) {
        // Only the short id reaches the server, so ids that differ only before the last '/' share
        // files.
        return LandscapeServer.resolveFileUrl(PhotoLandscape.parseShortId(landscapeId), fileName);
    }

    /** The folder of the landscape's downloaded files (photo.jpg ...). */
    public static File getLandscapeDirForRemoteLandscape(String landscapeId) {
        // In app-private storage, one folder per short id, e.g. files/landscapes/102.
        File root = new File(RsSystemContext.geti().getContext().getFilesDir(), "landscapes");
        return new File(root, PhotoLandscape.parseShortId(landscapeId));
    }
}
