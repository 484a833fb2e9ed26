/*
 * Checks whether the cached landscape showcase is still current and, when it is missing, out of
 * date or cannot be verified, downloads it again from the server on the task's worker thread.
 * doStart takes the repository's showcase and sets a static flag, so only one instance runs at a
 * time. doRun then loads the cache, asks the server for the version at most once per interval,
 * downloads the full showcase when needed and merges it through update(). Landscapes found in the
 * download are queued in myNewItemMap and only put into the shared LandscapeInfoCollection in
 * doFinish, which also saves a freshly downloaded showcase and clears the running flag.
 */
package yo.lib.model.landscape;

import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.log.Logger;
import app.lib.util.ListUtil;

import rs.lib.mp.BuildConfig;
import rs.lib.mp.RsError;
import rs.lib.mp.task.AsyncTask;
import rs.lib.mp.task.TaskEvent;

import yo.host.YoHost;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.landscape.api.showcase.ShowcaseResponseWrapper;
import yo.lib.model.landscape.api.showcase.ShowcaseWebClient;
import yo.lib.model.landscape.api.showcase.model.ServerShowcaseInfo;
import yo.lib.model.landscape.api.showcase.model.ShowcaseGroupInfo;
import yo.lib.model.landscape.api.showcase.model.ShowcaseLandscapeInfo;
import yo.lib.model.landscape.cache.GroupEntity;
import yo.lib.model.landscape.cache.Showcase;
import yo.lib.model.landscape.cache.ShowcaseEntity;
import yo.lib.model.server.LandscapeServer;

public class CheckShowcaseVersionTask extends AsyncTask<Showcase> {
    public static final String LOG_TAG = "CheckShowcaseVersionTask";

    /**
     * Compared in updateShowcaseWithDownloaded: when a showcase is created from scratch and
     * ourInstallVersionCode is at least this value, the load counts as a first load and nothing is
     * flagged new.
     */
    public static int ourShowcaseIntroductionVersionCode;
    public static int ourInstallVersionCode;

    private final LandscapeShowcaseRepository myRepository;

    /**
     * Landscapes from the download that are not yet in the collection, keyed by resolved landscape
     * id; filled by update() during doRun and drained into the collection by doFinish.
     */
    public Map<String, NewItem> myNewItemMap = new HashMap<String, NewItem>();

    /**
     * Static, so it guards across instances: doStart throws while it is set, and doFinish clears
     * it.
     */
    private static boolean ourIsRunning;

    private Handler myUiHandler;

    private Showcase myShowcase;

    /**
     * When true, isTimeForVersionCheck returns true for any cached showcase, so the hourly (debug)
     * or daily interval is skipped.
     */
    private boolean ignoreUpdateCheckInterval = false;
    /**
     * When true, doRun sleeps 10 seconds before doing anything else.
     */
    private boolean myIsTestingDelay = false;

    public void setIgnoreUpdateCheckInterval(boolean flag) {
        this.ignoreUpdateCheckInterval = flag;
    }

    private final ShowcaseWebClient myShowcaseWebClient = new ShowcaseWebClient();

    public CheckShowcaseVersionTask(LandscapeShowcaseRepository repository) {
        myRepository = repository;
        myUiHandler = YoHost.getInstance().getUiHandler();
    }

    @Override
    protected void doStart() {
        // A second task started before the first one finishes fails here instead of running twice.
        if (ourIsRunning) throw new IllegalStateException("Already running");
        myShowcase = myRepository.getShowcase();
        ourIsRunning = true;

        super.doStart();
    }

    @Override
    protected void doRun() {
        Logger.info(LOG_TAG, "run: forced=%b", ignoreUpdateCheckInterval);

        delayTest();

        // Replaces myShowcase with the freshly loaded cache, or with null when none exists.
        boolean cacheFound = loadShowcaseFromCache();

        boolean versionOk = checkShowcaseVersion(cacheFound);
        Logger.info(LOG_TAG, "run: versionOk=%b", versionOk && cacheFound);

        if (isCancelled()) {
            return;
        }

        boolean downloadSuccess = true;
        boolean newShowcaseArrived = false;
        // A missing cache always forces a download, because checkShowcaseVersion returns true
        // without asking the server when there is no cache, but cacheFound is false.
        boolean showcaseReady = versionOk && cacheFound;
        ShowcaseResponseWrapper wrapper = null;
        if (!showcaseReady) {
            Logger.debug(LOG_TAG, "run: getting from server ...");
            wrapper = myShowcaseWebClient.requestShowcase();
            newShowcaseArrived = wrapper != null;
            if (wrapper == null) {
                Logger.warn(LOG_TAG, "run: ERROR getting showcase");
                downloadSuccess = false;
            } else {
                Logger.debug(LOG_TAG, "run: arrived %d groups", wrapper.getServerShowcase().groups.size());
            }
        }

        if (isCancelled()) {
            return;
        }

        if (newShowcaseArrived) {
            updateShowcaseWithDownloaded(wrapper);
        }

        // The check time is stamped in memory both after a fresh download and when the cached copy
        // is still valid.
        boolean cacheUpdated = newShowcaseArrived || (versionOk && cacheFound);

        if (cacheUpdated) {
            myShowcase.entity.versionCheckTimestamp = System.currentTimeMillis();
        }

        // Fails only when nothing is usable; with a cache present but both the version check and
        // the download failing, the task ends without an error and without a result.
        if (!downloadSuccess && !cacheFound) {
            finishWithError(new RsError("error", "Problem getting showcase"));
            return;
        }

        if (newShowcaseArrived) {
            // if showcase is not new, then it is already stored in the cache
            setResult(myShowcase);
        }
    }

