/*
 * Startup hook that hands over to WeatherCache.load, so the in-memory map is filled from the saved
 * preferences.
 */
package cache;

import android.content.Context;

public class CacheInitializer {

    /**
     * Loads the saved weather back into the cache, so that a failed download can answer from it.
     */
    public static void initialize(Context context) {
        WeatherCache.load(context);
    }
}
