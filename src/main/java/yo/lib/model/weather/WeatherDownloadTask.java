/*
 * Builds a weather server URL from a WeatherRequest, downloads JSON from it and accepts the reply
 * only if it is an object with a non-blank weather/updateTime value. The WeatherManager singleton
 * is told when the task starts, before the inherited start runs. It is told again after the
 * inherited finish handling, so it sees each download by its request. Companion.createUrl runs
 * inside the super constructor call, before any field is set, so it may depend only on the request
 * argument and static WeatherApi settings.
 */
package yo.lib.model.weather;

import java.util.HashMap;
import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.DebugFlags;
import app.log.Logger;
import rs.lib.mp.RsError;
import rs.lib.mp.collections.KeyValueMap;
import rs.lib.mp.json.JsonDownloadTask;
import rs.lib.mp.json.JsonHelper;
import rs.lib.mp.locale.Localizer;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.text.CacheBuster;
import rs.lib.mp.util.Util;
import app.res.weather.server.api.WeatherApi;

/**
 * Downloads weather for a {@link WeatherRequest} from the server and reports start and finish to the WeatherManager.
 */
public final class WeatherDownloadTask extends JsonDownloadTask {
    public static final Companion Companion = new Companion();
    private static final String ARG_CITEM = "citem";
    private static final String ARG_REQUEST = "request";
    private final WeatherRequest request;

    public WeatherDownloadTask(WeatherRequest request) {
        super(Companion.createUrl(request));
        setManual(request.manual);
        this.request = request;
    }

    @Override
    protected void doFinish(TaskEvent e) {
        super.doFinish(e);
        WeatherManager.Companion.geti().handleWeatherDownloadTaskFinish(this);
    }

    @Override
    protected void doJsonComplete() {
        JsonElement json = getJson();
        // A null parse result is thrown as an exception rather than reported through errorFinish,
        // unlike a non-object reply.
        if (json == null) {
            throw new IllegalStateException("Required value was null.");
        }
        if (!(json instanceof JsonObject)) {
            IllegalStateException error = new IllegalStateException("Not a json object");
            Logger.error(error);
            errorFinish(new RsError("error", Localizer.get("Error"), "Not a json object"));
            return;
        }
        // Reads the value field of the weather/updateTime object; a value that is blank after
        // trimming is rejected below.
        String updateTimeString = JsonHelper.getString(JsonHelper.getObject((JsonObject) json, "weather/updateTime"), "value");
        if (Util.isBlank(Util.trim(updateTimeString))) {
            Logger.info("updateTimeString", updateTimeString);
            Logger.info("url", getUrl());
            IllegalStateException error = new IllegalStateException("updateTime missing");
            // With debug flags on, a missing timestamp throws at once; otherwise it is logged and
            // the task ends with a localized update error.
            if (DebugFlags.enabled) {
                throw error;
            } else {
                Logger.error(error);
                errorFinish(new RsError("error", Localizer.get("Update error")));
                return;
            }
        }
        done();
    }

    @Override
    protected void doStart() {
        Logger.print("WeatherDownloadTask.doStart(), request...\n" + this.request);
        // The manager is notified before super.doStart, so it registers the task before the
        // inherited start logic runs.
        WeatherManager.Companion.geti().handleWeatherDownloadTaskStart(this);
        super.doStart();
    }

    public final WeatherRequest getRequest() {
        return this.request;
    }

    public static final class Companion {

        private String createUrl(WeatherRequest request) {
            String requestId = request.getRequestId();
            String locationId = request.getLocationId();
            String providerId = request.getProviderId();
            String stationId = request.getStationId();
            // Parameters go in a fixed order: request and location, optional provider and station,
            // request params plus cache flags, extra params, version, background, citem, output
            // format, manual, then the endpoint tail. For example, request current, location L and
            // provider P, with ignoreHttpCache off, version 0 and nothing else set, give
            // endpoint?request=current&location=L&provider=P&output=json&format=2 plus the tail.
            String url = WeatherApi.endpoint.getUrl() + "?" + WeatherDownloadTask.ARG_REQUEST + "=" + requestId + "&location=" + locationId;
            if (providerId != null) {
                url = url + "&provider=" + providerId;
            }
            if (stationId != null) {
                url = url + "&station=" + stationId;
            }
            // Copied into a new HashMap so the cache flags can be added without changing
            // request.params; HashMap iteration order is unspecified, so these pairs may come in
            // any order.
            Map<String, String> map = new HashMap<>();
            map.putAll(request.params);
            if (request.getIgnoreServerCache()) {
                map.put("force_update", "true");
            }
            if (request.getIgnoreHttpCache()) {
                map.put("no_cache", CacheBuster.next());
            }
            for (Map.Entry<String, String> entry : map.entrySet()) {
                url = url + "&" + entry.getKey() + "=" + entry.getValue();
            }
            KeyValueMap<String, String> extraParams = WeatherApi.extraParams;
            for (String key : extraParams.getKeys()) {
                String valueString = extraParams.get(key);
                // An extra param whose value is null is written as a bare key, e.g. &debug rather
                // than &debug=value.
                url = url + (valueString != null ? "&" + key + "=" + valueString : "&" + key);
            }
            int version = WeatherApi.version;
            // A version of 0 means no version parameter is sent.
            if (version != 0) {
                url = url + "&version=" + version;
            }
            if (request.background) {
                url = url + "&background";
            }
            if (request.clientItem != null) {
                url = url + "&" + WeatherDownloadTask.ARG_CITEM + "=" + request.clientItem;
            }
            url = url + "&output=json&format=2";
            if (request.manual) {
                url = url + "&manual";
            }
            return url + WeatherApi.endpoint.getTail();
        }

        private Companion() {
        }
    }
}
