/*
 * Receives search intents, turns them into a chosen location in SearchSelection.selectedLocation,
 * then closes. A submitted search takes the first element of the results array in
 * SearchResults.lastResponse. A picked suggestion passes its intent data string straight through.
 */
package com.quaveren.weather.pocketweather.services;

import search.SearchSelection;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.quaveren.weather.pocketweather.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationSearchActivity extends AppCompatActivity {
    private ListView resultsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_search);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        resultsList = findViewById(R.id.listSearchResults);

        handleIntent(getIntent());
    }

    /**
     * A later intent delivered to this running activity follows the same path as the launching
     * one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            ArrayList<String> suggestions = new ArrayList<>();

            try {
                // Appending an empty string turns a null lastResponse into the text null, which
                // fails to parse and is logged, leaving selectedLocation unchanged.
                String searchResults = SearchResults.lastResponse + "";
                JSONObject response = new JSONObject(searchResults);
                JSONArray results = response.getJSONArray("results");

                String href = "";
                try {
                    // With an empty results array get(0) throws, so href stays empty and
                    // selectedLocation is set to an empty string.
                    Object selection = results.get(0);
                    href = selection.toString();
                } catch (Exception ex) {
                    Log.e("quaveRenCodeLSA", "" + ex.getMessage());
                }

                SearchSelection.selectedLocation = href;
                finish();
            } catch (Exception ex) {
                Log.e("quaveRenCodeLSA", "" + ex.getMessage());
            }

            SuggestionAdapter suggestionAdapter =
                    new SuggestionAdapter(this, android.R.layout.simple_dropdown_item_1line, suggestions);
            resultsList.setAdapter(suggestionAdapter);
            finish();
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            SearchSelection.selectedLocation = intent.getDataString();
            finish();
        }
    }
}
