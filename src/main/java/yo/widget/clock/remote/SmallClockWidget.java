/*
 * Builds the RemoteViews for the small clock widget from values stored by its setters.
 * createRemoteViews sets the background, text colors and sizes, and shows or hides the optional
 * views. It passes time zone and format settings to the clock, AM/PM and date views by method
 * name, and attaches the click intents. The colors, background and layout fields it reads come
 * from BaseRemoteViewsBuilder.
 */
package yo.widget.clock.remote;

import android.app.PendingIntent;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import yo.app.R;
import yo.widget.WeatherIconUtil;
import yo.widget.forecast.view.BaseRemoteViewsBuilder;
import yo.widget.util.RemoteViewsUtil;

public final class SmallClockWidget extends BaseRemoteViewsBuilder {
	private PendingIntent refreshIntent;
	private PendingIntent configurationIntent;
	private boolean showButtons;
	private String timeZone;
	private String weatherIconUrl;
	private String locationName = "";

	private boolean showWeatherIcon;
	private PendingIntent timeIntent;
	private int refreshAlpha;
	private int clockTextSize;
	private int dateTextSize;
	private boolean showAmPm;
	private String ampmText;
	private String clockText = "";
	private int weatherIconSize;
	private PendingIntent rootIntent;
	private String dateText = "";
	private String dateFormat;
	private String windText = "";
	private PendingIntent dateIntent;
	private String temperatureText = "";

	public SmallClockWidget() {
		super();
		setLayoutId(R.layout.clock_small_widget_layout);
	}

	/**
	 * With null text the view keeps its old text, but the color is still applied.
	 */
	private final void setTextWithColor(RemoteViews views, int id, String text) {
		if (text != null) {
			views.setTextViewText(id, text);
		}
		// OR with 0xFF000000 forces full opacity on the text color, whatever alpha it
		// carried.
		views.setTextColor(id, this.textColor | 0xFF000000);
	}

	private final void setOptionalText(RemoteViews views, int id, String value) {
		boolean visible = !TextUtils.isEmpty(value);
		// Empty text takes no room.
		views.setViewVisibility(id, visible ? View.VISIBLE : View.GONE);
		if (visible) {
			setTextWithColor(views, id, value);
		}
	}

