/*
 * Tests the landscape card activity against the showcase stub, which also serves as the landscape
 * server. The showcase stub is started once per class, and the landscape URL is reset before each
 * test, because one test points it at a closed port. open() builds a card for a landscape id with
 * London as a non-geo location; the first test instead reaches the card from the main menu and
 * feeds its result back. The tests cover opening, a locked landscape, sharing, a server that is
 * down, and the name and deletion of a landscape of the user's own.
 */
package yo.host.ui.landscape.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import yo.activity.AppTest;
import yo.app.R;
import yo.host.YoHost;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.landscape.LandscapeConstantKt;
import yo.lib.model.landscape.NativeLandscapeIds;
import yo.lib.model.landscape.cache.LandscapeInfoEntity;
import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.server.LandscapeServer;
import yo.stubs.server.ShowcaseServerStub;

public class LandscapeCardTest extends AppTest {
    private static ShowcaseServerStub showcaseServer;

    @BeforeClass
    public static void startShowcaseServer() {
        showcaseServer = ShowcaseServerStub.start();
        System.setProperty("showcase.server.url", showcaseServer.getUrl());
    }

    @AfterClass
    public static void stopShowcaseServer() {
        showcaseServer.stop();
    }

    @Before
    public void landscapeServer() {
        // Reset before every test because the server-down test overwrites the property; without
        // the reset, later tests would reach the closed port.
        System.setProperty("landscape.server.url", showcaseServer.getUrl().replaceAll("/$", ""));
    }

