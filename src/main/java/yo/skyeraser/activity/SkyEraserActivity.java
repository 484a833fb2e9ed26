/*
 * Loads the landscape photo named by the intent's data, optionally runs it through
 * BitmapProcessor, and keeps its pixels with a same-sized mask that starts all black. The
 * prediction from SkyEraserService and each tap both set mask entries to SKY, and show() redraws
 * the photo with those pixels in ERASED. save() writes the unchanged pixels as JPEG, the mask as
 * PNG and the manifest as JSON into the landscape's folder, registers the landscape's info and
 * returns its URL. pixels, mask, width and height are shared by all these steps and are set only
 * when the photo loads.
 */
package yo.skyeraser.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import app.effects.BitmapProcessor;
import app.log.Logger;
import app.view.SkyEraserView;
import app.web.SkyEraserService;
import rs.lib.mp.background.BackgroundTask;
import yo.app.R;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.skyeraser.colorkill.HsvRange;

/**
 * The sky eraser, opened on a landscape (the intent's data is its URL) with either action: the
 * prediction server finds the sky of the landscape's photo, a tap erases the colour there too,
 * and Save writes the photo, its mask and the manifest as the user's own landscape (a folder). The result is RESULT_OK with
 * the saved landscape's URL as its data and EXTRA_EDITED set: the same URL for a landscape of the
 * user's own, a new one otherwise.
 */
public class SkyEraserActivity extends AppCompatActivity {
    public static final String ACTION_OPEN_LANDSCAPE = "yo.skyeraser.activity.ACTION_OPEN_LANDSCAPE";
    public static final String ACTION_OPEN_PROPERTIES = "yo.skyeraser.activity.ACTION_OPEN_PROPERTIES";
    public static final String EXTRA_EDITED = "edited";
    /** The files of a landscape of the user's own, in its folder. */
    public static final String PHOTO_FILE = "photo.jpg";
    public static final String MASK_FILE = "mask.png";
    public static final String MANIFEST_FILE = "manifest.json";
    /** The tolerance of the colour a tap picks, in percent. */
    private static final int TOLERANCE = 10;
    /**
     * Mask value for erased pixels; any other value in mask means the pixel is kept.
     */
    private static final int SKY = Color.WHITE;
    /** The colour the erased pixels show in. */
    private static final int ERASED = Color.MAGENTA;

