/*
 * doRun fetches the manifest text and parses it with Gson into the task's result. doFinish runs
 * after it and puts that manifest on the LandscapeInfo in the shared LandscapeInfoCollection that
 * has the same url. The url is both the landscape id and the collection key, and it decides
 * between an HTTP GET and a disk read.
 */
package yo.lib.gl.stage.landscape;

import android.net.Uri;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.Request;
import okhttp3.Response;
import rs.lib.mp.task.AsyncTask;
import rs.lib.mp.task.TaskEvent;
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView;
import rs.lib.mp.network.OkHttpClientProvider;

/**
 * Loads the manifest of a landscape (from the landscape server, or the manifest.json in a local
 * landscape's folder) into the landscape's info in LandscapeInfoCollection, which gets one if it
 * had none.
 */
public class LandscapeManifestLoadTask extends AsyncTask<LandscapeManifest> {
    private final String url;

    public LandscapeManifestLoadTask(String url) {
        this.url = url;
    }

    @Override
    protected void doRun() {
        try {
            setResult(new Gson().fromJson(read(), LandscapeManifest.class));
        } catch (IOException e) {
            // I/O and HTTP failures become an unchecked exception whose message carries the url.
            throw new IllegalStateException("manifest of " + url + ": " + e.getMessage(), e);
        }
    }

    private String read() throws IOException {
        if (!LandscapeInfo.isRemote(url)) return readFile(url);
        // The download address is built from the last path part of the id and the file name, so
        // only that part of a remote id matters here.
        Request request = new Request.Builder().url(PhotoLandscapeView.createFileDownloadUri(url, "manifest.json")).build();
        try (Response response = OkHttpClientProvider.getClient().newCall(request).execute()) {
            // A non-2xx status is turned into an IOException, which doRun wraps in turn; the
            // response is closed either way by the try block.
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
            return response.body().string();
        }
    }

    /** The manifest.json in the folder of a local landscape. */
    static String readFile(String url) throws IOException {
        // The path of the url is taken as the landscape folder: a url with path /a/b gives
        // /a/b/manifest.json, read whole and decoded as UTF-8.
        return new String(Files.readAllBytes(new File(Uri.parse(url).getPath(), "manifest.json").toPath()), StandardCharsets.UTF_8);
    }

    @Override
    protected void doFinish(TaskEvent e) {
        // A failed run or a null manifest leaves the collection unchanged.
        if (!isSuccess() || getResult() == null) return;
        LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
        LandscapeInfo info = collection.get(url);
        if (info == null) {
            info = new LandscapeInfo(url);
            collection.put(info);
        }
        info.setManifest(getResult());
    }
}
