/*
 * Background refresh steps that all read WeatherCache.current. downloadUpdates downloads the
 * current place and, once DownloadTask has saved the result, redraws the widgets and then the
 * ongoing notification. updateWidgets and updateNotifications can also run on their own. Both do
 * nothing unless there is a current place that has weather. scheduleNext passes scheduling on to
 * JobSchedulerService.
 */
package com.quaveren.weather.pocketweather.notifications;

import cache.WeatherCache;

import download.DownloadTask;
import download.LocationModel;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.quaveren.weather.pocketweather.R;
import com.quaveren.weather.pocketweather.services.DownloadIntentService;
import com.quaveren.weather.pocketweather.widgets.AppWidget;

/**
 * What a background refresh does: download, widgets, notification and the next run.
 */
public class EventReceiver {

    public static void downloadUpdates(final Context context) {
        LocationModel current = WeatherCache.current(context);
        // No place has been chosen yet, so nothing is downloaded and no listener ever runs.
        if (current == null) {
            return;
        }
        DownloadIntentService.start(context, new DownloadTask.DownloadListener() {
            @Override
            public void onFinished(LocationModel locationModel, boolean fromAPI) {
                updateWidgets(context);
                updateNotifications(context);
            }

            // Errors are dropped, so widgets and notification keep their last content.
            @Override
            public void onError(int cityId, LocationModel locationModel) {
            }

            @Override
            public void onProgress(int progress) {
            }
        }, current);
    }

    public static void updateWidgets(Context context) {
        LocationModel current = WeatherCache.current(context);
        // Any failed check leaves the widgets unchanged. For example, a place picked but not yet
        // downloaded has no description, so hasWeather is false.
        if (!AppWidget.hasWidgets(context) || current == null || !current.hasWeather()) {
            return;
        }
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget);
        views.setTextViewText(R.id.widgetWeather, current.toString());
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // One RemoteViews goes to every AppWidget instance, so all of them show the same line,
        // e.g. "Rotterdam: 9.3 °C, broken clouds".
        appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(context, AppWidget.class)), views);
    }

    /**
     * The permanent notification, under the id the download service's foreground notification
     * uses, so that one replaces the other.
     */
    public static void updateNotifications(Context context) {
        LocationModel current = WeatherCache.current(context);
        if (current == null || !current.hasWeather()) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists leaves it unchanged, so this can run on every
            // update. Before Android O there are no channels, and NotificationCompat ignores the
            // channel id.
            notificationManager.createNotificationChannel(new NotificationChannel("notificationIdPermanent",
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // Ongoing, so the user cannot swipe it away. The title is the place name and the text is
        // the getWeather line, e.g. "9.3 °C, broken clouds".
        notificationManager.notify(31337, new NotificationCompat.Builder(context, "notificationIdPermanent")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(current.getName())
                .setContentText(current.getWeather())
                .setOngoing(true)
                .build());
    }

    public static void scheduleNext(Context context) {
        JobSchedulerService.scheduleJob(context);
    }
}
