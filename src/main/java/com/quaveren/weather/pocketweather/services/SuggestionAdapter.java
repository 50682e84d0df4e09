/*
 * Plain ArrayAdapter over a list of strings; each row shows one string in the given layout
 * resource.
 */
package com.quaveren.weather.pocketweather.services;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class SuggestionAdapter extends ArrayAdapter<String> {

    public SuggestionAdapter(Context context, int resource, ArrayList<String> suggestions) {
        super(context, resource, suggestions);
    }
}
