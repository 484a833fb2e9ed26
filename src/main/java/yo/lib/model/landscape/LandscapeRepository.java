/*
 * Keeps landscape state stored in the options database in step with the shared
 * LandscapeInfoCollection. readFromDatabase first adds the built-in landscapes, then loads every
 * stored row, creates infos for unknown ids, copies the stored fields onto them and remembers each
 * row in myEntityMap. After observeInfoCollection, each collection change that carries a
 * full-change delta copies the affected infos back into their entities and writes them in a
 * background task. removeLandscape deletes a row and its map entry.
 */
package yo.lib.model.landscape;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.log.Logger;

import rs.lib.mp.BuildConfig;
import rs.lib.mp.event.AnimationEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.background.BackgroundTask;
import rs.lib.util.Assertions;

import yo.host.YoHost;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeInfoCollectionDelta;
import yo.lib.gl.stage.landscape.LandscapeInfoDelta;
import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.landscape.cache.LandscapeDao;
import yo.lib.model.landscape.cache.LandscapeInfoEntity;

import app.res.landscape.builtin.ShortIdCodec;

public class LandscapeRepository {
    private static final String LOG_TAG = "LandscapeRepository";

    /**
     * Loaded or created rows by landscape id; reused, so later saves rewrite the same entity
     * objects instead of creating new ones.
     */
    private HashMap<String, LandscapeInfoEntity> myEntityMap = new HashMap<>();

    /**
     * Only ids with at least one delta marked all are saved, and ids whose deltas are all partial
     * are ignored. Example: id A with deltas [partial, all] and id B with [partial] gives {A}.
     */
    private final EventListener onLandscapeCollectionChange = (EventListener<Event>) event -> {
        LandscapeInfoCollectionDelta delta = (LandscapeInfoCollectionDelta)(((AnimationEvent)event).data);
        Map<String, ArrayList<LandscapeInfoDelta>> map = delta.map;

        HashSet<String> changedIdSet = new HashSet<>();
        for (String id: map.keySet()) {
            ArrayList<LandscapeInfoDelta> list = map.get(id);
            for (int i = 0; i < list.size(); i++) {
                LandscapeInfoDelta ld = list.get(i);
                if (ld.all) {
                    changedIdSet.add(id);
                    break;
                }
            }

        }
        // Nothing is written when no full change arrived.
        if (changedIdSet.isEmpty()) return;

        handleLandscapeChange(changedIdSet);
    };

    public void observeInfoCollection() {
        LandscapeInfoCollection.geti().onChange.add(onLandscapeCollectionChange);
    }

    /**
     * Add native landscapes to landscape info collection
     */
    private void addNativeLandscapes() {
        ShortIdCodec.NativeEntry[] entries = ShortIdCodec.ENTRIES;
        for (int i = 0; i < entries.length; i++) {
            ShortIdCodec.NativeEntry entry = entries[i];
            // Entries that decode to null are skipped.
            LandscapeInfo landscapeInfo = ShortIdCodec.decode("landscape", entry);
            if (landscapeInfo == null) continue;
            LandscapeInfoCollection.geti().put(landscapeInfo);
        }
    }

    /**
     * The database query runs on the calling thread.
     */
    @SuppressLint("WrongThread")
    public void readFromDatabase() {
        // Native landscapes go in first, so a stored row with a native id updates that existing
        // info instead of creating a second one.
        addNativeLandscapes();
        long t = System.currentTimeMillis();
        LandscapeDao dao = OptionsDatabase.geti().landscapeDao();
        List<LandscapeInfoEntity> list = dao.getAll();
        LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
        for (int i = 0; i < list.size(); i++) {
            LandscapeInfoEntity entity = list.get(i);
            myEntityMap.put(entity.landscapeId, entity);
            LandscapeInfo info = collection.get(entity.landscapeId);
            if (info == null) {
                info = new LandscapeInfo(entity.landscapeId, YoHost.getInstance().landscapeContext);
                collection.put(info);
            }
            readInfo(info, entity);
        }
        Logger.info(LOG_TAG, "readFromDatabase: %d records in %d ms", list.size(), System.currentTimeMillis() - t );
    }

