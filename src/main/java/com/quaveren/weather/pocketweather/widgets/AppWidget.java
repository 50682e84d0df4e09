/*
 * Widget provider whose updates all go through EventReceiver.updateWidgets, which redraws every
 * instance from WeatherCache. hasWidgets tells the refresh code whether any instance exists.
 */
package com.quaveren.weather.pocketweather.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;

import com.quaveren.weather.pocketweather.notifications.EventReceiver;

/**
 * The home-screen widget: one line with the current location's weather.
 */
public class AppWidget extends AppWidgetProvider {

    public static boolean hasWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        return appWidgetManager != null
                && appWidgetManager.getAppWidgetIds(new ComponentName(context, AppWidget.class)).length > 0;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The passed ids are not used, because updateWidgets looks up and updates every instance
        // itself.
        EventReceiver.updateWidgets(context);
    }
}
