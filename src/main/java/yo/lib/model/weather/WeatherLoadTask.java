package yo.lib.model.weather;

import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.TaskFinishEvent;

import yo.lib.model.weather.cache.WeatherCacheRecord;
import yo.lib.model.weather.cache.WeatherCacheRecordLoadTask;

/**
 * Gets the weather for a request: a cache record (memory or disk) that is still fresh answers it,
 * unless the request ignores the local cache; otherwise the weather is downloaded. The manager is
 * told when the task is launched and when it finishes.
 */
public class WeatherLoadTask extends Task {
    private final WeatherRequest request;
    private Task childTask;

    public WeatherLoadTask(WeatherRequest request) {
        this.request = request;
        setName("WeatherLoadTask, request=" + request.getLocationId() + "/" + request.getRequestId());
    }

    public WeatherRequest getRequest() {
        return request;
    }

    @Override
    protected void doStart() {
        // The manager is told first, on both the cache path and the download path.
        WeatherManager.Companion.geti().handleWeatherTaskLaunch(this);
        // A request that ignores the cache never reads it and always downloads.
        if (request.getIgnoreLocalCache()) {
            download();
            return;
        }
        WeatherCacheRecordLoadTask cacheTask = new WeatherCacheRecordLoadTask(request);
        childTask = cacheTask;
        cacheTask.onFinishSignal.add(e -> {
            // The child may finish after this task was cancelled or finished; then its result is
            // dropped.
            if (isFinished()) return;
            WeatherCacheRecord record = cacheTask.getRecord();
            // A record with an error or past its max age leads to a download.
            if (record != null && record.isUpdated()) {
                done();
            } else {
                download();
            }
        });
        cacheTask.start();
    }

    private void download() {
        WeatherDownloadTask downloadTask = new WeatherDownloadTask(request);
        childTask = downloadTask;
        downloadTask.onFinishSignal.add(e -> {
            if (isFinished()) return;
            if (downloadTask.getError() != null) errorFinish(downloadTask.getError());
            else done();
        });
        downloadTask.start();
    }

    @Override
    protected void doCancel() {
        // Only the child currently running is cancelled: the cache task or the download.
        if (childTask != null) childTask.cancel();
    }

    @Override
    protected void doFinish(TaskEvent e) {
        WeatherManager.Companion.geti().handleWeatherTaskFinish((TaskFinishEvent) e);
    }
}
