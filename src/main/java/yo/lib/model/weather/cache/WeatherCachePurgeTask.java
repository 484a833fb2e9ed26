/*
 * Runs in the background and returns early when the cache directory is absent or cannot be listed.
 * Otherwise it compares each file's modification age against MS_TO_LIVE.
 */
package yo.lib.model.weather.cache;

import java.io.File;
import java.io.FileFilter;

import app.log.Logger;
import rs.lib.mp.background.BackgroundTask;

import yo.lib.model.weather.WeatherManager;

/**
 * Looks for cached weather files older than {@link #MS_TO_LIVE} and logs them.
 */
public final class WeatherCachePurgeTask extends BackgroundTask<Object> {
    private static final String LOG_TAG = "WeatherCachePurgeTask";
    /**
     * 604800000 ms is 7 days: 7 × 24 × 3600 × 1000.
     */
    public static final long MS_TO_LIVE = 604800000;
    public static final Companion Companion = new Companion();

    @Override
    protected void doRun() {
        Logger.debug(LOG_TAG, "doRun");
        File cacheDir = new File(WeatherManager.Companion.geti().getWeatherCachePath());
        if (!cacheDir.exists()) {
            return;
        }
        File[] files = cacheDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().endsWith(".json");
            }
        });
        if (files == null) {
            return;
        }
        Logger.info(LOG_TAG, "run: " + files.length + " files found");
        for (File file : files) {
            // Age is measured from lastModified, not access time; a file stamped 8 days ago gives
            // about 691200000 ms, which is above the limit.
            long timeSinceAccess = System.currentTimeMillis() - file.lastModified();
            if (timeSinceAccess > MS_TO_LIVE) {
                Logger.info(LOG_TAG, "run: removing " + file.getName());
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
