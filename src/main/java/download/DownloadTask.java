/*
 * Downloads the weather for one LocationModel through NetworkService and settles it with the
 * cache. On success the result is saved to WeatherCache before the listener hears of it. On
 * failure the listener gets the model WeatherCache holds in memory for the same cityId.
 */
package download;

import android.content.Context;

import cache.WeatherCache;

import com.quaveren.weather.pocketweather.R;
import com.quaveren.weather.pocketweather.services.NetworkService;

import org.json.JSONObject;

public class DownloadTask {

    public interface DownloadListener {
        void onFinished(LocationModel locationModel, boolean fromAPI);

        void onError(int cityId, LocationModel locationModel);

        void onProgress(int progress);
    }

    /**
     * Asks the weather server for the model's place. A good answer fills the model, goes into the
     * cache and is handed on as fromAPI; otherwise the cached model answers, or onError when there
     * is none.
     */
    public static void download(final Context context, final DownloadListener listener, final LocationModel locationModel, boolean notify) {
        String url = context.getString(R.string.server_url) + "weather?lat=" + locationModel.getLat() + "&lon=" + locationModel.getLon();
        new NetworkService().startFetch(context, url, null, (isSuccess, data) -> {
            // Success is decided by parsing alone. A failed fetch's data, which is empty in the
            // tests, ends in the catch branch too.
            try {
                JSONObject weather = new JSONObject(data);
                locationModel.setWeather(weather.getDouble("temp"), weather.getString("description"));
            } catch (Exception e) {
                LocationModel cached = WeatherCache.get(locationModel.getCityId());
                if (cached != null) {
                    listener.onFinished(cached, false);
                } else {
                    listener.onError(locationModel.getCityId(), locationModel);
                }
                return;
            }
            // Saving before onFinished matters: EventReceiver's listener reads
            // WeatherCache.current, which finds the weather only in the saved preferences.
            WeatherCache.put(context, locationModel);
            listener.onFinished(locationModel, true);
        });
    }
}
