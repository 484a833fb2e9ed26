package yo.lib.model.weather.cache;

import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonDownloadTask;

import rs.lib.mp.event.AnimationEvent;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.task.Task;
import rs.lib.mp.thread.ThreadManager;

import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;

/**
 * Finds the cache record for a request in memory or loads it from disk.
 */
public final class WeatherCacheRecordLoadTask extends Task {
    public static final Companion Companion = new Companion();
    private WeatherCacheRecord record;
    private final WeatherRequest request;

    public WeatherCacheRecordLoadTask(WeatherRequest request) {
        super();
        // Runs on the main thread controller.
        setThreadController(ThreadManager.getMainController());
        setName("WeatherLoadFromCacheTask, request=" + request.getRequestId());
        setLabel("Updating weather");
        this.request = request;
        WeatherCache cache = WeatherManager.Companion.geti().getCache();
        // Looked up at construction so doNeed can report the task as unneeded when the record is
        // already in memory.
        this.record = cache.getRecord(this.request, false);
    }

    private final void onRecordTaskFinish() {
        // Reached from the load listener; a cancelled task stops here without calling done.
        if (isCancelled()) {
            return;
        }
        done();
    }

    @Override
    protected boolean doNeed() {
        return this.record == null;
    }

    @Override
    protected void doStart() {
        final WeatherCache weatherCache = WeatherManager.Companion.geti().getCache();
        // Looked up again because the cache may have gained the record between construction and
        // start.
        WeatherCacheRecord weatherCacheRecord = weatherCache.getRecord(this.request, false);
        this.record = weatherCacheRecord;
        if (weatherCacheRecord != null) {
            done();
            return;
        }
        // The provider part comes from resolveServerProviderId, so a request without a forced
        // provider uses the one its location's server info gives.
        String fileName = WeatherCache.Companion.createCacheFileName(this.request.getLocationId(), this.request.getRequestId(), this.request.resolveServerProviderId());
        final JsonDownloadTask loadTask = new JsonDownloadTask("cache://weather/" + fileName);
        loadTask.setNoFileOk(true);
        loadTask.onFinishSignal.add(new EventListener<AnimationEvent>() {
            @Override
            public void onEvent(AnimationEvent event) {
                JsonObject mpJson = loadTask.getMpJson();
                // With no JSON the task finishes and record stays null.
                if (mpJson == null) {
                    WeatherCacheRecordLoadTask.this.onRecordTaskFinish();
                    return;
                }
                WeatherCacheRecord cacheRecord = WeatherCacheRecordLoadTask.Companion.buildCacheRecord(WeatherCacheRecordLoadTask.this.getRequest());
                cacheRecord.readJson(mpJson);
                // Stored in the shared cache before done, so later cache lookups and this task's
                // getRecord both see it.
                weatherCache.putRecord(cacheRecord);
                WeatherCacheRecordLoadTask.this.record = cacheRecord;
                WeatherCacheRecordLoadTask.this.onRecordTaskFinish();
            }
        });
        loadTask.start();
    }

    public final WeatherCacheRecord getRecord() {
        return this.record;
    }

    public final WeatherRequest getRequest() {
        return this.request;
    }

    public static final class Companion {
        private Companion() {
        }

        public static WeatherCacheRecord buildCacheRecord(WeatherRequest request) {
            String locationId = request.getLocationId();
            String requestId = request.getRequestId();
            String providerId = request.resolveServerProviderId();
            String requestType = request.getRequestId();
            int hashCode = requestType.hashCode();
            // The hash checks only narrow the choice; each is confirmed with equals on the
            // matching constant, so any other id ends in IllegalArgumentException. current gives a
            // CurrentWeatherRecord, while forecast and nowcasting both give a
            // ForecastWeatherRecord.
            if (hashCode != -1409255251) {
                if (hashCode != 466733563) {
                    if (hashCode == 1126940025 && requestType.equals(WeatherRequest.CURRENT)) {
                        return new CurrentWeatherRecord(locationId, requestId, providerId);
                    }
                    throw new IllegalArgumentException("Unknown request id " + request.getRequestId());
                } else if (requestType.equals(WeatherRequest.FORECAST)) {
                    return new ForecastWeatherRecord(locationId, requestId, providerId);
                } else {
                    throw new IllegalArgumentException("Unknown request id " + request.getRequestId());
                }
            } else if (requestType.equals(WeatherRequest.NOWCASTING)) {
                return new ForecastWeatherRecord(locationId, requestId, providerId);
            } else {
                throw new IllegalArgumentException("Unknown request id " + request.getRequestId());
            }
        }
    }
}