    /**
     * Copies each stored field onto the info; updateEntity copies the same fields back, so a new
     * persisted field must be handled in both.
     */
    private void readInfo(LandscapeInfo info, LandscapeInfoEntity entity) {
        info.setNew(entity.isNew);
        info.setNotified(entity.isNotified);
        info.setLikeStatus(LandscapeInfo.LikeStatus.Companion.fromInt(entity.likeStatus));
        info.setRedownloadPending(entity.isReloadPending);
        info.setTimestamp(entity.timestamp);
        info.setTrialTimestamp(entity.trialTimestamp);
        info.setOrientationInfo(LandscapeInfo.ORIENTATION_LANDSCAPE, entity.landscapeOrientationInfo);
        info.setOrientationInfo(LandscapeInfo.ORIENTATION_PORTRAIT, entity.portraitOrientationInfo);
        info.setFilesExpirationGmt(entity.filesExpirationGmt);
        info.setTrialDaysCounter(entity.trialDaysCounter);
        info.setServerLandscapeInfo(entity.serverInfo);
    }

    /**
     * Entities are filled on the calling thread and inserted together in one background task; if
     * every id is skipped, the task still runs with an empty array.
     */
    private void handleLandscapeChange(Set<String> idList) {
        Logger.info(LOG_TAG, "handleLandscapeChange: count=%d", idList.size());
        List<LandscapeInfoEntity> entityList = new ArrayList<>();
        Iterator<String> it = idList.iterator();
        while(it.hasNext()) {
            String id = it.next();
            LandscapeInfoEntity entity = updateEntity(id);
            if (entity == null) continue;
            Logger.debug(LOG_TAG, "handleLandscapeChange: updating %s", id);
            entityList.add(entity);
        }
        new BackgroundTask() {
            @Override
            protected void doRun() {
                LandscapeDao dao = OptionsDatabase.geti().landscapeDao();
                int n = entityList.size();
                LandscapeInfoEntity[] array = new LandscapeInfoEntity[n];
                entityList.toArray(array);
                Logger.info(LOG_TAG, "storing %d entities", n);
                dao.insertAll(array);
                Logger.warn(LOG_TAG, "storing finished");

            }
        }.start();
    }

    /**
     * Writes the info's current state into the cached entity for this id, creating and caching one
     * if the id was never stored. Returns null when the collection has no info, after the
     * assertion reports it.
     */
    private LandscapeInfoEntity updateEntity(String id) {
        LandscapeInfo info = LandscapeInfoCollection.geti().get(id);
        Assertions.assertNotNull(info, "landscapeInfo null");
        if (info == null) return null;
        LandscapeInfoEntity entity = myEntityMap.get(id);
        if (entity == null) {
            if (BuildConfig.VERBOSE) {
                Logger.info(LOG_TAG, "updateEntity: creating entity %s", id);
            }
            entity = new LandscapeInfoEntity();
            myEntityMap.put(id, entity);
        }
        entity.landscapeId = info.getId();
        entity.isNew = info.isNew();
        entity.isNotified = info.isNotified();
        entity.likeStatus = info.getLikeStatus().getStatus();
        entity.isReloadPending = info.isRedownloadPending();
        entity.timestamp = info.getTimestamp();
        entity.trialTimestamp = info.getTrialTimestamp();
        entity.landscapeOrientationInfo = info.getOrientationInfo(LandscapeInfo.ORIENTATION_LANDSCAPE).copy();
        entity.portraitOrientationInfo = info.getOrientationInfo(LandscapeInfo.ORIENTATION_PORTRAIT).copy();
        entity.filesExpirationGmt = info.getFilesExpirationGmt();
        entity.trialDaysCounter = info.getTrialDaysCounter();
        entity.serverInfo = info.getServerLandscapeInfo();

        return entity;
    }

    /**
     * Deletes the stored row on the calling thread and forgets it; an id that was never stored or
     * is already removed only logs a warning.
     */
    public void removeLandscape(String id) {
        LandscapeInfoEntity entity = myEntityMap.get(id);
        if (entity == null) {
            Logger.warn(LOG_TAG, "removeLandscape: entity not found");
            return;
        }
        OptionsDatabase.geti().landscapeDao().delete(entity);
        myEntityMap.remove(id);
        Logger.info(LOG_TAG, "removeLandscape: %s removed", id);
    }
}
