/*
 * Resolves a location from the intent into an address through Geocoder.fetchAddress. It reports to
 * the ResultReceiver from the intent: code 0 with the address, or code 1 with an error message,
 * both under RESULT_DATA_KEY. resultReceiver is set in onHandleIntent before any result is
 * delivered.
 */
package com.quaveren.weather.pocketweather.services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

//obsolete
public class FetchAddressIntentServiceOld extends IntentService {
	protected ResultReceiver resultReceiver;

	public FetchAddressIntentServiceOld() {
		super("com.quaveren.weather.pocketweather");
	}

	private void deliverResult(int resultCode, String message) {
		try {
			Bundle bundle = new Bundle();
			bundle.putString("com.quaveren.weather.pocketweather.RESULT_DATA_KEY", message);
			resultReceiver.send(resultCode, bundle);
		} catch (Exception e) {
			Log.e("quaveRenCodeFAISO", "FAS41: " + e.getLocalizedMessage());
		}
	}

	/**
	 * errorMessage is a one-element array so the callback lambda can read and update it. An empty
	 * address with no earlier error reports no_address_found.
	 */
	private void deliverAddress(String errorMessage[], String address) {
		if (address.isEmpty()) {
			if (errorMessage[0].isEmpty()) {
				errorMessage[0] = "no_address_found";
				Log.e("quaveRenCodeFAISO", errorMessage[0]);
			}

			deliverResult(1, errorMessage[0]);
		} else {
			deliverResult(0, address);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		try {
			String[] errorMessage = {""};

			Location location = intent.getParcelableExtra("com.quaveren.weather.pocketweather.LOCATION_DATA_EXTRA");

			resultReceiver = intent.getParcelableExtra("com.quaveren.weather.pocketweather.RECEIVER");

			if (location != null) {
				try {
					Geocoder.fetchAddress(getApplicationContext(), location.getLatitude(), location.getLongitude(), (address) -> {
						deliverAddress(errorMessage, address);
					});
				} catch (IllegalArgumentException illegalArgumentException) {
					// An invalid latitude or longitude only records and logs the message here; no
					// result is sent on this path.
					errorMessage[0] = "invalid_lat_long_used";
					Log.e("quaveRenCodeFAISO", errorMessage[0] + ". " + "Latitude = " + location.getLatitude() +
							", Longitude = " + location.getLongitude(), illegalArgumentException);
				}
			}
		} catch (Exception e) {
			Log.e("quaveRenCodeFAISO", "FAS98: " + e.getLocalizedMessage());
		}
	}
}
