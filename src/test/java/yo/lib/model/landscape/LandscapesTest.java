/*
 * Robolectric tests sync the landscape showcase against a stub server and store landscape records
 * in the options database. Each test starts a fresh stub at version 0, points both the showcase
 * URL and the landscape URL at it, and removes from the shared landscape collection any entries
 * earlier tests added. sync runs a CheckShowcaseVersionTask and waits until it finishes; when it
 * returns a showcase, it also waits until the repository holds that showcase and the database has
 * it stored. Restarts are simulated by reopening the database and building new repositories.
 */
package yo.lib.model.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static yo.activity.AppTest.await;



import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.mp.task.Task;
import yo.host.YoHost;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.landscape.cache.GroupEntity;
import yo.lib.model.landscape.cache.LandscapeInfoEntity;
import yo.lib.model.landscape.cache.Showcase;
import yo.lib.model.server.LandscapeServer;
import yo.stubs.server.ShowcaseServerStub;

@RunWith(RobolectricTestRunner.class)
public class LandscapesTest {
    /**
     * A new stub for each test, stopped in tearDown; its request count is what the version-check
     * tests assert.
     */
    private ShowcaseServerStub server;

    @Before
    public void setUp() {
        server = ShowcaseServerStub.start();
        // Version 0 is the first showcase, with two groups; setVersion(1) later adds a third
        // group.
        server.setVersion(0);
        System.setProperty("showcase.server.url", server.getUrl());
        // The landscape base URL drops one trailing slash.
        System.setProperty("landscape.server.url", server.getUrl().replaceAll("/$", ""));
        // the landscapes an earlier test brought in
        for (long l : new long[] {101, 102, 103, 201, 202, 301, 302}) LandscapeInfoCollection.geti().remove(id(l));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Keys in the collection are landscape URLs resolved from server ids, while
     * repository.getLandscapeInfo takes the bare id, such as "202".
     */
    private static String id(long serverId) {
        return LandscapeServer.resolvePhotoLandscapeUrl(Long.toString(serverId));
    }

    private static LandscapeInfo info(String id) {
        return LandscapeInfoCollection.geti().get(id);
    }

    /** Runs a showcase check as the app does and waits until it ended and its save is stored. */
    private static CheckShowcaseVersionTask sync(LandscapeShowcaseRepository repository, boolean forced) {
        CheckShowcaseVersionTask task = repository.requestUpdateTask();
        // A forced check skips the interval that otherwise limits version checks to one a day.
        task.setIgnoreUpdateCheckInterval(forced);
        task.start();
        await(task::isFinished);
        Showcase result = task.getResult();
        // A null result means there was no newer version, so there is no save to wait for.
        if (result != null) {
            // Identity makes sure the repository adopted this very result; the timestamp check
            // makes sure the store holds this version, not an older one.
            await(() -> repository.getShowcase() == result && stored() != null
                    && stored().entity.versionTimestamp.equals(result.entity.versionTimestamp));
        }
        return task;
    }

    /**
     * Reads the database again on each call; null when no showcase was ever stored.
     */
    private static Showcase stored() {
        return OptionsDatabase.geti().showcaseDao().getShowcaseWithGroups();
    }

    /**
     * Null when the showcase has no group with that id.
     */
    private static GroupEntity group(Showcase showcase, long id) {
        for (GroupEntity g : showcase.groups) if (g.groupId == id) return g;
        return null;
    }

    @Test
    public void firstStartDownloadsStoresAndAddsTheShowcaseLandscapes() {
        LandscapeShowcaseRepository repository = YoHost.geti().getModel().getShowcaseRepository();
        CheckShowcaseVersionTask task = sync(repository, false);

        assertTrue(task.isSuccess());
        // A first start takes a single request.
        assertEquals(1, server.getRequestCount());
        Showcase showcase = stored();
        assertEquals(2, showcase.groups.size());
        assertEquals("2026-12-01T10:00:00Z", showcase.entity.versionTimestamp);
        for (long l : new long[] {101, 102, 201, 202}) {
            LandscapeInfo info = info(id(l));
            assertNotNull(info);
            // a first load flags nothing new: every landscape and group is new then
            assertFalse(info.isNew());
        }
        // Landscape 103 exists only in version 1.
        assertNull(info(id(103)));
        assertFalse(group(showcase, 1).localInfo.isNew);
        assertNotNull(repository.getLandscapeInfo("202"));
    }

    @Test
    public void nextStartTakesTheShowcaseFromTheStoreAndAsksOnlyTheVersion() {
        sync(YoHost.geti().getModel().getShowcaseRepository(), false);

        // Reopening the database and building a new repository stand in for a new start.
        OptionsDatabase.open(RuntimeEnvironment.getApplication());
        LandscapeShowcaseRepository repository = new LandscapeShowcaseRepository();
        CheckShowcaseVersionTask task = sync(repository, true);
        assertTrue(task.isSuccess());
        // A null result means the version was unchanged and only asked, which is the second
        // request.
        assertNull(task.getResult());
        assertEquals(2, server.getRequestCount());
        // the groups' server infos come back from the stored JSON
        assertEquals(2, repository.getShowcase().groups.size());
        assertNotNull(repository.getLandscapeInfo("101"));

        // without a forced check the version is asked once a day only
        sync(new LandscapeShowcaseRepository(), false);
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void newerVersionBringsTheAddedLandscapesFlaggedNewAndKeepsGroupState() throws Exception {
        LandscapeShowcaseRepository repository = YoHost.geti().getModel().getShowcaseRepository();
        sync(repository, false);
        GroupEntity cities = group(stored(), 2);
        cities.localInfo.isNotified = true;
        // The update runs on a separate thread and is joined, so the group's flag is stored before
        // the newer version is merged.
        Thread worker = new Thread(() -> repository.update(cities));
        worker.start();
        worker.join();

        server.setVersion(1);
        CheckShowcaseVersionTask task = sync(repository, true);

        assertNotNull(task.getResult());
        Showcase showcase = stored();
        assertEquals("2026-12-10T10:00:00Z", showcase.entity.versionTimestamp);
        assertEquals(3, showcase.groups.size());
        // Local group state set before the update survives the merge.
        assertTrue(group(showcase, 2).localInfo.isNotified);
        assertTrue(group(showcase, 3).localInfo.isNew);
        assertFalse(group(showcase, 1).localInfo.isNew);
        // added to a known group: new; in a new group: the group is new
        assertTrue(info(id(103)).isNew());
        assertFalse(info(id(301)).isNew());
        assertFalse(info(id(101)).isNew());
        assertNotNull(repository.getLandscapeInfo("103"));
    }

    @Test
    public void unreachableServerWithoutStoreEndsWithError() {
        // Stopped before the task, with nothing stored, so the check can only fail.
        server.stop();
        CheckShowcaseVersionTask task = YoHost.geti().getModel().getShowcaseRepository().requestUpdateTask();
        task.start();
        await(task::isFinished);
        assertFalse(task.isSuccess());
        assertEquals("error", task.getError().getId());
        assertNull(stored());
        // A live stub again, so that tearDown has a server to stop.
        server = ShowcaseServerStub.start();
    }

    @Test
    public void landscapeRecordChangesAreStoredAndReadAfterRestart() {
        LandscapeInfo town = info(NativeLandscapeIds.ID_LANDSCAPE_TOWN);
        town.setLikeStatus(LandscapeInfo.LikeStatus.LIKE);
        town.setTrialDaysCounter(3);
        town.setNew(true);
        // Changes are saved asynchronously, so the stored row is polled until its new flag
        // appears.
        await(() -> {
            for (LandscapeInfoEntity e : OptionsDatabase.geti().landscapeDao().getAll()) {
                if (e.landscapeId.equals(town.getId()) && e.isNew) return true;
            }
            return false;
        });

        // Reopening and reading the database again replaces the collection's entry, so a different
        // object holding the same values comes back.
        OptionsDatabase.open(RuntimeEnvironment.getApplication());
        new LandscapeRepository().readFromDatabase();
        LandscapeInfo read = info(NativeLandscapeIds.ID_LANDSCAPE_TOWN);
        assertNotSame(town, read);
        assertEquals(LandscapeInfo.LikeStatus.LIKE, read.getLikeStatus());
        assertEquals(3, read.getTrialDaysCounter());
        assertTrue(read.isNew());
        // Another landscape keeps its own stored flag.
        assertFalse(info(NativeLandscapeIds.ID_LANDSCAPE_VILLAGE).isNew());
    }
}
