/*
 * Keeps one showcase in memory, together with a flat map from landscape id to landscape info, and
 * loads and saves that showcase through the options database. loadShowcase and retrieveShowcase
 * read the database and rebuild each group's server info from stored JSON. They adopt the result
 * only when no showcase is held yet. saveAsync adopts the new showcase right away on a first save;
 * otherwise it adopts it once the background database write finishes. updateLandscapeMap rebuilds
 * the lookup behind getLandscapeInfo whenever the held showcase changes, and requestUpdateTask
 * hands out a single CheckShowcaseVersionTask until that task finishes.
 */
package yo.lib.model.landscape

import android.text.TextUtils
import app.log.Logger
import com.google.gson.Gson
import rs.lib.mp.ErrorReporter
import rs.lib.mp.background.BackgroundTask
import rs.lib.mp.event.EventFactory
import rs.lib.mp.event.AnimationEvent
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.util.Assertions
import yo.lib.model.database.OptionsDatabase
import yo.lib.model.landscape.api.showcase.model.ServerShowcaseInfo
import yo.lib.model.landscape.api.showcase.model.ShowcaseGroupInfo
import yo.lib.model.landscape.api.showcase.model.ShowcaseLandscapeInfo
import yo.lib.model.landscape.cache.GroupEntity
import yo.lib.model.landscape.cache.Showcase
import yo.lib.model.landscape.cache.ShowcaseEntity

class LandscapeShowcaseRepository {
    var showcase: Showcase? = null
        private set

    var updateTask: CheckShowcaseVersionTask? = null
        private set

    /**
     * Clearing updateTask on finish lets the next requestUpdateTask create a fresh task instead of
     * handing back a finished one.
     */
    private val onUpdateTaskFinished = object: Task.OnFinishListener {
        override fun onFinish(event: TaskEvent) {
            updateTask = null
        }
    }

    /**
     * Keys are landscape ids as strings; if two groups list the same id, the group read later
     * overwrites the earlier entry.
     */
    private val myLandscapeMap = HashMap<String, ShowcaseLandscapeInfo>()

    private fun onSaveToDb(showcase: Showcase) {
        Logger.debug(LOG_TAG, "onSaveToDb: group count=" + showcase.groups.size)

        val db = OptionsDatabase.geti()
        val dao = db.showcaseDao()
        // The delete and both inserts run in one transaction, so the stored showcase is replaced
        // as a single unit.
        db.runInTransaction {
            dao.deleteAll()
            dao.insertAll(showcase.entity)
            dao.insertAll(*showcase.groups.toTypedArray())
        }
    }

    /**
     * The server json contains info for all groups, so having that, we can restore the group infos.
     */
    private fun readShowcaseJson(showcase: Showcase) {
        val groups = showcase.groups
        val gson = Gson()
        try {
            val serverShowcase = gson.fromJson(showcase.entity.serverJson, ServerShowcaseInfo::class.java)
            // A group whose id is missing from this map gets a null serverInfo, and
            // updateLandscapeMap later skips that group.
            val serverGroupMap = serverShowcase.groupMap()
            val size = groups.size
            for (i in 0 until size) {
                val groupEntity = groups[i]
                groupEntity.serverInfo = serverGroupMap[groupEntity.groupId]
            }
            // These values are copied onto the entity in memory only; nothing here writes them
            // back to the database.
            showcase.entity.versionTimestamp = serverShowcase.versionTimestamp
            showcase.entity.groupCount = serverShowcase.totalGroupCount
        } catch (e: Exception) {
            Logger.info(LOG_TAG, "readShowcaseJson: ERROR parsing server json")
            ErrorReporter.instance.recordException(e)
        }
    }

    private fun restoreServerGroupInfos(showcase: Showcase) {
        // The flag is true when showcase-level JSON is present; when it is empty, each group's own
        // serverJson is parsed instead.
        val firstCall = !TextUtils.isEmpty(showcase.entity.serverJson)
        Logger.trace(LOG_TAG,
            "restoreServerGroupInfos: using server json %b", firstCall)
        if (firstCall) {
            readShowcaseJson(showcase)
        } else {
            val groups = showcase.groups
            // Taking this path while groups exist is reported as an unexpected state, but parsing
            // still goes ahead.
            if (!groups.isEmpty()) {
                ErrorReporter.instance
                    .setString("showcase_server_json", showcase.entity.serverJson)
                ErrorReporter.instance.setInt(
                    "group_count",
                    groups.size
                )
                ErrorReporter.instance.recordException(IllegalStateException("This code should NOT be called anymore"))
            }
            val gson = Gson()
            for (group in groups) {
                // A group with empty serverJson keeps its serverInfo unset.
                if (!TextUtils.isEmpty(group.serverJson)) {
                    group.serverInfo = gson.fromJson(group.serverJson, ShowcaseGroupInfo::class.java)
                }
            }
        }
    }

