/*
 * Tests the sky eraser under Robolectric with native graphics, using a stub prediction server
 * started for each test. The cases are the server's sky mask for a synthetic photo, the HSV
 * tolerances HsvRange picks, and the full edit flow. In that flow a landscape card opens the
 * eraser, the sky and a tapped colour turn magenta, and saving writes a mask and returns the
 * landscape to the card. When nothing listens at the server URL, an error message appears and the
 * photo is left unerased. The synthetic 80 x 60 photo has known colour regions, so single pixels
 * can be checked in each one.
 */
package yo.skyeraser.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.web.SkyEraserService;
import yo.app.R;
import yo.host.ui.landscape.card.LandscapeCardActivity;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.skyeraser.colorkill.HsvRange;
import yo.stubs.server.SkyEraserServerStub;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SkyEraserTest {
    /**
     * Sky, grass and soil colours that fill the synthetic photo.
     */
    private static final int SKY = Color.rgb(110, 170, 240), GRASS = Color.rgb(70, 140, 50), SOIL = Color.rgb(130, 80, 40);
    private SkyEraserServerStub server;

    @Before
    public void startServer() {
        server = SkyEraserServerStub.start();
        // A trailing slash is stripped from the stub's URL before it is stored in the property.
        System.setProperty("skyeraser.server.url", server.getUrl().replaceAll("/$", ""));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** 80 x 60: sky in the top half, grass bottom left and soil bottom right. */
    private static Bitmap photo() {
        int[] pixels = new int[80 * 60];
        // Indices below 80 * 30 = 2400 are the top 30 rows. Below that, columns 0 to 39 are grass
        // and 40 to 79 are soil.
        for (int i = 0; i < pixels.length; i++) pixels[i] = i < 80 * 30 ? SKY : i % 80 < 40 ? GRASS : SOIL;
        return Bitmap.createBitmap(pixels, 80, 60, Bitmap.Config.ARGB_8888);
    }

    private static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(10);
        }
    }

    /** A landscape of the user's own: a folder with the photo. */
    private static String ownLandscape() throws IOException {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "landscapes/own");
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, SkyEraserActivity.PHOTO_FILE))) {
            // Saved as JPEG, so stored colours may shift slightly; the tests compare shown pixels
            // only against MAGENTA, never against the exact photo colours.
            photo().compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // The folder's file URI serves as the landscape id throughout the test.
        return Uri.fromFile(dir).toString();
    }

    private static ActivityController<SkyEraserActivity> open(String url) {
        Intent intent = new Intent(SkyEraserActivity.ACTION_OPEN_LANDSCAPE, Uri.parse(url));
        intent.setClass(RuntimeEnvironment.getApplication(), SkyEraserActivity.class);
        // setup drives the activity through create, start and resume.
        return Robolectric.buildActivity(SkyEraserActivity.class, intent).setup();
    }

    private static String message(Activity activity) {
        return ((TextView) activity.findViewById(R.id.sky_eraser_message)).getText().toString();
    }

    private static Bitmap shown(Activity activity) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.sky_eraser_photo)).getDrawable()).getBitmap();
    }

    private static void tap(Activity activity, int x, int y) {
        ImageView view = activity.findViewById(R.id.sky_eraser_photo);
        float[] point = {x, y};
        // Maps bitmap coordinates through the image matrix to view coordinates, so the tap lands
        // on pixel (x, y) however the image is scaled.
        view.getImageMatrix().mapPoints(point);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, point[0], point[1], 0));
    }

    @Test
    public void predictionOfTheServerIsTheBlueTopHalf() {
        // predict is called directly and its mask checked on this thread.
        Bitmap mask = new SkyEraserService().predict(photo());

        assertNotNull(mask);
        assertEquals(80, mask.getWidth());
        // White marks sky and black marks ground. (60, 25) sits just above the sky edge at row 30.
        assertEquals(Color.WHITE, mask.getPixel(20, 10));
        assertEquals(Color.WHITE, mask.getPixel(60, 25));
        assertEquals(Color.BLACK, mask.getPixel(20, 45));
        assertEquals(Color.BLACK, mask.getPixel(60, 45));
    }

    @Test
    public void hsvRangeOfGreyLowAndHighSaturation() {
        HsvRange range = new HsvRange(10);
        range.setPixel(Color.rgb(128, 128, 128));
        // grey: any hue, saturation from 0
        assertArrayEquals(new float[] {0, 0, 0.35f}, range.getMinHsv(), 0.01f);
        assertArrayEquals(new float[] {360, 0.06f, 0.65f}, range.getMaxHsv(), 0.01f);

        // low saturation (h 30, s 0.1): hue +-40, saturation +-0.05
        range.setPixel(Color.rgb(200, 190, 180));
        // Here v = 200/255 ≈ 0.78 and s = (200 - 180) / 200 = 0.1. Hue 30 ± 40 gives -10 to 70,
        // and -10 is clamped to 0. Value ± 0.15 gives 0.63 to 0.93.
        assertArrayEquals(new float[] {0, 0.05f, 0.63f}, range.getMinHsv(), 0.01f);
        assertArrayEquals(new float[] {70, 0.15f, 0.93f}, range.getMaxHsv(), 0.01f);

        // saturated (h 216, s 1): hue +-20, saturation +-0.2
        range.setPixel(Color.rgb(0, 102, 255));
        // Here v = 1, and ranges are clamped at 1. Hue = 60 * (4 - 102/255) = 216, so ± 20 gives
        // 196 to 236.
        assertArrayEquals(new float[] {196, 0.8f, 0.85f}, range.getMinHsv(), 0.01f);
        assertArrayEquals(new float[] {236, 1, 1}, range.getMaxHsv(), 0.01f);
    }

    @Test
    public void editFromTheCardErasesTheSkyAndATappedColourAndTheCardTakesTheSavedLandscape() throws Exception {
        String url = ownLandscape();
        // Registered so the card can find the landscape by its URL.
        LandscapeInfoCollection.geti().put(new LandscapeInfo(url));
        Intent cardIntent = new Intent(RuntimeEnvironment.getApplication(), LandscapeCardActivity.class)
                .putExtra(LandscapeCardActivity.EXTRA_LANDSCAPE_ID, url)
                .putExtra(LandscapeCardActivity.EXTRA_LOCATION_NAME, "London");
        LandscapeCardActivity card = Robolectric.buildActivity(LandscapeCardActivity.class, cardIntent).setup().get();

        shadowOf(card).clickMenuItem(R.id.action_edit);
        // The card's edit action only records the started intent, so the test builds the eraser
        // activity from it by hand.
        Intent started = shadowOf(card).getNextStartedActivity();
        assertEquals(SkyEraserActivity.ACTION_OPEN_LANDSCAPE, started.getAction());
        assertEquals(url, started.getDataString());
        SkyEraserActivity activity = Robolectric.buildActivity(SkyEraserActivity.class, started).setup().get();
        // The hint replaces the first message once the prediction is shown; after that, the sky
        // pixels are magenta and the grass is not.
        await(() -> message(activity).equals(activity.getString(R.string.sky_eraser_hint)));
        assertEquals(Color.MAGENTA, shown(activity).getPixel(20, 10));
        assertNotEquals(Color.MAGENTA, shown(activity).getPixel(20, 45));

        // Tapping a grass pixel erases the grass colour as well, while the soil is left as it was.
        tap(activity, 20, 45);
        assertEquals(Color.MAGENTA, shown(activity).getPixel(20, 45));
        assertNotEquals(Color.MAGENTA, shown(activity).getPixel(60, 45));

        activity.findViewById(R.id.sky_eraser_save).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(url, result.getDataString());
        Bitmap mask;
        // The mask is read from the landscape folder, where saving wrote it: sky and tapped grass
        // are white, soil is black.
        try (InputStream in = new FileInputStream(new File(Uri.parse(url).getPath(), SkyEraserActivity.MASK_FILE))) {
            mask = BitmapFactory.decodeStream(in);
        }
        assertEquals(Color.WHITE, mask.getPixel(20, 10));
        assertEquals(Color.WHITE, mask.getPixel(20, 45));
        assertEquals(Color.BLACK, mask.getPixel(60, 45));
        // Saving gives the landscape info a positive timestamp.
        assertTrue(LandscapeInfoCollection.geti().get(url).getTimestamp() > 0);

        // the card takes the edited landscape in place and ends with "edited"
        shadowOf(card).receiveResult(started, Activity.RESULT_OK, result);
        assertFalse(card.isFinishing());
        card.onBackPressed();
        assertTrue(card.isFinishing());
        assertEquals(12, shadowOf(card).getResultCode());
    }

    @Test
    public void serverDownLeavesThePhotoWithAnError() throws Exception {
        int port;
        // Binding port 0 finds a free port; closing the socket at once leaves nothing listening
        // there, so connecting to it fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("skyeraser.server.url", "http://127.0.0.1:" + port);
        SkyEraserActivity activity = open(ownLandscape()).get();

        await(() -> message(activity).equals(activity.getString(R.string.sky_eraser_error)));
        // With no prediction, the sky pixel is left unerased.
        assertNotEquals(Color.MAGENTA, shown(activity).getPixel(20, 10));
    }
}
