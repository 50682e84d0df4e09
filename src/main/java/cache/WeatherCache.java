/*
 * Keeps downloaded LocationModels in a static map keyed by cityId, and writes each put as JSON to
 * the "weatherCache" preferences, which load reads back in a new process. The current place is
 * kept apart in "location", and current() joins the two by cityId. get never reads preferences, so
 * it sees only models put or loaded in this process.
 */
package cache;

import android.content.Context;
import android.content.SharedPreferences;

import download.LocationModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Downloaded models by cityId, in memory and saved on each success; CacheInitializer loads the
 * saved ones back. It also keeps the current location across restarts.
 */
public class WeatherCache {
    private static final Map<Integer, LocationModel> models = new HashMap<>();

    private static SharedPreferences saved(Context context) {
        return context.getSharedPreferences("weatherCache", Context.MODE_PRIVATE);
    }

    private static SharedPreferences location(Context context) {
        return context.getSharedPreferences("location", Context.MODE_PRIVATE);
    }

    public static synchronized LocationModel get(int cityId) {
        return models.get(cityId);
    }

    public static synchronized void put(Context context, LocationModel model) {
        models.put(model.getCityId(), model);
        // The key is the decimal cityId, so 77 becomes "77". apply writes in the background, but
        // the map answers at once.
        saved(context).edit().putString(String.valueOf(model.getCityId()), model.toJson()).apply();
    }

    static synchronized void load(Context context) {
        for (Object json : saved(context).getAll().values()) {
            LocationModel model = LocationModel.fromJson((String) json);
            models.put(model.getCityId(), model);
        }
    }

    public static void setCurrent(Context context, LocationModel model) {
        location(context).edit().putString("current", model.toJson()).apply();
    }

    /**
     * The current location with the weather last saved for it, or null while none was chosen.
     */
    public static LocationModel current(Context context) {
        // The stored place may lack weather, because MainActivity calls setCurrent before the
        // download for that place starts.
        LocationModel current = LocationModel.fromJson(location(context).getString("current", null));
        if (current == null) {
            return null;
        }
        LocationModel cached = LocationModel.fromJson(saved(context).getString(String.valueOf(current.getCityId()), null));
        return cached != null ? cached : current;
    }
}
