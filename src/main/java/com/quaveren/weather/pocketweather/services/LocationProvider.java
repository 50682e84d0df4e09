/*
 * Serves search suggestions as a cursor. Only URIs on authority com.quaveren.weather.full.search
 * with path locations/<SUGGEST_URI_PATH_QUERY>/<text> match, and the lowercased last path segment
 * goes to SearchResults.search. Each returned entry is a JSON string that becomes one row of id,
 * name, display name and the raw JSON as intent data. getType, insert, delete and update are inert
 * and return null or 0.
 */
package com.quaveren.weather.pocketweather.services;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import org.json.JSONObject;

public class LocationProvider extends ContentProvider {
    private static final int SEARCH_SUGGESTION_CODE = 1;

    private static final String[] suggestionColumns = {
            BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA,
    };

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI(
            "com.quaveren.weather.full.search",
            "locations/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/*",
            SEARCH_SUGGESTION_CODE);
    }

    public LocationProvider() {
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.d("quaveRenCodeLP", "query: " + uri);

        // Any other URI gets a null cursor rather than an empty one.
        switch (uriMatcher.match(uri)) {
            case SEARCH_SUGGESTION_CODE:
                String query = uri.getLastPathSegment();
                if (query != null) {
                    query = query.toLowerCase();
                }

                Log.d("quaveRenCodeLP", "query: " + query);
                return queryLocations(query);
            default:
                return null;
        }
    }

    private MatrixCursor queryLocations(String query) {
        MatrixCursor cursor = new MatrixCursor(suggestionColumns);
        Object []dataRow = new Object[suggestionColumns.length];

        // A null query yields an empty cursor that still has the suggestion columns.
        if (query != null) {
            String [] entries = SearchResults.search(getContext(), query);

            int index = 0;
            for (String s : entries) {
                // An entry that is not JSON, or lacks name or display_name, is logged and skipped
                // before index advances, so ids stay consecutive: with entries A, bad, B the rows
                // get ids 0 and 1.
                try {
                    JSONObject entry = new JSONObject(s);
                    String location = entry.getString("name");
                    String region = entry.getString("display_name");

                    dataRow[0] = index++ + "";
                    dataRow[1] = location;
                    dataRow[2] = region;
                    // The full JSON entry becomes the suggestion's intent data, which a view
                    // intent for the picked suggestion carries back as its data string.
                    dataRow[3] = s;
                    cursor.addRow(dataRow);
                } catch (Exception ex) {
                    Log.e("quaveRenCodeLP", "" + ex.getMessage());
                }
            }
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