	@Override
	public RemoteViews createRemoteViews() {
		RemoteViews view = new RemoteViews(this.myContext.getPackageName(), this.layoutId);

		view.setImageViewResource(R.id.widget_background, this.backgroundResId);

		// The fraction is scaled to 0 to 255 and the cast truncates, so 0.5 gives 127.
		int alpha = (int)(this.backgroundAlpha * 255);

		RemoteViewsUtil.setAlpha(view, R.id.widget_background, alpha);
		// The tint is forced opaque, so only the separate alpha call sets the background's
		// transparency.
		RemoteViewsUtil.setColorFilter(view, R.id.widget_background, this.backgroundColor | 0xFF000000);
		setTextWithColor(view, R.id.clock, this.clockText);
		// clockTextSize also sizes the temperature.
		RemoteViewsUtil.setTextSize(view, R.id.clock, this.clockTextSize);
		// Visibility is set apart from the text; a null ampmText leaves the view's earlier text in
		// place.
		view.setViewVisibility(R.id.ampm, this.showAmPm ? View.VISIBLE : View.GONE);
		setTextWithColor(view, R.id.ampm, this.ampmText);
		setTextWithColor(view, R.id.date, this.dateText);
		// dateTextSize also sizes the location name.
		RemoteViewsUtil.setTextSize(view, R.id.date, this.dateTextSize);
		if (!TextUtils.isEmpty(this.dateFormat)) {
			// These setters are called on the date view by name, so it must have them. Both hour
			// modes get the same pattern, so the date does not depend on the device's 12/24-hour
			// setting.
			view.setCharSequence(R.id.date, "setFormat24Hour", this.dateFormat);
			view.setCharSequence(R.id.date, "setFormat12Hour", this.dateFormat);
		}
		if (!TextUtils.isEmpty(this.timeZone)) {
			// With an empty timeZone these calls are skipped, and the views keep whatever zone
			// they already use.
			view.setString(R.id.date, "setTimeZone", this.timeZone);
			view.setString(R.id.ampm, "setTimeZone", this.timeZone);
			view.setString(R.id.clock, "setTimeZone", this.timeZone);
		}
		setOptionalText(view, R.id.location_name, this.locationName);
		RemoteViewsUtil.setTextSize(view, R.id.location_name, this.dateTextSize);
		setOptionalText(view, R.id.wind, this.windText);
		setTextWithColor(view, R.id.temperature, this.temperatureText);
		RemoteViewsUtil.setTextSize(view, R.id.temperature, this.clockTextSize);
		// The icon keeps its space while hidden.
		view.setViewVisibility(R.id.weather_icon, this.showWeatherIcon ? View.VISIBLE : View.INVISIBLE);
		if (this.showWeatherIcon) {
			WeatherIconUtil.setWeatherIcon(view, R.id.weather_icon, this.weatherIconUrl, this.weatherIconSize);
		}
		view.setViewVisibility(R.id.buttons_container, this.showButtons ? View.VISIBLE : View.GONE);
		// The icons take textColor as is, without the opacity forced onto the text colors.
		RemoteViewsUtil.setColorFilter(view, R.id.iv_configuration, this.textColor);
		RemoteViewsUtil.setColorFilter(view, R.id.iv_refresh, this.textColor);
		RemoteViewsUtil.setAlpha(view, R.id.iv_refresh, this.refreshAlpha);
		view.setOnClickPendingIntent(R.id.root, this.rootIntent);
		// The time and date click handlers are only attached when their intents are non-null.
		PendingIntent pendingIntent = this.timeIntent;
		if (pendingIntent != null) {
			view.setOnClickPendingIntent(R.id.time, pendingIntent);
		}
		pendingIntent = this.dateIntent;
		if (pendingIntent != null) {
			view.setOnClickPendingIntent(R.id.date, pendingIntent);
		}
		view.setOnClickPendingIntent(R.id.btn_configuration, this.configurationIntent);
		view.setOnClickPendingIntent(R.id.btn_refresh, this.refreshIntent);
		return view;
	}

	/**
	 * The setters only store values; nothing reaches the views until createRemoteViews runs.
	 */
	public final void setAmPmText(String value) {
		this.ampmText = value;
	}

	public final void setShowAmPm(boolean value) {
		this.showAmPm = value;
	}

	public final void setDateText(String value) {
		this.dateText = value;
	}

	public final void setDateTextSize(int size) {
		this.dateTextSize = size;
	}

	public final void setDateFormat(String value) {
		this.dateFormat = value;
	}

	public final void setWeatherIconSize(int value) {
		this.weatherIconSize = value;
	}

	public final void setLocationName(String value) {
		this.locationName = value;
	}

	public final void setConfigurationIntent(PendingIntent value) {
		this.configurationIntent = value;
	}

	public final void setDateIntent(PendingIntent value) {
		this.dateIntent = value;
	}

	public final void setRefreshIntent(PendingIntent value) {
		this.refreshIntent = value;
	}

	public final void setRootIntent(PendingIntent value) {
		this.rootIntent = value;
	}

	public final void setTimeIntent(PendingIntent value) {
		this.timeIntent = value;
	}

	public final void setRefreshAlpha(int value) {
		this.refreshAlpha = value;
	}

	public final void setShowButtons(boolean value) {
		this.showButtons = value;
	}

	public final void setWindText(String value) {
		this.windText = value;
	}

	public final void setTemperatureText(String value) {
		this.temperatureText = value;
	}

	public final void setClockText(String value) {
		this.clockText = value;
	}

	public final void setClockTextSize(int size) {
		this.clockTextSize = size;
	}

	public final void setTimeZone(String value) {
		this.timeZone = value;
	}

	public final void setWeatherIconUrl(String value) {
		this.weatherIconUrl = value;
	}

	public final void setShowWeatherIcon(boolean show) {
		this.showWeatherIcon = show;
	}
}