    @Synchronized
    private fun updateLandscapeMap(showcase: Showcase?) {
        // The map is cleared before the null check, so passing null leaves it empty.
        myLandscapeMap.clear()
        if (showcase == null) return

        // validate groups and put landscapes into flat map
        val groups = showcase.groups
        val size = groups.size
        for (i in 0 until size) {
            val group = groups[i]
            val serverInfo = group.serverInfo
            // A null serverInfo triggers the assertion, and the group is then skipped rather than
            // failing the whole rebuild.
            Assertions.assertNotNull(serverInfo, "Server group info is null")
            if (serverInfo == null) continue
            val landscapes = serverInfo.landscapes
            val m = landscapes.size
            for (j in 0 until m) {
                val l = landscapes[j]
                // For example, a landscape with id 42 is stored under the key "42", which matches
                // the string lookup in getLandscapeInfo.
                val landscapeId = l.id.toString()
                myLandscapeMap.put(landscapeId, l)
            }
        }
        Logger.debug(LOG_TAG, "updateLandscapeMap: size %d", myLandscapeMap.size)
    }

    fun getLandscapeInfo(landscapeId: String): ShowcaseLandscapeInfo? {
        return myLandscapeMap[landscapeId]
    }

    fun requestUpdateTask(): CheckShowcaseVersionTask {
        Assertions.assertMainThread()
        Logger.info(LOG_TAG, "requestUpdateTask")
        // The property is copied into a local so it can be smart-cast after the null check.
        val updateTask = updateTask
        if (updateTask != null) {
            // An existing task is returned only while it is still running; otherwise check throws
            // IllegalStateException.
            check(updateTask.isRunning) { "UpdateTask is running unexpectedly" }
            return updateTask
        }
        val task = CheckShowcaseVersionTask(this)
        this.updateTask = task
        // The new task is not started here.
        task.onFinishCallback = onUpdateTaskFinished
        return task
    }

    /**
     * Returns the latest info from DB.
     * It may be {@code null} if there is no info in DB.
     */
    fun loadShowcase(): Showcase? {

        val t = System.currentTimeMillis()
        val db = OptionsDatabase.geti()
        val dao = db.showcaseDao()
        // The query runs on the calling thread and returns null when nothing is stored.
        val showcase = dao.getShowcaseWithGroups()

        if (showcase != null) {
            restoreServerGroupInfos(showcase)
        }
        // An already held showcase is kept, but the freshly loaded one is still returned to the
        // caller.
        if (this.showcase == null) {
            updateLandscapeMap(showcase)
            this.showcase = showcase
        }

        val dt = System.currentTimeMillis() - t
        Logger.debug(LOG_TAG, "loadShowcase: finished in %d ms", dt)
        return showcase
    }

    @Synchronized
    fun retrieveShowcase(): Showcase? {
        if (showcase != null) {
            return showcase
        }
        // loadShowcase already stores its result when no showcase is held, so this assignment only
        // repeats that.
        showcase = this.loadShowcase()
        return showcase
    }

    /**
     * This call is not synchronous!
     */
    fun saveAsync(aShowcase: Showcase) {
        Assertions.assertMainThread()
        Logger.trace(LOG_TAG, "saveAsync: %s", aShowcase)
        var firstSave = false
        if (showcase == null) {
            firstSave = true
        }
        // On a first save the map is rebuilt at once, so getLandscapeInfo works before the
        // database write completes.
        if (firstSave) {
            // there was NO showcase in memory, keep the new one right away
            showcase = aShowcase
            updateLandscapeMap(aShowcase)
        }
        // These checks run only when versionName begins with "2."; with the default empty value
        // they are skipped.
        if (versionName.startsWith("2.")) {
            val isEmpty = TextUtils.isEmpty(aShowcase.entity.serverJson)
            Assertions.failIf(isEmpty, "Empty showcase json is going to be saved")
            if (isEmpty) {
                ErrorReporter.instance
                    .setInt("showcase_group_count", aShowcase.groups.size)
                ErrorReporter.instance
                    .setString("showcase_json", aShowcase.entity.serverJson)
                ErrorReporter.instance.recordException(IllegalStateException("Empty showcase json is going to be saved"))
            }
            Assertions.failIf(aShowcase.groups.isEmpty(), "Showcase with NO groups is going to be saved")
            if (aShowcase.groups.isEmpty()) {
                ErrorReporter.instance.recordException(IllegalStateException("Showcase with NO groups is going to be saved"))
            }
        }
        val task: Task =
            object: BackgroundTask<Any>() {
                override fun doRun() {
                    onSaveToDb(aShowcase)
                }
            }
        // firstSave is copied into a val so the listener sees its value as it was when saveAsync
        // was called.
        val firstSaveFlag = firstSave
        task.onFinishSignal.add(
            EventFactory.createListener { e: AnimationEvent? ->
                if (!firstSaveFlag) {
                    this.showcase = aShowcase
                    updateLandscapeMap(aShowcase)
                }
            },
        )
        task.start()
    }

    fun update(showcaseEntity: ShowcaseEntity) {
        Logger.trace(LOG_TAG, "update: %s", showcaseEntity)
        // Only the database row changes; the in-memory showcase and the landscape map are left as
        // they are.
        Assertions.assertNotWorkerThread()
        val db = OptionsDatabase.geti()
        val dao = db.showcaseDao()
        dao.update(showcaseEntity)
    }

    fun update(groupEntity: GroupEntity) {
        Logger.trace(LOG_TAG, "update: %s", groupEntity)
        Assertions.assertNotWorkerThread()
        val db = OptionsDatabase.geti()
        val dao = db.showcaseDao()
        dao.update(groupEntity)
    }

    companion object {
        private const val LOG_TAG = "LandscapeShowcaseRepository"
        @JvmField
        var versionName = ""
        @JvmField
        var sIsEnabled = true
    }
}
