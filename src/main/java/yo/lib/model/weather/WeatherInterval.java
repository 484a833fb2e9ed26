/*
 * Holds one weather span, from start to end, with its MomentWeather, update time and request id,
 * and can link to a following interval through next. toString prints this interval and only the
 * immediate next one, not the whole chain.
 */
package yo.lib.model.weather;

import rs.lib.mp.text.TextUtil;
import rs.lib.mp.util.Util;

public final class WeatherInterval {
    public long updateTime;
    public WeatherInterval next;
    public String requestId;
    private long start;
    private long end;
    /**
     * Both constructors set it to a non-null value, which toStringShallow relies on when it calls
     * weather.toString.
     */
    private MomentWeather weather;

    public final long getEnd() {
        return this.end;
    }

    public final long getStart() {
        return this.start;
    }

    public final MomentWeather getWeather() {
        return this.weather;
    }

    public final void setEnd(long end) {
        this.end = end;
    }

    public final void setStart(long start) {
        this.start = start;
    }

    public String toString() {
        StringBuilder result = new StringBuilder(toStringShallow());
        if (this.next != null) {
            result.append("\nnext...\n");
            result.append(TextUtil.indent(this.next.toStringShallow()));
        }
        return result.toString();
    }

    public final String toStringShallow() {
        StringBuilder result = new StringBuilder();
        result.append("start=");
        result.append(Util.formatTime(this.start));
        result.append("\nend=");
        result.append(Util.formatTime(this.end));
        result.append("\n");
        result.append("weather...\n");
        result.append(TextUtil.indent(this.weather.toString()));
        return result.toString();
    }

    public WeatherInterval() {
        this.weather = new MomentWeather();
    }

    /**
     * Shallow copy; the weather instance is shared with the source.
     */
    public WeatherInterval(WeatherInterval source) {
        // updateTime and requestId are not copied and keep their defaults, 0 and null.
        this.start = source.start;
        this.end = source.end;
        this.next = source.next;
        this.weather = source.weather;
    }

    public final void dispose() {
    }
}
