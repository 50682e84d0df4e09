/*
 * Runs a place search on the server and splits the "results" array into one JSON string per place.
 * That is the form LocationModel.fromJson and SearchSelection take. The raw body is also kept in
 * the static lastResponse.
 */
package com.quaveren.weather.pocketweather.services;

import android.content.Context;

import com.quaveren.weather.pocketweather.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;

public class SearchResults {
    // The body of the last search, which LocationSearchActivity reads on ACTION_SEARCH; null
    // when it failed.
    public static String lastResponse;

    /**
     * Asks the places server and returns each "results" entry as its JSON text; an empty array
     * when the request or the body fails.
     */
    public static String[] search(Context context, String query) {
        // Reset first, so lastResponse stays null when the request throws. It keeps the body when
        // only the parsing fails.
        lastResponse = null;
        try {
            lastResponse = new NetworkService().executeRequest(context.getString(R.string.server_url) + "search?q=" + URLEncoder.encode(query, "UTF-8"), null);
            JSONArray results = new JSONObject(lastResponse).getJSONArray("results");
            String[] entries = new String[results.length()];
            for (int i = 0; i < entries.length; i++) {
                entries[i] = results.get(i).toString();
            }
            return entries;
        } catch (Exception e) {
            return new String[0];
        }
    }
}
