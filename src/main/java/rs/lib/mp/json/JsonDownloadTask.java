/*
 * doStart() hands load() to the shared worker pool, then posts the text or error to the main
 * thread, where onLoad() parses it. onLoad() first checks isFinished(), so a task cancelled while
 * loading drops its result. A parsed object goes to doJsonReady(), and doJsonComplete() is then
 * called for any parsed document. By default doJsonComplete() calls done(), and subclasses
 * override these two hooks to read the result or to delay finishing.
 */
package rs.lib.mp.json;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import rs.lib.mp.RsError;
import rs.lib.mp.background.BackgroundTask;
import rs.lib.mp.file.FileSystem;
import rs.lib.mp.locale.Localizer;
import rs.lib.mp.task.Task;
import rs.lib.mp.thread.ThreadController;
import rs.lib.mp.thread.ThreadManager;
import rs.lib.mp.network.OkHttpClientProvider;

/**
 * Loads a JSON document from an http(s) URL or from "cache://path" (a file under the
 * FileSystem root) on a worker thread, then parses it on the main thread. A failed load, an HTTP
 * error status or text that is not JSON finishes the task with an error.
 */
public class JsonDownloadTask extends Task {
    private static final String CACHE_SCHEME = "cache://";

    private final String url;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private boolean manual;
    private boolean noFileOk;
    private JsonElement json;
    /**
     * Raw loaded text, kept for debugGetData(); it is set before parsing, so it holds the text
     * even when parsing fails, and it is null for a missing cache file.
     */
    private String data;

    public JsonDownloadTask(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public boolean isManual() {
        return manual;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }

    /** A missing cache file then finishes the task with no JSON and no error. */
    public void setNoFileOk(boolean noFileOk) {
        this.noFileOk = noFileOk;
    }

    public JsonElement getJson() {
        return json;
    }

    /**
     * Returns null when the top level is an array or a primitive, or before a document has loaded.
     */
    public JsonObject getMpJson() {
        return json instanceof JsonObject ? (JsonObject) json : null;
    }

    public String debugGetData() {
        return data;
    }

    @Override
    protected void doStart() {
        ThreadController main = ThreadManager.getMainController();
        BackgroundTask.WORKERS.execute(() -> {
            String text = null;
            RsError error = null;
            try {
                text = load();
            } catch (IOException e) {
                // A missing cache file (FileNotFoundException) and a non-2xx HTTP status both land
                // here, with e.toString() kept as the details.
                error = new RsError("loadError", Localizer.get("Error"), e.toString());
            }
            // Copied into effectively final locals because the lambda posted to main cannot
            // capture the reassigned text and error.
            String loaded = text;
            RsError failure = error;
            main.post(() -> onLoad(loaded, failure));
        });
    }

    private String load() throws IOException {
        if (url.startsWith(CACHE_SCHEME)) {
            // getRootPath() throws IllegalStateException if the root has not been set yet.
            File file = new File(FileSystem.instance.getRootPath(), url.substring(CACHE_SCHEME.length()));
            if (!file.exists()) {
                // Null text tells onLoad() that the file is missing, and onLoad() then finishes
                // successfully without JSON.
                if (noFileOk) return null;
                throw new FileNotFoundException(file.getPath());
            }
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
        // execute() blocks until the response arrives, which is why this runs on a worker thread;
        // try-with-resources closes the response.
        try (Response response = OkHttpClientProvider.getClient().newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                // For example, a 404 becomes an IOException with the message "HTTP 404 for <url>".
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            ResponseBody body = response.body();
            return body != null ? body.string() : "";
        }
    }

    private void onLoad(String text, RsError error) {
        // The task may have been cancelled or finished while the load ran; its result is then
        // ignored.
        if (isFinished()) return;
        if (error != null) {
            errorFinish(error);
            return;
        }
        data = text;
        if (text == null) {
            done();
            return;
        }
        json = JsonHelper.parseOrNull(text);
        if (json == null) {
            errorFinish(new RsError("parseError", Localizer.get("Error"), "Not JSON: " + url));
            return;
        }
        // Arrays and primitives skip doJsonReady() and go straight to doJsonComplete().
        if (json instanceof JsonObject) {
            doJsonReady((JsonObject) json);
        }
        doJsonComplete();
    }

    protected void doJsonReady(JsonObject json) {
    }

    /**
     * An override must finish the task itself, for example by calling done(); otherwise the task
     * stays running.
     */
    protected void doJsonComplete() {
        done();
    }
}
