/*
 * Holds the values that ClockWidgetModel.buildData computes for one render of the clock widget, in
 * plain public fields.
 */
package yo.widget.clock.layout;

public final class ClockData {
	public String timeZone;

	public int dateTextSize;

	public boolean showAlarm;

	public boolean isAmPm;

	public int ampmTextSize;

	public String dateFormat;

	public int clockTextSize;

	public String alarmText;

	public boolean hasAlarm;
}