    private void delayTest() {
        if (!myIsTestingDelay) return;
        try {
            Thread.sleep(10000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * errorFinish is posted to the task's thread controller rather than called directly from
     * doRun.
     */
    private void finishWithError(final RsError e) {
        getThreadController().post(() -> errorFinish(e));
    }

    private boolean loadShowcaseFromCache() {
        myShowcase = myRepository.loadShowcase();
        boolean success = myShowcase != null;
        if (success) {
            Logger.info(LOG_TAG, "run: cache records %d, total=%d", myShowcase.groups.size(), myShowcase.entity.groupCount);
        }
        return success;
    }

    /**
     * Returns true when the cache may be used as is: no cache, check not yet due, or a server
     * version timestamp equal to the cached one. Returns false when the server was asked and
     * either gave no answer or reported a different version. Example: cache found, release build,
     * last check 25 hours ago, server fails -> false, so doRun tries a full download.
     */
    private boolean checkShowcaseVersion(boolean cacheFound) {
        boolean isTimeForCheck = isTimeForVersionCheck();
        boolean serverRequested = isTimeForCheck && cacheFound;
        ServerShowcaseInfo versionInfo = serverRequested ? requestVersion() : null;
        boolean success = true;
        if (versionInfo != null) {
            boolean showcaseChanged = Showcase.getTimeFromString(versionInfo.versionTimestamp) != myShowcase.getVersionUpdateTime();
            success = !showcaseChanged;
            // On a match the new check time is saved, so the next check waits another full
            // interval.
            if (myShowcase != null && !showcaseChanged) {
                updateShowcaseVersionCheckTimestamp();
            }
        }else if (serverRequested) {
            success = false;
        }

        return success;
    }

    private final boolean isTimeForVersionCheck() {
        // Minimum gap between version checks: 60 minutes in debug builds, one day otherwise.
        long deltaMs = BuildConfig.DEBUG ? TimeUnit.MINUTES.toMillis(60) : TimeUnit.DAYS.toMillis(1);
        if (myShowcase == null) {
            return false;
        }

        if (ignoreUpdateCheckInterval) {
            return true;
        }

        // Example: release build, last check 23 hours ago -> 82,800,000 ms is not above 86,400,000
        // ms, so no check is made.
        long timePassed = System.currentTimeMillis() - myShowcase.entity.versionCheckTimestamp;
        return timePassed > deltaMs;
    }

    private ServerShowcaseInfo requestVersion() {
        Logger.debug(LOG_TAG, "getting version from server");
        ServerShowcaseInfo versionInfo = myShowcaseWebClient.requestShowcaseVersion();
        if(versionInfo == null) {
            Logger.warn(LOG_TAG, "run: ERROR getting version");
        }
        return versionInfo;
    }

    /**
     * Rebuilds showcase.groups from the server's groups in server order, carrying over each known
     * group's local info by group id. Cached groups the server no longer lists are dropped,
     * because the old list is only used for lookups.
     */
    private void update(Showcase showcase, ServerShowcaseInfo serverShowcase) {
        long t = System.currentTimeMillis();
        ShowcaseEntity ce = showcase.entity;
        ce.versionTimestamp = serverShowcase.versionTimestamp;
        ce.groupCount = serverShowcase.totalGroupCount;

        List<GroupEntity> ceGroups = showcase.groups;

        showcase.groups = new ArrayList<>();

        long timestamp = System.currentTimeMillis();
        List<ShowcaseGroupInfo> sgiList = serverShowcase.groups;
        for (int i = 0; i < sgiList.size(); i++) {
            final ShowcaseGroupInfo sgi = sgiList.get(i);
            // Linear search of the previous group list by group id; -1 means the group was not
            // cached before.
            int existingGroupIndex = ListUtil.findIndex(ceGroups, new ListUtil.Condition<GroupEntity>() {
                @Override
                protected boolean condition() {
                    return item.groupId == sgi.id;
                }
            });

            boolean isNew = existingGroupIndex == -1;
            
            GroupEntity groupEntity = Showcase.convertToGroupEntity(sgi, showcase.entity.id);
            // A group not seen before gets a timestamp and is marked new and not notified, except
            // on the first load.
            if (isNew && !showcase.entity.isFirstLoad) {
                LocalGroupInfo localInfo = groupEntity.localInfo;
                localInfo.timestamp = timestamp;
                localInfo.isNew = true;
                localInfo.isNotified = false;
                Logger.info(LOG_TAG, "update: new group %s", sgi.id);
            }

            // A known group keeps its stored local state, such as its new and notified flags, and
            // its stored server JSON is cleared.
            if(!isNew) {
                GroupEntity old = ceGroups.get(existingGroupIndex);
                groupEntity.localInfo = old.localInfo;
                groupEntity.serverJson = "";
            }

            LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
            List<ShowcaseLandscapeInfo> landscapes = groupEntity.serverInfo.landscapes;
            // A group without a landscape list throws instead of being treated as empty.
            if (landscapes == null) {
                throw new IllegalStateException("landscapes are null");
            }
            for (int j = 0; j < landscapes.size(); j++) {
                ShowcaseLandscapeInfo sli = landscapes.get(j);
                String serverId = Long.toString(sli.id);
                String id = LandscapeServer.resolvePhotoLandscapeUrl(serverId);
                // Landscapes already in the collection, or already queued from another group, are
                // skipped, so each id is queued at most once.
                if (collection.get(id) != null) continue;
                if (myNewItemMap.containsKey(id)) continue;
                NewItem item = new NewItem();
                item.info = new LandscapeInfo(id, YoHost.getInstance().landscapeContext);
                // landscapes added to an already known group are marked as new
                if (!isNew && !showcase.entity.isFirstLoad) {
                    if (myRepository.getLandscapeInfo(serverId) == null) {
                        Logger.info(LOG_TAG, "update: new landscape %s", serverId);
                        item.isNew = true;
                    }
                }
                myNewItemMap.put(id, item);
            }

            showcase.groups.add(groupEntity);
        }
        Logger.info(LOG_TAG, "upadate: finished in %d ms", (System.currentTimeMillis() - t));
    }

    /**
     * Stamps the check time now and posts the save to the UI thread handler.
     */
    private void updateShowcaseVersionCheckTimestamp() {
        myShowcase.entity.versionCheckTimestamp = System.currentTimeMillis();
        myUiHandler.post(() -> {
            myRepository.saveAsync(myShowcase);
        });
    }

    private void updateShowcaseWithDownloaded(ShowcaseResponseWrapper wrapper) {
        ServerShowcaseInfo serverShowcase = wrapper.getServerShowcase();

        // With no cache a new showcase is built, and it counts as a first load when
        // ourInstallVersionCode >= ourShowcaseIntroductionVersionCode; e.g. install 120 and
        // introduction 100 gives true, which suppresses new flags. A showcase that already existed
        // never counts as a first load.
        if (myShowcase == null) {
            Logger.debug(LOG_TAG, "updateShowcaseWithDownloaded: creating cache ...");
            myShowcase = new Showcase();
            myShowcase.entity = new ShowcaseEntity();
            myShowcase.groups = new ArrayList<>();
            myShowcase.entity.isFirstLoad = ourInstallVersionCode >= ourShowcaseIntroductionVersionCode;
        } else {
            myShowcase.entity.isFirstLoad = false;
        }

        update(myShowcase, serverShowcase);

        myShowcase.entity.serverJson = wrapper.getJson();
    }


    @Override
    protected void doFinish(TaskEvent e) {
        // Cleared before the cancel check, so a cancelled task does not block the next one.
        ourIsRunning = false;
        boolean isCancelled = isCancelled();
        Logger.debug(LOG_TAG, "doFinish: isCancelled=%b", isCancelled);
        if (isCancelled) return;

        // A result exists only after a fresh download; the object saved is myShowcase, the same
        // one that was set as the result.
        Showcase showcase = getResult();
        if (showcase != null) {
            myRepository.saveAsync(myShowcase);
        }
        if (myNewItemMap.isEmpty()) return;
        long t = System.currentTimeMillis();
        LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
        Iterator<NewItem> it = myNewItemMap.values().iterator();
        while (it.hasNext()) {
            NewItem item = it.next();
            LandscapeInfo info = item.info;
            // Items that entered the collection after update() queued them are dropped from the
            // map, so the logged count only covers the ones added here.
            if (collection.contains(info)) {
                it.remove();
                continue;
            }
            collection.put(info);

            // All new items share the one timestamp taken before this loop.
            if (item.isNew) {
                info.setNew(true);
                info.setNotified(false);
                info.setTimestamp(t);
            }
        }
        Logger.info(LOG_TAG, "doFinish: %d LandscapeInfo added", myNewItemMap.size());
        myNewItemMap.clear();
    }

    /**
     * A queued landscape info, plus whether it should be flagged new when it is added to the
     * collection.
     */
    private static class NewItem {
        public LandscapeInfo info;
        public boolean isNew;
    }
}
