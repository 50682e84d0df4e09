package com.quaveren.weather.pocketweather.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.quaveren.weather.pocketweather.Host;
import com.quaveren.weather.pocketweather.R;
import com.sun.net.httpserver.HttpServer;

import download.LocationModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import search.SearchSelection;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Cursor suggestions(String text) {
        // The provider is registered under this authority on every call, so the resolver query
        // below reaches LocationProvider; the typed text is appended to the path as is, unencoded.
        Robolectric.setupContentProvider(LocationProvider.class, "com.quaveren.weather.full.search");
        return context.getContentResolver().query(
                Uri.parse("content://com.quaveren.weather.full.search/locations/search_suggest_query/" + text), null, null, null, null);
    }

    @Test
    public void suggestionsListEveryMatchingPlace() {
        Cursor cursor = suggestions("AM");
        assertEquals(3, cursor.getCount());
        cursor.moveToLast();
        // Column 0 is expected to be the row's position, "2" for the last of three rows.
        assertEquals("2", cursor.getString(0));
        assertEquals("Rotterdam", cursor.getString(1));
        assertEquals("Rotterdam, South Holland, Netherlands", cursor.getString(2));
        // Column 3 carries the place as JSON that LocationModel.fromJson can parse back.
        assertEquals("Rotterdam", LocationModel.fromJson(cursor.getString(3)).getName());
    }

    @Test
    public void badEntryIsSkippedWithIdsKeptContiguous() throws Exception {
        server.stop();
        HttpServer places = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Uri.parse(context.getString(R.string.server_url)).getPort()), 0);
        places.createContext("/", exchange -> {
            // The middle result, B, has no display_name; the test expects it to be dropped, with A
            // at id 0 and C at id 1.
            byte[] body = "{\"results\":[{\"name\":\"A\",\"display_name\":\"A, X\"},{\"name\":\"B\"},{\"name\":\"C\",\"display_name\":\"C, X\"}]}".getBytes();
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        places.start();
        try {
            Cursor cursor = suggestions("x");
            assertEquals(2, cursor.getCount());
            cursor.moveToLast();
            assertEquals("1", cursor.getString(0));
            assertEquals("C", cursor.getString(1));
        } finally {
            // Stopping in finally releases the port even when an assertion above fails.
            places.stop(0);
        }
    }

    @Test
    public void submittedSearchSelectsTheFirstResultAndAFailedOneChangesNothing() {
        SearchResults.search(context, "am");
        // The ACTION_SEARCH intent carries no query text, so the activity's choice can only come
        // from what the SearchResults.search call above left behind.
        Robolectric.buildActivity(LocationSearchActivity.class, new Intent(Intent.ACTION_SEARCH)).setup();
        assertEquals("Amsterdam", LocationModel.fromJson(SearchSelection.selectedLocation).getName());

        // The selection is cleared so the failed search below can be seen to write nothing.
        SearchSelection.selectedLocation = null;
        server.stop();
        SearchResults.search(context, "Lisbon");
        Robolectric.buildActivity(LocationSearchActivity.class, new Intent(Intent.ACTION_SEARCH)).setup();
        assertNull(SearchSelection.selectedLocation);
    }

    @Test
    public void pickedSuggestionIsSelected() {
        SearchSelection.selectedLocation = null;
        // The first entry returned is used unchanged as the VIEW intent's data URI, and the test
        // expects the activity to store that exact string.
        String entry = SearchResults.search(context, "Lisbon")[0];
        Robolectric.buildActivity(LocationSearchActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(entry))).setup();
        assertEquals(entry, SearchSelection.selectedLocation);
    }

    @Test
    public void addressLookupAnswersWithCodesAndNothingForInvalidCoordinates() {
        List<String> results = new ArrayList<>();
        // With a null handler, onReceiveResult runs directly inside send, so results are filled
        // before fetchAddress returns.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                results.add(resultCode + " " + resultData.getString("com.quaveren.weather.pocketweather.RESULT_DATA_KEY"));
            }
        };
        fetchAddress(receiver, 52.37, 4.89);
        fetchAddress(receiver, 100, 4.89);
        server.stop();
        fetchAddress(receiver, 52.37, 4.89);
        // Three lookups are made (a valid one, latitude 100 outside -90..90, and a valid one with
        // the server down) but only two results are expected, so one of the last two calls must
        // send nothing.
        assertEquals(List.of("0 Amsterdam, North Holland, Netherlands", "1 no_address_found"), results);
    }

    private void fetchAddress(ResultReceiver receiver, double latitude, double longitude) {
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        Intent intent = new Intent()
                .putExtra("com.quaveren.weather.pocketweather.LOCATION_DATA_EXTRA", location)
                .putExtra("com.quaveren.weather.pocketweather.RECEIVER", receiver);
        // handleIntent runs the service's work synchronously on the test thread.
        Robolectric.buildIntentService(FetchAddressIntentServiceOld.class, intent).create().handleIntent();
    }
}
