package yo.lib.gl.stage.landscape;

import android.content.Context;

import com.google.gson.Gson;

import java.io.IOException;

import yo.lib.model.landscape.NativeLandscapeIds;
import yo.lib.model.landscape.api.showcase.model.ShowcaseLandscapeInfo;

/**
 * What is known about a landscape: its id, its manifest once loaded, and the user's state of it
 * (new, notified, like, trial ...). A change of that state is reported to LandscapeInfoCollection,
 * which hands it on to the landscape records.
 * <p>
 * The id tells the kind: built-in landscapes start with NativeLandscapeIds.NATIVE_ID_PREFIX,
 * landscapes of the landscape server are http(s) URLs, local ones file URLs (or plain paths)
 * and those of other apps content URLs.
 */
public class LandscapeInfo {
    /**
     * Values for getOrientationInfo and setOrientationInfo.
     */
    public static final int ORIENTATION_PORTRAIT = 1;
    public static final int ORIENTATION_LANDSCAPE = 2;

    private final String id;
    private LandscapeManifest manifest;
    private boolean isNew;
    private boolean isNotified;
    private long timestamp;
    private LikeStatus likeStatus = LikeStatus.NONE;
    private boolean isRedownloadPending;
    private long trialTimestamp;
    private OrientationInfo portraitOrientationInfo = new OrientationInfo();
    private OrientationInfo landscapeOrientationInfo = new OrientationInfo();
    private long filesExpirationGmt;
    private int trialDaysCounter;
    private ShowcaseLandscapeInfo serverLandscapeInfo;

    public LandscapeInfo(String id) {
        this.id = id;
    }

    /** context: the app's, that the landscape's files are read with. A local landscape has its folder's manifest. */
    public LandscapeInfo(String id, Context context) {
        this(id);
        try {
            // Only a local landscape has a manifest file in its folder; for the others, manifest
            // stays null until setManifest.
            if (isLocal(id)) manifest = new Gson().fromJson(LandscapeManifestLoadTask.readFile(id), LandscapeManifest.class);
        } catch (IOException e) {
            // no manifest yet: the card loads it
        }
    }

    public static boolean isNative(String id) {
        return id.startsWith(NativeLandscapeIds.NATIVE_ID_PREFIX);
    }

    public static boolean isRemote(String id) {
        return id.startsWith("http://") || id.startsWith("https://");
    }

    public static boolean isContentUrl(String id) {
        return id.startsWith("content://");
    }

    public static boolean isLocal(String id) {
        // A plain path starting with "/" counts as local, as does a file URL.
        return id.startsWith("file://") || id.startsWith("/");
    }

    public String getId() {
        return id;
    }

    /**
     * null until a manifest is loaded; see hasManifest.
     */
    public LandscapeManifest getManifest() {
        return manifest;
    }

    /**
     * Unlike the other setters, this one reports no change to the collection.
     */
    public void setManifest(LandscapeManifest manifest) {
        this.manifest = manifest;
    }

    public boolean hasManifest() {
        return manifest != null;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean value) {
        isNew = value;
        changed();
    }

    public boolean isNotified() {
        return isNotified;
    }

    public void setNotified(boolean value) {
        isNotified = value;
        changed();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long value) {
        timestamp = value;
        changed();
    }

    public LikeStatus getLikeStatus() {
        return likeStatus;
    }

    public void setLikeStatus(LikeStatus value) {
        likeStatus = value;
        changed();
    }

    public boolean isRedownloadPending() {
        return isRedownloadPending;
    }

    public void setRedownloadPending(boolean value) {
        isRedownloadPending = value;
        changed();
    }

    public long getTrialTimestamp() {
        return trialTimestamp;
    }

    public void setTrialTimestamp(long value) {
        trialTimestamp = value;
        changed();
    }

    /** orientation: ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE. */
    public OrientationInfo getOrientationInfo(int orientation) {
        // Any value other than ORIENTATION_LANDSCAPE gives the portrait info.
        return orientation == ORIENTATION_LANDSCAPE ? landscapeOrientationInfo : portraitOrientationInfo;
    }

    public void setOrientationInfo(int orientation, OrientationInfo value) {
        // null resets to an empty info, so the getter never returns null.
        if (value == null) value = new OrientationInfo();
        if (orientation == ORIENTATION_LANDSCAPE) landscapeOrientationInfo = value;
        else portraitOrientationInfo = value;
        changed();
    }

    public long getFilesExpirationGmt() {
        return filesExpirationGmt;
    }

    public void setFilesExpirationGmt(long value) {
        filesExpirationGmt = value;
        changed();
    }

    public int getTrialDaysCounter() {
        return trialDaysCounter;
    }

    public void setTrialDaysCounter(int value) {
        trialDaysCounter = value;
        changed();
    }

    public ShowcaseLandscapeInfo getServerLandscapeInfo() {
        return serverLandscapeInfo;
    }

    public void setServerLandscapeInfo(ShowcaseLandscapeInfo value) {
        serverLandscapeInfo = value;
        changed();
    }

    private void changed() {
        // Every setter calls this even when the value is unchanged; the collection reports it only
        // while this object is the one it holds for the id.
        LandscapeInfoCollection.geti().handleInfoChange(this);
    }

    /** The user's rating of the landscape. */
    public enum LikeStatus {
        /**
         * fromInt maps these numbers back to the status, so they must stay as they are.
         */
        NONE(0), LIKE(1), DISLIKE(2);

        public static final Companion Companion = new Companion();
        private final int status;

        LikeStatus(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }

        public static final class Companion {
            private Companion() {
            }

            /** NONE for an unknown value. */
            public LikeStatus fromInt(int status) {
                for (LikeStatus s : values()) {
                    if (s.status == status) return s;
                }
                return NONE;
            }
        }
    }

    /** The landscape's view state in one screen orientation; stored with the landscape's record. */
    public static final class OrientationInfo {
        /**
         * The copy is a new, empty info.
         */
        public OrientationInfo copy() {
            return new OrientationInfo();
        }
    }
}
