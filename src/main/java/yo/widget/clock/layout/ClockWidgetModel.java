/*
 * Computes the values for rendering the clock widget. updateSize must run with the widget's pixel
 * size before buildData, because it gives the fitter its width and height budget. setMoment must
 * also run first, since buildData reads the moment without a null check. buildData collects the
 * AM/PM flag, the offset text, the next alarm text and the text sizes. It then picks the long or
 * short date format by measuring the date and alarm lines against the width.
 */
package yo.widget.clock.layout;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.util.Locale;

import core.android.ui.util.DisplayUtil;

import rs.lib.mp.time.TimeUtil;
import rs.lib.time.TimeFormatter;

import yo.app.R;
import yo.host.YoHost;
import yo.lib.model.location.moment.MomentModel;
import yo.widget.WidgetController;

public class ClockWidgetModel {
	private final ClockTextFitter fitter;
	private final Context context;
	/**
	 * This is null at API 16 and below, which leaves the date height at zero.
	 */
	private DateTextLayout dateLayout;
	private int width;
	private MomentModel moment;
	/**
	 * Set through setDateText, and measured for the width check only when there is no alarm.
	 */
	private String dateText;
	private TextMeasurer measurer;
	/**
	 * True when the last updateSize height was at least 145dp.
	 */
	private boolean isLargeLayout;

	public ClockWidgetModel(Context context) {
		this.context = context;
		this.fitter = new ClockTextFitter(this.context);
		this.measurer = new TextMeasurer(this.context);
		TextMeasurer textMeasurer = this.measurer;
		textMeasurer.textSize = this.context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size);
		// dateLayout is only created above API 16; buildData measures no date line without it.
		if (Build.VERSION.SDK_INT > 16) {
			this.dateLayout = new DateTextLayout(this.context);
			DateTextLayout dateTextLayout = this.dateLayout;
			dateTextLayout.textSize = this.context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size);
			dateTextLayout.dateFormat = getBigDateFormat();
		}
	}

	/**
	 * Returns the vertical pixels kept free below the clock: 65dp, plus 19dp with an alarm; the
	 * large layout uses 68dp, plus 21dp with an alarm, so large with an alarm is 89dp. It runs its
	 * own alarm query, apart from the one in buildData.
	 */
	private int computeAlarmPadding() {
		String alarmText = AlarmTimeFormatter.getNextAlarmText(this.context);
		boolean hasAlarm = !TextUtils.isEmpty(alarmText);
		int padding = DisplayUtil.dpToPx(this.context, 65);
		if (hasAlarm) {
			padding += DisplayUtil.dpToPx(this.context, 19);
		}
		if (this.isLargeLayout) {
			padding = DisplayUtil.dpToPx(this.context, 68);
			if (hasAlarm) {
				padding += DisplayUtil.dpToPx(this.context, 21);
			}
		}
		return padding;
	}

	/**
	 * Full weekday, full month and day, reordered for the locale; below API 18 the fixed pattern
	 * uses an abbreviated month.
	 */
	private String getBigDateFormat() {
		StringBuilder formatBuilder = new StringBuilder();
		if (Build.VERSION.SDK_INT < 18) {
			formatBuilder.append("EEEE dd MMM");
		} else {
			formatBuilder.append(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEE MMMM dd"));
		}
		return formatBuilder.toString();
	}

	/**
	 * The same shape as getBigDateFormat but with an abbreviated weekday, used when the long date
	 * does not fit.
	 */
	private String getSmallDateFormat() {
		StringBuilder formatBuilder = new StringBuilder();
		if (Build.VERSION.SDK_INT < 18) {
			formatBuilder.append("EE dd MMM");
		} else {
			formatBuilder.append(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE MMMM dd"));
		}
		return formatBuilder.toString();
	}

	public ClockData buildData() {
		ClockData output = new ClockData();
		output.isAmPm = TimeUtil.isAmPm(YoHost.getInstance().getLocale(), this.moment.moment.getLocalTime());
		// The offset passed is the moment's time zone value plus the device offset in hours; for
		// example 90 minutes adds 1.5.
		output.timeZone = TimeFormatter.formatGmtOffset(this.moment.moment.getTimeZone() + TimeUtil.getOffsetMinutes() / 60.0f);
		output.dateFormat = getBigDateFormat();
		output.alarmText = AlarmTimeFormatter.getNextAlarmText(this.context);
		output.hasAlarm = !TextUtils.isEmpty(output.alarmText);
		int smallClockTextSize = DisplayUtil.dpToPx(this.context, 110);
		// The small layout reuses the 110dp size; only a height of at least 145dp switches to
		// 145dp.
		int bigClockTextSize = smallClockTextSize;
		if (this.isLargeLayout) {
			bigClockTextSize = DisplayUtil.dpToPx(this.context, 145);
		}
		output.dateTextSize = this.isLargeLayout ? this.context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size) : this.context.getResources().getDimensionPixelSize(R.dimen.clock_widget_small_view_date_text_size);
		this.fitter.setAmPm(output.isAmPm);
		int clockTextSize = this.fitter.fitTextSize(bigClockTextSize);
		// The fitter works in pixels, so clockTextSize and ampmTextSize in ClockData are in dp.
		output.clockTextSize = DisplayUtil.pxToDp(this.context, clockTextSize);
		// A third of the clock's size, matching the AM/PM span ratio in
		// ClockTextFitter.
		output.ampmTextSize = output.clockTextSize / 3;
		// showAlarm starts false and is only set here, so it always equals hasAlarm.
		if (output.hasAlarm) {
			output.showAlarm = true;
		}
		int space = this.context.getResources().getDimensionPixelSize(R.dimen.half_content_margin);
		int dateHeight = 0;
		if (this.dateLayout != null) {
			this.dateLayout.dateFormat = output.dateFormat;
			this.dateLayout.textSize = output.dateTextSize;
			this.dateLayout.timeZone = output.timeZone;
			dateHeight = this.dateLayout.measureHeight();
		}
		int textWidth;
		if (output.hasAlarm) {
			// With an alarm, the alarm line's height and one spacing are added, and the alarm text
			// replaces the date text in the width measure.
			dateHeight = dateHeight + context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size) + space;
			measurer.textSize = output.dateTextSize;
			textWidth = measurer.measureWidth(output.alarmText);
		} else {
			measurer.textSize = output.dateTextSize;
			textWidth = measurer.measureWidth(dateText);
		}
		// Fall back to the short date format when the line does not fit
		if (dateHeight + (textWidth + space) + space * 4 >= this.width) {
			output.dateFormat = getSmallDateFormat();
		}
		return output;
	}

	public void onUpdate(WidgetController controller) {
	}

	public void setDateText(String text) {
		this.dateText = text;
	}

	public void setMoment(MomentModel moment) {
		this.moment = moment;
	}

	/**
	 * Example at density 2: 145dp is 290px, so a 400px height is large; with an alarm, 89dp
	 * (178px) is taken off, leaving the fitter a size of 222.
	 */
	public void updateSize(int width, int height) {
		int largeHeight = DisplayUtil.dpToPx(this.context, 145);
		this.isLargeLayout = height >= largeHeight;
		this.width = width;
		this.fitter.setMaxWidth(width);
		int alarmHeight = computeAlarmPadding();
		this.fitter.setSize(height - alarmHeight);
	}
}
