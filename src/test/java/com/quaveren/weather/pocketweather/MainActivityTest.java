/*
 * Drives MainActivity under Robolectric against StandInServer. The first test covers start-up: ad
 * shown, refresh job pending, ad hidden after a purchase and one connection unbound on destroy.
 * The second follows a search pick through the download to the screen and checks that it survives
 * a restart through the saved cache.
 */
package com.quaveren.weather.pocketweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.quaveren.weather.pocketweather.services.SearchResults;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;

import search.SearchSelection;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
        // SearchSelection is static and outlives each test, so a leftover pick would start a
        // download in the next activity.
        SearchSelection.selectedLocation = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startsUnpaidWithTheJobScheduledAndUnbindsAtTheEnd() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Gives work from other threads time to reach the main looper before idle runs it and the
        // ad is checked.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        View ad = controller.get().findViewById(R.id.adPlaceholder);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // Job id 0 is the job scheduled from onCreate through EventReceiver.scheduleNext.
        assertNotNull(context.getSystemService(JobScheduler.class).getPendingJob(0));

        // Paid, set by the test alone.
        controller.get().onPurchasesLoaded(new ArrayList<>(Collections.singletonList("remove_ads")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, ad.getVisibility());

        controller.get().findViewById(R.id.buttonSearch).performClick();
        controller.destroy();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void chosenPlaceWeatherReachesTheScreenAndStaysCurrent() {
        // The first search result from the server's stubs; the activity's onResume takes it.
        SearchSelection.selectedLocation = SearchResults.search(context, "Lisbon")[0];
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the queued fetch, so DownloadTask saves the weather and onFinished sets the text.
        Host.runStartedServices();
        assertEquals("Lisbon: 16.4 °C, few clouds", ((TextView) activity.findViewById(R.id.textWeather)).getText().toString());
        assertNull(SearchSelection.selectedLocation);

        // A new activity with no pick starts no download, so this text comes from
        // WeatherCache.current reading the saved preferences in onCreate.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Lisbon: 16.4 °C, few clouds", ((TextView) restarted.findViewById(R.id.textWeather)).getText().toString());
    }
}
