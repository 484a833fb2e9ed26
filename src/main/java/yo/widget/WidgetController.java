/*
 * Builds and pushes the RemoteViews of one home-screen clock widget from the home place's current
 * moment. update() reads the moment and lets ClockWidgetModel size the clock, date and AM/PM texts
 * for the widget's current minimum size. It copies that data and the place's weather into a
 * SmallClockWidget, then sets the alarm line and the AM/PM size on the built views before handing
 * them to AppWidgetManager. Each call builds everything afresh; only the three constructor fields
 * are kept between calls.
 */
package yo.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.TimeZone;

import core.android.ui.util.DisplayUtil;

import yo.app.R;
import yo.host.YoHost;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.MomentWeather;
import yo.lib.model.weather.WeatherUtil;
import yo.widget.clock.layout.ClockData;
import yo.widget.clock.layout.ClockWidgetModel;
import yo.widget.clock.remote.SmallClockWidget;
import yo.widget.util.RemoteViewsUtil;

/**
 * Updates one clock widget: the clock in the home place's time zone, the date, the next alarm, and
 * the home place's name, temperature, wind and weather icon, sized for the widget's size.
 */
public class WidgetController {
    private final Context context;
    private final AppWidgetManager manager;
    private final int appWidgetId;

    public WidgetController(Context context, AppWidgetManager manager, int appWidgetId) {
        this.context = context;
        this.manager = manager;
        this.appWidgetId = appWidgetId;
    }

    public void update() {
        MomentModel moment = YoHost.getInstance().getModel().getHomeMoment();
        moment.apply();
        ClockWidgetModel model = new ClockWidgetModel(context);
        model.setMoment(moment);
        // today's date in the place's zone, in the widget's long date format
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // The calendar's zone is GMT, so its fields show the millisecond value from
        // getLocalTimeNow with no further shift. The same text goes to the model and, below, to
        // the widget.
        date.setTimeInMillis(moment.moment.getLocalTimeNow());
        String dateText = DateFormat.format(DateFormat.getBestDateTimePattern(YoHost.getInstance().getLocale(), "EEEE MMMM dd"), date).toString();
        model.setDateText(dateText);
        Bundle options = manager.getAppWidgetOptions(appWidgetId);
        // The options hold the widget's minimum size in dp, which is converted to pixels for the
        // model; a missing entry reads as 0 from the Bundle.
        model.updateSize(DisplayUtil.dpToPx(context, options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)),
                DisplayUtil.dpToPx(context, options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)));
        // Called after setMoment, setDateText and updateSize, so the data is built from this
        // call's moment, date and size.
        ClockData data = model.buildData();
        model.onUpdate(this);

        SmallClockWidget widget = new SmallClockWidget();
        widget.setTimeZone(data.timeZone);
        widget.setDateFormat(data.dateFormat);
        widget.setDateText(dateText);
        // these two set text sizes in dp: the clock's (and the temperature's), and the date's
        widget.setClockTextSize(data.clockTextSize);
        widget.setDateTextSize(DisplayUtil.pxToDp(context, data.dateTextSize));
        widget.setShowAmPm(data.isAmPm);
        LocationInfo info = moment.location.getInfo();
        // A location without info gets an empty name rather than null.
        widget.setLocationName(info != null ? info.formatTitle() : "");
        MomentWeather weather = moment.weather;
        // Without weather none of these setters run, so the widget keeps its own defaults for
        // temperature, wind and icon.
        if (weather.have) {
            widget.setTemperatureText(WeatherUtil.formatTemperature(weather, true));
            // trim drops the joining space when one part is empty; an empty direction leaves only
            // the speed.
            widget.setWindText((WeatherUtil.formatShorterWindDirection(weather) + " " + WeatherUtil.formatWindSpeed(weather)).trim());
            // The drawable id is the first icon id plus the picker's index for day or night, so an
            // index of 3 gives the fourth drawable. This relies on the ids being consecutive, as
            // WidgetIcons keeps them.
            int icon = WidgetIcons.getBaseIconId(null) + new WeatherIconPicker().pickForDayTime(weather, moment.astro.isNight());
            widget.setShowWeatherIcon(true);
            widget.setWeatherIconUrl("android.resource://" + context.getPackageName() + "/" + icon);
            // The icon's size is the clock's dp text size turned into pixels, so the icon grows
            // with the clock.
            widget.setWeatherIconSize(DisplayUtil.dpToPx(context, data.clockTextSize));
        }
        widget.setRootIntent(PendingIntent.getActivity(context, 0,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE));
        RemoteViews views = widget.createRemoteViews();
        // the AM/PM marker at a third of the clock's size, and the next alarm's line under the date
        RemoteViewsUtil.setTextSize(views, R.id.ampm, data.ampmTextSize);
        views.setViewVisibility(R.id.alarm, data.showAlarm ? View.VISIBLE : View.GONE);
        views.setTextViewText(R.id.alarm, data.alarmText);
        RemoteViewsUtil.setTextSize(views, R.id.alarm, DisplayUtil.pxToDp(context, data.dateTextSize));
        // The alarm and AM/PM settings are made on the built views, so they must come before this
        // push.
        manager.updateAppWidget(appWidgetId, views);
    }
}
