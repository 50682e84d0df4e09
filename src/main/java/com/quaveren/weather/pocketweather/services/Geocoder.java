/*
 * Turns coordinates into a place name through the server's reverse endpoint and calls the listener
 * on the calling thread with its display_name. The range check runs before any request. Every
 * failure after it becomes an empty string, so for valid coordinates the listener runs exactly
 * once.
 */
package com.quaveren.weather.pocketweather.services;

import android.content.Context;

import com.quaveren.weather.pocketweather.R;

import org.json.JSONObject;

public class Geocoder {

    public interface AddressListener {
        void onAddress(String address);
    }

    /**
     * Hands the listener the display_name of the place at these coordinates, or "" when there is
     * none or the request fails.
     *
     * @throws IllegalArgumentException for a latitude outside -90..90 or a longitude outside -180..180
     */
    public static void fetchAddress(Context context, double latitude, double longitude, AddressListener listener) {
        if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
            throw new IllegalArgumentException("latitude " + latitude + ", longitude " + longitude);
        }
        String address;
        try {
            String body = new NetworkService().executeRequest(context.getString(R.string.server_url) + "reverse?lat=" + latitude + "&lon=" + longitude, null);
            // optString gives "" when display_name is absent.
            address = new JSONObject(body).optString("display_name");
        } catch (Exception e) {
            address = "";
        }
        listener.onAddress(address);
    }
}
