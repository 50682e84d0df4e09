/*
 * Tests the download layer against StandInServer: NetworkService's raw success and failure
 * results, DownloadTask's fallback from network to the in-memory cache to an error, and
 * DownloadIntentService's start-up while offline. Results are collected as strings in order and
 * compared in one assertion.
 */
package com.quaveren.weather.pocketweather.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import cache.WeatherCache;

import com.quaveren.weather.pocketweather.Host;
import com.quaveren.weather.pocketweather.R;

import download.DownloadTask;
import download.LocationModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();

    private final DownloadTask.DownloadListener listener = new DownloadTask.DownloadListener() {
        @Override
        public void onFinished(LocationModel locationModel, boolean fromAPI) {
            // Records the model's display line with the fromAPI flag, e.g. "Berlin: 3.2 °C, clear
            // sky true".
            results.add(locationModel + " " + fromAPI);
        }

        @Override
        public void onError(int cityId, LocationModel locationModel) {
            results.add("error " + cityId);
        }

        @Override
        public void onProgress(int progress) {
        }
    };

    @Test
    public void networkServiceHandsOnTheBodyAndAFailureWhenEveryTryFails() throws Exception {
        String url = context.getString(R.string.server_url) + "weather?lat=52.5&lon=13.4";
        NetworkService.ResultListener resultListener = (isSuccess, data) -> results.add(isSuccess + " " + data);
        StandInServer server = Host.startServer();
        new NetworkService().startFetch(context, url, null, resultListener);
        Host.runStartedServices();
        // With the server stopped the second fetch fails, and its result is false with empty data.
        server.stop();
        new NetworkService().startFetch(context, url, null, resultListener);
        Host.runStartedServices();
        assertEquals(List.of("true {\"temp\":3.2,\"description\":\"clear sky\"}", "false "), results);
    }

    @Test
    public void failedDownloadAnswersFromTheCacheElseWithAnError() throws Exception {
        StandInServer server = Host.startServer();
        LocationModel berlin = LocationModel.fromJson(SearchResults.search(context, "Berlin")[0]);
        DownloadTask.download(context, listener, berlin, true);
        // The first download must finish, and so be cached, before the server stops.
        Host.runStartedServices();
        server.stop();
        // Both of these downloads are queued while the server is down and run together in the next
        // runStartedServices.
        DownloadTask.download(context, listener, berlin, true);
        // Place id 99 was never cached, so its failure reaches onError.
        LocationModel unknown = LocationModel.fromJson("{\"place_id\":99,\"name\":\"X\",\"display_name\":\"X\",\"lat\":0,\"lon\":0}");
        DownloadTask.download(context, listener, unknown, true);
        Host.runStartedServices();
        assertEquals(List.of("Berlin: 3.2 °C, clear sky true", "Berlin: 3.2 °C, clear sky false", "error 99"), results);
    }

    @Test
    public void serviceGoesForegroundAndLoadsTheSavedCacheOffline() {
        // commit writes synchronously, so the entry is saved before the service is built.
        context.getSharedPreferences("weatherCache", Context.MODE_PRIVATE).edit().putString("77",
                "{\"place_id\":77,\"name\":\"Y\",\"display_name\":\"Y\",\"lat\":0,\"lon\":0,\"temp\":-1.5,\"description\":\"snow\"}").commit();
        // A null active network means offline, so the model must come from the saved cache.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        DownloadIntentService service = Robolectric.buildService(DownloadIntentService.class).create().get();

        assertEquals(31337, shadowOf(service).getLastForegroundNotificationId());
        // Nothing in this test calls put, so place 77 can only be in memory through a load of the
        // preferences.
        assertTrue(WeatherCache.get(77).hasWeather());
    }
}
