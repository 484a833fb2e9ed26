package yo.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

/**
 * The clock widget on the home screen: its WidgetController updates a widget when the launcher
 * asks for it and when the widget's size changes.
 */
public class ClockWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        // One controller per id, so each widget is built from its own size options.
        for (int id : appWidgetIds) {
            new WidgetController(context, manager, id).update();
        }
    }

    /**
     * A resize changes the options' minimum width and height, which the controller reads to size
     * the text.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int appWidgetId, Bundle newOptions) {
        new WidgetController(context, manager, appWidgetId).update();
    }
}
