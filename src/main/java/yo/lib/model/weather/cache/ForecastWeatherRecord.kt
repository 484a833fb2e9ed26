/*
 * Turns forecast or nowcasting JSON into an ordered chain of WeatherInterval objects and writes it
 * back in the same shape. readForecastJson and readNowcastingJson both lead to
 * readWeatherJsonImpl. It reads provider, link and update time from the body and reads the
 * interval array from a second object, which may be the body itself. Each interval ends where the
 * next one starts, and the last one ends at its own "finish" value. Interval objects are handed
 * out from a pool that grows as needed (myForecastIntervalCache with myForecastPointCacheTail), so
 * reads reuse objects that were already allocated.
 */
package yo.lib.model.weather.cache

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import app.data.entity.KeyedStringEntity
import app.data.entity.LongEntity

import rs.lib.mp.time.TimeRange
import rs.lib.mp.time.TimeUtil
import rs.lib.mp.ErrorReporter
import rs.lib.mp.json.JsonHelper
import app.log.Logger

import yo.lib.model.weather.WeatherInterval
import yo.lib.model.weather.WeatherUtil
import yo.lib.model.weather.part.WeatherLink

class ForecastWeatherRecord(locationId: String, requestId: String, providerId: String?) :
    WeatherCacheRecord(locationId, requestId, providerId) {
    /**
     * Intervals are kept in the order they are read, linked through next, and the whole list is
     * replaced by a read that yields at least one interval.
     */
    var intervals: MutableList<WeatherInterval> = ArrayList()

    /**
     * finish date time.
     */
    var finish: Long = 0
    var link: WeatherLink? = null
    /**
     * Stays null until the first read, then holds a fresh entity each time. Each parsed interval
     * gets its longValue, or 0 when it is absent.
     */
    private var myUpdateTime: LongEntity? = null

    /**
     * finish value as it came in json, we just keep it
     */
    private var finishDateString: String? = null
    /**
     * Spans from the first interval's start to the last interval's end. It is left unchanged when
     * either bound is undefined.
     */
    private var timeRange: TimeRange? = null

    /**
     * actual url used to get this forecast
     */
    var url: String? = null
    /**
     * Pool index of the next interval to hand out. Entries below it have already been given out.
     */
    private var myForecastPointCacheTail = 0
    private var myForecastIntervalCache = ArrayList<WeatherInterval>()

    /**
     * Each interval becomes an object with a "start" and its weather fields. Only the last one
     * also gets "finish", taken from finishDateString. For three intervals, only index 2 carries
     * "finish", which is where readWeatherJsonImpl looks for the last end.
     */
    private fun pointsToJsonList(result: MutableList<JsonElement>) {
        val n = intervals.size
        val last = n - 1
        for (i in 0 until n) {
            val point = intervals[i]
            val map = LinkedHashMap<String, JsonElement>()
            JsonHelper.putString(map, "start", TimeUtil.formatJsonDate(point.getStart()))
            point.weather.writeJson(map)
            if (i == last) {
                JsonHelper.putString(map, "finish", finishDateString)
            }
            result.add(JsonObject(map))
        }
    }

    /**
     * Returns early on a null body. When no interval array is found, url, provider, link and
     * update time are still replaced, but the intervals stay as they were and isWeatherLoaded is
     * not set.
     */
    private fun readWeatherJsonImpl(bodyJson: JsonObject?, errorJson: JsonObject?) {
        if (bodyJson == null) return
        url = (bodyJson["url"] as? JsonPrimitive)?.content
        val providerNode = JsonHelper.getObject(bodyJson, "provider")
        sourceProviderId = JsonHelper.getString(providerNode, "id")
        val linkNode = JsonHelper.getObject(bodyJson, "link")
        // link and myUpdateTime are replaced by new objects on every read, even when their JSON
        // nodes are missing.
        link = WeatherLink()
        link!!.readJson(linkNode)
        myUpdateTime = LongEntity()
        myUpdateTime!!.reflectJson(JsonHelper.getObject(bodyJson, "updateTime"))
        val intervalsJson = JsonHelper.getObject(errorJson, "intervals")
        val intervalArray = JsonHelper.getArray(intervalsJson, "interval")
        if (intervalArray == null) {
            return
        }
        val list = ArrayList<WeatherInterval>()
        var pointJson: JsonObject? = null
        var prevInterval: WeatherInterval? = null
        var startSet = true
        var size = intervalArray.size
        for (i in 0 until size) {
            // A non-object item throws ClassCastException. pointJson is assigned before the skip
            // checks, so it always ends up as the last array item, even when that item is skipped.
            pointJson = intervalArray[i] as JsonObject
            if (JsonHelper.getString(pointJson, "unknown") != null) {
                continue
            }
            // The pool slot is used before the start check, so an item with an undefined start
            // still advances the pool tail.
            val interval = requestForecastIntervalFromNode(pointJson)
            interval.requestId = requestId
            interval.updateTime = myUpdateTime?.longValue ?: 0
            if (TimeUtil.isUndefined(interval.getStart())) {
                continue
            }
            if (prevInterval != null) {
                // A gap over one day between starts is reported unless the provider is "owm". The
                // interval is kept either way.
                if (interval.getStart() - prevInterval.getStart() > TimeUtil.DAY_MS && providerId != "owm") {
                    ErrorReporter.reporter.setString("url", url)
                    ErrorReporter.reporter.setString("interval.start", TimeUtil.formatReadable(interval.getStart()))
                    ErrorReporter.reporter.setString("prevInterval.start", TimeUtil.formatReadable(prevInterval.getStart()))
                    ErrorReporter.reporter.setString("location", locationId)
                    ErrorReporter.reporter.setString("provider", providerId)
                    ErrorReporter.reporter.logException(IllegalStateException("unexpectedly long interval"))
                }
                // adjust previous interval end
                prevInterval.setEnd(interval.getStart())
                // When a start goes backwards, the previous interval would get end < start. It is
                // removed from the list, the case is reported and the interval before it ends
                // where this one starts.
                if (prevInterval.getEnd() < prevInterval.getStart()) {
                    list.remove(prevInterval)
                    ErrorReporter.reporter.setString("url", url)
                    ErrorReporter.reporter.setString("json", JsonHelper.toPrettyString(bodyJson))
                    ErrorReporter.reporter.setInt("index", i)
                    ErrorReporter.reporter.setString("provider", providerId)
                    ErrorReporter.reporter.setString("from", TimeUtil.formatReadable(prevInterval.getStart()))
                    ErrorReporter.reporter.setString("to", TimeUtil.formatReadable(prevInterval.getEnd()))
                    ErrorReporter.reporter.logException(IllegalStateException("ForecastWeatherRecord interval, from > to"))
                    // After the removal, the new last interval (or null when the list became
                    // empty) is stretched to this start instead.
                    prevInterval = list.lastOrNull()
                    prevInterval?.setEnd(interval.getStart())
                }
                prevInterval?.next = interval
                if (startSet) {
                    startSet = false
                }
            }
            list.add(interval)
            prevInterval = interval
        }
        // pointJson stays null only when the interval array is empty; the list is also empty
        // when every item was skipped.
        if (pointJson == null || list.isEmpty()) {
            return
        }
        val firstInterval = list[0]
        // The last end comes from the last array item's "finish". For example, starts 00:00, 03:00
        // and 06:00 with finish 09:00 give 00–03, 03–06 and 06–09.
        val lastIntervalEnd = JsonHelper.getString(pointJson, "finish")
        var lastInterval = prevInterval
        prevInterval?.setEnd(TimeUtil.parseJsonDate(lastIntervalEnd))
        if (lastInterval == null) lastInterval = firstInterval
        // The list is stored before the bounds check, so on the early return the intervals are new
        // while timeRange, finish and isWeatherLoaded are not updated.
        intervals = list
        if (TimeUtil.isUndefined(firstInterval.getStart()) || TimeUtil.isUndefined(lastInterval.getEnd())) {
            Logger.log("ForecastWeather.update(), start or end time is missing")
            return
        }
        timeRange = TimeRange(firstInterval.getStart(), lastInterval.getEnd())
        // This "finish" is read from the intervals object itself, not from the last item, and it
        // is what pointsToJsonList writes back.
        finishDateString = JsonHelper.getString(intervalsJson, "finish")
        // TODO: investigate, finishDateString can be null?
        finish = TimeUtil.parseJsonDate(finishDateString)
        isWeatherLoaded = true
    }

    /**
     * Reuses the pool entry at the tail when there is one and clears its next link. Otherwise it
     * allocates a new interval and adds it to the pool. The tail advances in both cases, and a
     * reused entry keeps its old start and weather until the caller overwrites them.
     */
    private fun requestForecastInterval(): WeatherInterval {
        val cacheHasScrap = myForecastPointCacheTail < myForecastIntervalCache.size
        val result: WeatherInterval
        if (cacheHasScrap) {
            result = myForecastIntervalCache[myForecastPointCacheTail]
            result.next = null
        } else {
            result = WeatherInterval()
            myForecastIntervalCache.add(result)
        }
        myForecastPointCacheTail++
        return result
    }

    private fun requestForecastIntervalFromNode(n: JsonObject): WeatherInterval {
        val result = requestForecastInterval()
        // A missing "start" throws with the node's JSON. Nothing here catches it, so the whole
        // read stops.
        val startTextDate = JsonHelper.getString(n, "start") ?: throw RuntimeException("start missing, n...\n${JsonHelper.toPrettyString(n)}")

        result.setStart(TimeUtil.parseJsonDate(startTextDate))
        result.weather.readJson(n)

        // fix precipitation
        val precipitationNode = JsonHelper.getObject(n, "sky/precipitation")
        if (precipitationNode != null) {
            val precipitation = result.weather.sky.precipitation
            val amountNode = JsonHelper.getObject(precipitationNode, "amount")
            if (amountNode != null) {
                val valueRaw: String? = JsonHelper.getString(amountNode, "value")
                if (valueRaw != null) {
                    val value: Float = JsonHelper.getFloat(amountNode, "value")
                    if (!value.isNaN()) {
                        if (precipitation.intensity == null) {
                            precipitation.intensity = WeatherUtil.mapRainRateToIntensity(value)
                        }
                        precipitation.rate =
                            value
                    }
                }
            }
        }
        // apply runs after the precipitation adjustment, so it sees the corrected rate and
        // intensity.
        result.weather.apply()
        return result
    }

    /**
     * The lists are new, but they hold the same WeatherInterval objects as this record. link and
     * myUpdateTime are shared as well, while timeRange is rebuilt from its bounds.
     */
    override fun createCopy(): WeatherCacheRecord {
        val result =
            ForecastWeatherRecord(locationId, requestId, providerId)
        result.intervals = ArrayList(this.intervals)
        result.providerId = providerId
        result.sourceProviderId = sourceProviderId
        result.link = link
        result.myUpdateTime = myUpdateTime
        result.finish = finish
        if (timeRange != null) {
            result.timeRange =
                TimeRange(timeRange!!.start, timeRange!!.end)
        }
        result.myForecastPointCacheTail = myForecastPointCacheTail
        result.myForecastIntervalCache = ArrayList(this.myForecastIntervalCache)
        result.finishDateString = finishDateString
        result.url = url
        return result
    }

    override fun doReadWeatherJson(bodyJson: JsonObject?) {
        readForecastJson(bodyJson)
    }

    /**
     * Might return 0.
     */
    val updateTime: Long
        get() = myUpdateTime?.longValue ?: 0

    /**
     * For a forecast, the intervals are read from the same object as the body.
     */
    fun readForecastJson(json: JsonObject?) {
        readWeatherJsonImpl(json, json)
    }

    /**
     * For nowcasting, the intervals come from errorsJson when it is non-null and from the body
     * otherwise.
     */
    fun readNowcastingJson(bodyJson: JsonObject?, errorsJson: JsonObject?) {
        readWeatherJsonImpl(bodyJson, errorsJson ?: bodyJson)
    }

    override fun toString(): String {
        return (super.toString() + ": location=" + locationId + ", request=" + requestId + ", provider=" + myProviderId
                + ", hasWeather=" + !intervals.isEmpty())
    }

    /**
     * Mirrors the layout that readWeatherJsonImpl reads. "format" is always "intervals", link and
     * updateTime are left out when null, and finishDateString is written both on the intervals
     * object and on the last point.
     */
    override fun writeWeatherJson(result: MutableMap<String, JsonElement>) {
        JsonHelper.putObject(result, "provider", KeyedStringEntity(providerId, "id").toJsonObject())
        if (link != null) {
            JsonHelper.putObject(result, "link", link!!.toJsonObject())
        }
        if (myUpdateTime != null) {
            JsonHelper.putObject(result, "updateTime", myUpdateTime!!.toJsonObject())
        }
        JsonHelper.putString(result, "format", "intervals")
        val intervalsJsonList = ArrayList<JsonElement>()
        pointsToJsonList(intervalsJsonList)
        val intervalsResult = LinkedHashMap<String, JsonElement>()
        JsonHelper.putArray(intervalsResult, "interval", JsonArray(intervalsJsonList))
        JsonHelper.putString(intervalsResult, "finish", finishDateString)
        JsonHelper.putObject(result, "intervals", JsonObject(intervalsResult))
        JsonHelper.putString(result, "url", url)
    }
}
