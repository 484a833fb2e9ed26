package yo.widget.clock.layout;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The date line of the clock widget: today's date in timeZone (an id such as "GMT+0530"), written
 * with dateFormat at textSize pixels.
 */
public final class DateTextLayout {
    private final TextMeasurer measurer;
    public int textSize;
    public String dateFormat;
    public String timeZone;

    public DateTextLayout(Context context) {
        this.measurer = new TextMeasurer(context);
    }

    public int measureHeight() {
        // An id TimeZone cannot read gives GMT.
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone(this.timeZone));
        // The measurer is shared, so its size is set again before each measure.
        this.measurer.textSize = this.textSize;
        // It measures the current date's text in the zone, not a fixed sample.
        return this.measurer.measureHeight(DateFormat.format(this.dateFormat, now));
    }
}