    private SkyEraserView skyEraserView;
    private ImageView photoView;
    private TextView messageView;
    private String landscapeUrl;
    private int width;
    private int height;
    /**
     * The photo's ARGB pixels row by row: pixel (x, y) is at y * width + x.
     */
    private int[] pixels;
    /** SKY where the photo is erased, black elsewhere. */
    private int[] mask;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sky_eraser_activity);
        skyEraserView = new SkyEraserView(this);
        ((FrameLayout) findViewById(R.id.sky_eraser_stage)).addView(skyEraserView, 0,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        photoView = findViewById(R.id.sky_eraser_photo);
        messageView = findViewById(R.id.sky_eraser_message);
        landscapeUrl = getIntent().getData().toString();
        Logger.info("SkyEraserActivity", getIntent().getAction() + " " + landscapeUrl);

        Bitmap photo;
        // A read failure or an undecodable stream leaves photo null; the screen then shows only an
        // error message, with no touch or save handlers set.
        try (InputStream in = getContentResolver().openInputStream(photoUri(landscapeUrl))) {
            photo = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            photo = null;
        }
        if (photo == null) {
            messageView.setText(R.string.sky_eraser_photo_error);
            return;
        }
        if (BitmapProcessor.companion.isEnabled()) {
            photo = new BitmapProcessor(this).process(photo);
        }
        width = photo.getWidth();
        height = photo.getHeight();
        pixels = new int[width * height];
        photo.getPixels(pixels, 0, width, 0, 0, width, height);
        mask = new int[pixels.length];
        // Nothing is erased at first; only the prediction and taps turn entries to SKY.
        Arrays.fill(mask, Color.BLACK);
        show();
        photoView.setOnTouchListener((v, event) -> {
            // Only the lift of the finger erases, so one tap erases once; returning true keeps the
            // view receiving the gesture.
            if (event.getAction() == MotionEvent.ACTION_UP) eraseColorAt(event.getX(), event.getY());
            return true;
        });
        findViewById(R.id.sky_eraser_save).setOnClickListener(v -> save());
        predict(photo);
    }

    /** A local landscape is a folder with its photo in it; a content URL is the photo itself. */
    private static Uri photoUri(String url) {
        Uri uri = Uri.parse(url);
        return LandscapeInfo.isLocal(url) ? Uri.fromFile(new File(uri.getPath(), PHOTO_FILE)) : uri;
    }

    private void predict(Bitmap photo) {
        messageView.setText(R.string.sky_eraser_predicting);
        // A one-element array lets the background task hand its bitmap to the finish handler,
        // because the anonymous class cannot assign a local.
        Bitmap[] result = new Bitmap[1];
        BackgroundTask<Void> task = new BackgroundTask<Void>() {
            @Override
            protected void doRun() {
                result[0] = new SkyEraserService().predict(photo);
            }
        };
        task.onFinishSignal.add(event -> onPrediction(result[0]));
        task.start();
    }

    private void onPrediction(Bitmap predicted) {
        // The activity may be gone when the prediction arrives; in that case nothing is touched.
        if (isDestroyed()) return;
        if (predicted == null) {
            messageView.setText(R.string.sky_eraser_error);
            return;
        }
        int[] sky = new int[pixels.length];
        // The predicted bitmap is read with the photo's width and height, so it must be at least
        // that large.
        predicted.getPixels(sky, 0, width, 0, 0, width, height);
        for (int i = 0; i < sky.length; i++) {
            // Red above 127 marks sky: a predicted pixel with red 200 becomes SKY, while one with
            // red 100 leaves the mask as it was, so earlier erasures are kept.
            if (Color.red(sky[i]) > 127) mask[i] = SKY;
        }
        messageView.setText(R.string.sky_eraser_hint);
        show();
    }

    /** Erases the pixels in the HSV range around the colour under the view's point. */
    private void eraseColorAt(float x, float y) {
        float[] point = {x, y};
        Matrix inverse = new Matrix();
        // Inverting the image matrix maps view coordinates to bitmap pixels: with a scale of 2, a
        // touch at (100, 50) picks pixel (50, 25).
        photoView.getImageMatrix().invert(inverse);
        inverse.mapPoints(point);
        int px = (int) point[0], py = (int) point[1];
        // Touches outside the bitmap, such as on letterbox margins, do nothing.
        if (px < 0 || py < 0 || px >= width || py >= height) return;
        HsvRange range = new HsvRange(TOLERANCE);
        range.setPixel(pixels[py * width + px]);
        float[] min = range.getMinHsv(), max = range.getMaxHsv(), hsv = new float[3];
        // Every pixel of the whole photo whose hue, saturation and value lie within the range is
        // erased, not only the region around the touch.
        for (int i = 0; i < pixels.length; i++) {
            Color.colorToHSV(pixels[i], hsv);
            if (hsv[0] >= min[0] && hsv[0] <= max[0] && hsv[1] >= min[1] && hsv[1] <= max[1]
                    && hsv[2] >= min[2] && hsv[2] <= max[2]) {
                mask[i] = SKY;
            }
        }
        show();
    }

    private void show() {
        int[] shown = new int[pixels.length];
        // A fresh array is built each time, so pixels keeps the original colours for later taps
        // and for saving.
        for (int i = 0; i < shown.length; i++) shown[i] = mask[i] == SKY ? ERASED : pixels[i];
        photoView.setImageBitmap(Bitmap.createBitmap(shown, width, height, Bitmap.Config.ARGB_8888));
    }

    private void save() {
        if (pixels == null) return;
        String id = landscapeUrl;
        File dir;
        // A local landscape is overwritten in its own folder; any other gets a new folder named
        // with the current time in milliseconds, and that folder's file URL becomes its id.
        if (LandscapeInfo.isLocal(id)) {
            dir = new File(Uri.parse(id).getPath());
        } else {
            dir = new File(getFilesDir(), "landscapes/author_" + System.currentTimeMillis());
            id = Uri.fromFile(dir).toString();
        }
        dir.mkdirs();
        LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
        LandscapeInfo source = collection.get(landscapeUrl);
        // The manifest of the opened landscape is reused when it has one; otherwise an empty
        // manifest is saved.
        LandscapeManifest manifest = source != null && source.hasManifest() ? source.getManifest() : new LandscapeManifest();
        try (OutputStream photoOut = new FileOutputStream(new File(dir, PHOTO_FILE));
             OutputStream maskOut = new FileOutputStream(new File(dir, MASK_FILE));
             OutputStream manifestOut = new FileOutputStream(new File(dir, MANIFEST_FILE))) {
            Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, photoOut);
            Bitmap.createBitmap(mask, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, maskOut);
            manifestOut.write(new Gson().toJson(manifest).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // On a write error the activity stays open with a message; files written before the
            // failure remain.
            Logger.logException(e);
            messageView.setText(R.string.sky_eraser_save_error);
            return;
        }
        LandscapeInfo info = collection.get(id);
        // A new folder has no info yet, so one is created and added to the collection.
        if (info == null) {
            info = new LandscapeInfo(id);
            collection.put(info);
        }
        info.setManifest(manifest);
        // a change of the info stores the landscape's record
        info.setTimestamp(System.currentTimeMillis());
        setResult(RESULT_OK, new Intent().setData(Uri.parse(id)).putExtra(EXTRA_EDITED, true));
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The view is resumed after the activity and paused before it, mirroring the lifecycle
        // order.
        skyEraserView.onResume();
    }

    @Override
    protected void onPause() {
        skyEraserView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The view's resources are released before the activity is destroyed.
        skyEraserView.release();
        super.onDestroy();
    }
}
