package yo.widget.clock.layout;

/**
 * Plain result holder filled by ClockWidgetModel.buildData; no field is validated.
 */
public final class ClockData {
	public String timeZone;

	public int dateTextSize;

	public boolean showAlarm;

	public boolean isDaytime;

	public int halfWidth;

	public String dateFormat;

	public int width;

	public String alarmText;

	public boolean hasAlarm;
}