    /**
     * Builds the card for landscapeId with the location name London, marked as not a geolocation,
     * and takes it through setup.
     */
    private static ActivityController<LandscapeCardActivity> open(String landscapeId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LandscapeCardActivity.class)
                .putExtra(LandscapeCardActivity.EXTRA_LANDSCAPE_ID, landscapeId)
                .putExtra(LandscapeCardActivity.EXTRA_LOCATION_NAME, "London")
                .putExtra(LandscapeCardActivity.EXTRA_IS_GEO_LOCATION, false);
        return Robolectric.buildActivity(LandscapeCardActivity.class, intent).setup();
    }

    @Test
    public void openFromTheMainMenuReturnsTheLandscapeAndTheHomePlaceHasIt() {
        start();
        await(() -> YoHost.geti().getModel().getHomeLocation().getInfo() != null);
        LocationInfo home = YoHost.geti().getModel().getHomeLocation().getInfo();
        // No landscape is chosen for the home place at the start.
        assertNull(home.landscape);

        shadowOf(controller.get()).clickMenuItem(R.id.landscape);
        // The menu entry starts the card for the default landscape id; the intent is consumed here
        // and built by hand on the next line.
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(LandscapeConstantKt.ID_LANDSCAPE_DEFAULT, started.getStringExtra(LandscapeCardActivity.EXTRA_LANDSCAPE_ID));
        LandscapeCardActivity card = Robolectric.buildActivity(LandscapeCardActivity.class, started).setup().get();
        // Waits until the showcase repository's update task is cleared, so the title has loaded
        // before it is read.
        await(() -> YoHost.geti().getModel().getShowcaseRepository().getUpdateTask() == null);
        assertEquals("Village", card.getTitle().toString());
        Button button = card.findViewById(R.id.button);
        assertEquals("Open", button.getText().toString());
        // Open finishes the card with RESULT_OK and the landscape id as the result's data URI.
        button.performClick();

        assertTrue(card.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(card).getResultCode());
        Intent result = shadowOf(card).getResultIntent();
        assertEquals(Uri.parse(LandscapeConstantKt.ID_LANDSCAPE_DEFAULT), result.getData());
        // The result is handed back to the main activity by hand, and the home place's landscape
        // then becomes the default id.
        shadowOf(controller.get()).receiveResult(started, Activity.RESULT_OK, result);
        assertEquals(LandscapeConstantKt.ID_LANDSCAPE_DEFAULT, home.landscape);
    }

    @Test
    public void lockedLandscapeWithALimitedLicenceShowsUnlockAndDoesNotOpen() {
        String id = LandscapeServer.resolvePhotoLandscapeUrl("102");
        LandscapeCardActivity card = open(id).get();
        // the manifest comes from the landscape server: the title and the author link
        TextView author = card.findViewById(R.id.author);
        await(() -> "Tom Reed".equals(author.getText().toString()));
        // The manifest's name reaches the collection under the resolved URL.
        assertEquals("Rocky ridge", LandscapeInfoCollection.geti().get(id).getManifest().name);
        Button button = card.findViewById(R.id.button);
        assertEquals("Unlock landscape", button.getText().toString());

        // For a locked landscape the button opens the unlock dialog instead of finishing the card.
        button.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Unlock landscape", shadowOf(dialog).getTitle().toString());
        assertFalse(card.isFinishing());
    }

    @Test
    public void shareSendsTheLinkAndACoverFileFromTheShareCache() {
        ActivityController<LandscapeCardActivity> controller = open(LandscapeConstantKt.ID_LANDSCAPE_DEFAULT);
        LandscapeCardActivity card = controller.get();
        // The provider on the card as owner returns the same view model that the card uses, so the
        // test can wait for its data.
        CardViewModel model = new androidx.lifecycle.ViewModelProvider(card).get(CardViewModel.class);
        // Sharing needs the cover bitmap, so the test waits until the card data holds one.
        await(() -> model.getCardData().getValue() != null && model.getCardData().getValue().getBitmap() != null);

        shadowOf(card).clickMenuItem(R.id.action_share);
        // The share starts its activity asynchronously; peek waits without consuming the intent,
        // and the next call takes it.
        await(() -> shadowOf(card).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent in EXTRA_INTENT: text with the landscape's link and
        // the cover as a stream.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(LandscapeServer.resolvePhotoLandscapeUrl("village")));
        Uri cover = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The cover goes out through the app's file provider as a JPEG written to
        // share/village_cover.jpg in the external cache, and the file must not be empty.
        assertEquals("yo.app.fileprovider", cover.getAuthority());
        assertEquals("image/jpeg", send.getType());
        File file = new File(new File(card.getExternalCacheDir(), "share"), "village_cover.jpg");
        assertTrue(file.length() > 0);
    }

    @Test
    public void withTheLandscapeServerDownTheBuiltInLandscapeShowsItsPlaceholderCover() throws Exception {
        int closedPort;
        // Binding to port 0 gets a free port and closing the socket frees it, so nothing listens
        // there when the card connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("landscape.server.url", "http://127.0.0.1:" + closedPort + "/landscape");
        LandscapeCardActivity card = open(NativeLandscapeIds.ID_LANDSCAPE_SEASIDE).get();
        ImageView cover = (ImageView) ((ViewGroup) card.findViewById(R.id.card_fragment)).getChildAt(0);
        // The cover is the first child of card_fragment; the test passes once it has any drawable,
        // even though the server is down.
        await(() -> cover.getDrawable() != null);
    }

    @Test
    public void anOwnLandscapeHasItsManifestNameAtTheFirstOpeningAfterAStart() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "landscapes/pond");
        // Asserting mkdirs makes the test fail if the folder already exists.
        assertTrue(dir.mkdirs());
        Files.write(new File(dir, "manifest.json").toPath(), "{\"name\": \"Garden pond\"}".getBytes());
        String id = Uri.fromFile(dir).toString();
        LandscapeInfoEntity entity = new LandscapeInfoEntity();
        entity.landscapeId = id;
        // The entity is stored in the options database before YoHost.start, so the start loads it
        // as a known landscape.
        OptionsDatabase.geti().landscapeDao().insertAll(entity);
        YoHost.start(RuntimeEnvironment.getApplication());

        LandscapeCardActivity card = open(id).get();
        // The title already holds the manifest's name on this first opening, without a wait.
        assertEquals("Garden pond", card.getTitle().toString());
        shadowOf(card).clickMenuItem(R.id.action_delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The delete confirmation quotes that name.
        assertEquals("Delete landscape \"Garden pond\"?", shadowOf(confirm).getMessage().toString());
    }

    @Test
    public void deleteOfAnOwnLandscapeRemovesItAndEndsWithDeleted() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "landscapes/mine");
        assertTrue(dir.mkdirs());
        Files.write(new File(dir, "manifest.json").toPath(), "{\"name\": \"My garden\"}".getBytes());
        // The photo is copied from the app's bundled valley cover, relative to the working
        // directory.
        Files.copy(new File("src/main/assets/landscape/cover/valley.jpg").toPath(), new File(dir, "photo.jpg").toPath());
        String id = Uri.fromFile(dir).toString();
        // This one is registered straight in the collection, with no database entry and no host
        // start.
        LandscapeInfoCollection.geti().put(new LandscapeInfo(id));
        LandscapeCardActivity card = open(id).get();
        // The manifest loads later; the null check avoids reading the name before it exists, and
        // String.valueOf(null) gives "null", which does not match.
        await(() -> "My garden".equals(String.valueOf(LandscapeInfoCollection.geti().get(id).getManifest() == null
                ? null : LandscapeInfoCollection.geti().get(id).getManifest().name)));

        shadowOf(card).clickMenuItem(R.id.action_delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One idle pass lets the work posted by the confirmation run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        // The folder and the collection entry are both gone, and the card ends with result code 11
        // and a result intent.
        assertFalse(dir.exists());
        assertNull(LandscapeInfoCollection.geti().get(id));
        assertEquals(11, shadowOf(card).getResultCode());
        assertNotNull(shadowOf(card).getResultIntent());
    }
}
