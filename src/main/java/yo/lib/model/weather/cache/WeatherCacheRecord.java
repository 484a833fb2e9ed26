/*
 * Holds one cached weather answer and decides how fresh it is: isUpdated compares the download
 * time plus the server's max age with the current time, and getNextDownloadIntervalSec plans the
 * next download. toJson and readJson round-trip the header, while the weather body goes through a
 * subclass's abstract writeWeatherJson and doReadWeatherJson. clone builds the subclass copy with
 * createCopy and then copies the header onto it.
 */
package yo.lib.model.weather.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.RsError;
import rs.lib.mp.json.JsonHelper;
import rs.lib.mp.time.TimeUtil;

/**
 * A cached server answer for one location, request and provider: the header (download times,
 * max age, error, station) and the weather body that a subclass reads and writes. Its JSON form is
 * the header's keys plus "weather".
 */
public abstract class WeatherCacheRecord {
    public interface Callback {
        void run(WeatherCacheRecord record);
    }

    public final String locationId;
    public final String requestId;
    protected String myProviderId;
    public String sourceProviderId;
    public boolean isWeatherLoaded;
    public RsError error;
    /**
     * Boxed so that null can mean no download yet; readJson turns a stored 0 into null.
     */
    public Long downloadTime;
    public long successfulDownloadTime;
    public int expireAgeSec;
    public String stationId;
    public boolean isSavePending;

    public WeatherCacheRecord(String locationId, String requestId, String providerId) {
        this.locationId = locationId;
        this.requestId = requestId;
        this.myProviderId = providerId;
    }

    public String getProviderId() {
        return myProviderId;
    }

    public void setProviderId(String providerId) {
        myProviderId = providerId;
    }

    public long getDownloadTimeAsDate() {
        return downloadTime != null ? downloadTime : 0L;
    }

    /** No error, and the answer is younger than the max age the server gave. */
    public boolean isUpdated() {
        // expireAgeSec is multiplied by a long, so large ages don't overflow int. Example:
        // downloaded at 1,000,000 ms with a max age of 600 s, the record is fresh until now
        // reaches 1,600,000.
        return error == null && downloadTime != null
                && downloadTime + expireAgeSec * 1000L > TimeUtil.getNowGmt();
    }

    public abstract WeatherCacheRecord createCopy();

    public abstract void doReadWeatherJson(JsonObject json);

    public abstract void writeWeatherJson(Map<String, JsonElement> result);

    /**
     * Public entry for the body; subclasses implement only doReadWeatherJson.
     */
    public void readWeatherJson(JsonObject json) {
        doReadWeatherJson(json);
    }

    public JsonObject toJson() {
        Map<String, JsonElement> map = new LinkedHashMap<>();
        JsonHelper.putString(map, "locationId", locationId);
        JsonHelper.putString(map, "requestId", requestId);
        JsonHelper.putString(map, "providerId", myProviderId);
        JsonHelper.putString(map, "sourceProviderId", sourceProviderId);
        JsonHelper.putString(map, "stationId", stationId);
        // A null download time writes no key; readJson then reads the default 0 and restores null.
        if (downloadTime != null) JsonHelper.putLong(map, "downloadTime", downloadTime);
        JsonHelper.putLong(map, "successfulDownloadTime", successfulDownloadTime);
        JsonHelper.putInt(map, "expireAgeSec", expireAgeSec);
        if (error != null) {
            Map<String, JsonElement> errorMap = new LinkedHashMap<>();
            JsonHelper.putString(errorMap, "id", error.getId());
            JsonHelper.putString(errorMap, "message", error.getMessage());
            JsonHelper.putObject(map, "error", new JsonObject(errorMap));
        }
        Map<String, JsonElement> weather = new LinkedHashMap<>();
        writeWeatherJson(weather);
        JsonHelper.putObject(map, "weather", new JsonObject(weather));
        return new JsonObject(map);
    }

    public void readJson(JsonObject json) {
        // locationId and requestId are final and come from the constructor, so their keys are
        // written but not read back.
        myProviderId = JsonHelper.getString(json, "providerId");
        sourceProviderId = JsonHelper.getString(json, "sourceProviderId");
        stationId = JsonHelper.getString(json, "stationId");
        long time = JsonHelper.getLongOr(json, "downloadTime", 0L);
        downloadTime = time != 0L ? time : null;
        successfulDownloadTime = JsonHelper.getLongOr(json, "successfulDownloadTime", 0L);
        expireAgeSec = JsonHelper.getIntOr(json, "expireAgeSec", 0);
        JsonObject errorJson = JsonHelper.getObject(json, "error");
        // Any error object present restores an RsError, which keeps isUpdated false.
        error = errorJson == null ? null
                : new RsError(JsonHelper.getString(errorJson, "id"), JsonHelper.getString(errorJson, "message"));
        readWeatherJson(JsonHelper.getObject(json, "weather"));
    }

    /** A copy of the record with the same header. */
    @Override
    public WeatherCacheRecord clone() {
        // createCopy supplies the subclass instance and the header is copied onto it here;
        // isSavePending is not copied.
        WeatherCacheRecord r = createCopy();
        r.myProviderId = myProviderId;
        r.sourceProviderId = sourceProviderId;
        r.isWeatherLoaded = isWeatherLoaded;
        r.error = error;
        r.downloadTime = downloadTime;
        r.successfulDownloadTime = successfulDownloadTime;
        r.expireAgeSec = expireAgeSec;
        r.stationId = stationId;
        return r;
    }

    /**
     * Static wrapper around the instance clone().
     */
    public static WeatherCacheRecord clone(WeatherCacheRecord r) {
        return r.clone();
    }

    @Override
    public String toString() {
        // Only the class name, so logs show the record type without the weather body.
        return getClass().getSimpleName();
    }

    public String getLocationId() {
        return locationId;
    }

    /** Null until a download (successful or not) was recorded. */
    public Long getDownloadTime() {
        return downloadTime;
    }

    /** Seconds from the download to the next one: the server's max age, 10 min when it gave none. */
    public int getNextDownloadIntervalSec() {
        // Zero or negative ages fall back to 600 s: expireAgeSec 0 gives 600, and 1800 gives 1800.
        return expireAgeSec > 0 ? expireAgeSec : 600;
    }
}
