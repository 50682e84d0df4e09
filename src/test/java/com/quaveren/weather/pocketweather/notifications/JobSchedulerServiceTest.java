/*
 * Exercises JobSchedulerService through the system JobScheduler. It checks how the delay of job 0
 * depends on widgets and screen state, and what one run does with the screen on or off. Each run
 * is judged by whether the job scheduled itself again and by which services it started.
 */
package com.quaveren.weather.pocketweather.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.PowerManager;
import android.widget.TextView;

import cache.WeatherCache;

import com.quaveren.weather.pocketweather.Host;
import com.quaveren.weather.pocketweather.R;
import com.quaveren.weather.pocketweather.services.SearchResults;
import com.quaveren.weather.pocketweather.widgets.AppWidget;

import download.LocationModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class JobSchedulerServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private JobInfo pendingJob() {
        // Every check looks at job id 0, the only id these tests see scheduled.
        return context.getSystemService(JobScheduler.class).getPendingJob(0);
    }

    private long scheduledLatency() {
        JobSchedulerService.scheduleJob(context);
        // A minimum latency equal to the override deadline fixes the run to one moment, so that
        // single value is returned as the delay.
        assertEquals(pendingJob().getMinLatencyMillis(), pendingJob().getMaxExecutionDelayMillis());
        return pendingJob().getMinLatencyMillis();
    }

    private void runJob() throws InterruptedException {
        // The service gets null JobParameters. The loop then waits up to 100 × 50 ms = 5 s for the
        // job to reappear, which means the run has rescheduled it.
        Robolectric.setupService(JobSchedulerService.class).onStartJob(null);
        for (int i = 0; i < 100 && pendingJob() == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(pendingJob());
    }

    @Test
    public void latencyFollowsWidgetsAndScreenAndCancelRemovesTheJob() {
        long latency = scheduledLatency();
        // With no widget and the screen on, the delay lies between 62 and 121 seconds.
        assertTrue(latency + " ms", latency >= 62_000 && latency <= 121_000);

        shadowOf(AppWidgetManager.getInstance(context)).createWidget(AppWidget.class, R.layout.app_widget);
        latency = scheduledLatency();
        // A widget shortens it to between 2 and 61 seconds.
        assertTrue(latency + " ms", latency >= 2_000 && latency <= 61_000);

        shadowOf(context.getSystemService(PowerManager.class)).setIsInteractive(false);
        // With the screen off it is exactly 15 × 60 000 = 900 000 ms, even though the widget is
        // still there.
        assertEquals(15 * 60_000, scheduledLatency());

        JobSchedulerService.cancelJob(context);
        assertNull(pendingJob());
    }

    @Test
    public void jobWithTheScreenOnRefreshesWidgetAndNotification() throws Exception {
        StandInServer server = Host.startServer();
        try {
            WeatherCache.setCurrent(context, LocationModel.fromJson(SearchResults.search(context, "Rotterdam")[0]));
            int widget = shadowOf(AppWidgetManager.getInstance(context)).createWidget(AppWidget.class, R.layout.app_widget);

            runJob();
            // The job only queued the fetch; running it lets DownloadTask save the weather and
            // EventReceiver redraw the widget and the notification.
            Host.runStartedServices();

            TextView widgetView = (TextView) shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widget);
            assertEquals("Rotterdam: 9.3 °C, broken clouds", widgetView.getText().toString());
            // The notification title and text come from the name and getWeather, so the text shows
            // temperature and description without the place name.
            Notification notification = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(31337);
            assertEquals("Rotterdam", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals("9.3 °C, broken clouds", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals("notificationIdPermanent", notification.getChannelId());
        } finally {
            server.stop();
        }
    }

    @Test
    public void jobWithTheScreenOffOnlyReschedules() throws Exception {
        // Given inline so no server is needed; this model has no weather.
        WeatherCache.setCurrent(context, LocationModel.fromJson("{\"place_id\":5,\"name\":\"Lisbon\",\"display_name\":\"Lisbon\",\"lat\":38.7,\"lon\":-9.1}"));
        shadowOf(context.getSystemService(PowerManager.class)).setIsInteractive(false);
        runJob();
        // With the screen off the run starts no service at all, yet runJob has already seen it
        // reschedule.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
