/*
 * Shows the current place's weather. At creation it comes from WeatherCache; after a search pick
 * it arrives once the started download reports back through the DownloadListener methods. Each
 * resume takes the static SearchSelection, stores it as current and starts DownloadIntentService
 * with this activity as listener. Purchases from BillingManager arrive off the main thread and are
 * moved onto it before the ad view is touched.
 */
package com.quaveren.weather.pocketweather;

import app.billing.BillingManager;

import cache.WeatherCache;

import download.DownloadTask;
import download.LocationModel;

import search.SearchSelection;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.quaveren.weather.pocketweather.notifications.EventReceiver;
import com.quaveren.weather.pocketweather.services.DownloadIntentService;

import java.util.ArrayList;

/**
 * The main screen: the current location's weather, the search and the ad placeholder, which goes
 * once "remove_ads" is among the purchases.
 */
public class MainActivity extends AppCompatActivity implements DownloadTask.DownloadListener {
    private BillingManager billingManager;
    private TextView weatherText;
    private View adPlaceholder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        weatherText = findViewById(R.id.textWeather);
        adPlaceholder = findViewById(R.id.adPlaceholder);
        findViewById(R.id.buttonSearch).setOnClickListener(v -> onSearchRequested());

        billingManager = new BillingManager(this);
        // Schedules the background refresh on every creation; the tests find it pending as job id
        // 0.
        EventReceiver.scheduleNext(this);

        LocationModel current = WeatherCache.current(this);
        // Only a model with a description is shown, so a place that was picked but never
        // downloaded leaves the layout's own text.
        if (current != null && current.hasWeather()) {
            weatherText.setText(current.toString());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A place picked in LocationSearchActivity becomes the current location.
        String selected = SearchSelection.selectedLocation;
        // The pick is cleared at once, so it isn't stored and downloaded again on the next resume.
        // A null selection makes fromJson return null, and then nothing happens.
        SearchSelection.selectedLocation = null;
        LocationModel model = LocationModel.fromJson(selected);
        if (model != null) {
            WeatherCache.setCurrent(this, model);
            DownloadIntentService.start(this, this, model);
        }
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy; the test expects exactly one service connection to be
        // unbound by then.
        billingManager.destroy();
        super.onDestroy();
    }

    @Override
    public void onFinished(LocationModel locationModel, boolean fromAPI) {
        weatherText.setText(locationModel.toString());
    }

    @Override
    public void onError(int cityId, LocationModel locationModel) {
        weatherText.setText(R.string.download_error);
    }

    @Override
    public void onProgress(int progress) {
    }

    // Called by BillingManager on its own thread.
    public void onPurchasesLoaded(ArrayList purchases) {
        runOnUiThread(() -> {
            // contains compares with equals, so the list must hold the String "remove_ads". No
            // path here makes the ad visible again.
            if (purchases.contains("remove_ads")) {
                adPlaceholder.setVisibility(View.GONE);
            }
        });
    }

    public void onSkuDetailsLoaded(ArrayList skuDetails) {
        Log.d("quaveRenCodeMA", "onSkuDetailsLoaded: " + skuDetails);
    }
}
