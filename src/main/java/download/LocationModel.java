/*
 * Holds a place and its last weather, and moves it between three forms: the JSON text used by
 * search entries and preferences, Parcels, and the display strings. The place fields are fixed.
 * Only setWeather changes temperature and description, and a non-null description is what counts
 * as having weather.
 */
package download;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place from a search entry (place_id, name, display_name, lat, lon) and the weather last
 * downloaded for it. Its JSON form is the entry with "temp" and "description" added once known.
 */
public class LocationModel implements Parcelable {
    private final int cityId;
    private final String name;
    private final String displayName;
    private final double lat;
    private final double lon;
    private double temperature;
    private String description;

    /**
     * Missing place fields throw, and fromJson turns that into null. A missing "temp" gives NaN,
     * and a missing "description" gives null, which means no weather.
     */
    private LocationModel(JSONObject json) throws JSONException {
        cityId = json.getInt("place_id");
        name = json.getString("name");
        displayName = json.getString("display_name");
        lat = json.getDouble("lat");
        lon = json.getDouble("lon");
        temperature = json.optDouble("temp");
        description = json.optString("description", null);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a change to one must be made
     * to the other.
     */
    private LocationModel(Parcel in) {
        cityId = in.readInt();
        name = in.readString();
        displayName = in.readString();
        lat = in.readDouble();
        lon = in.readDouble();
        temperature = in.readDouble();
        description = in.readString();
    }

    /**
     * Returns null when the text is no entry of a place.
     */
    public static LocationModel fromJson(String json) {
        try {
            // Null or malformed text also ends in the catch, so callers can pass a possibly absent
            // preference string straight in.
            return new LocationModel(new JSONObject(json));
        } catch (Exception e) {
            return null;
        }
    }

    public String toJson() {
        try {
            JSONObject json = new JSONObject().put("place_id", cityId).put("name", name)
                    .put("display_name", displayName).put("lat", lat).put("lon", lon);
            // The weather keys are written only when there is a description, so a saved place
            // without weather reads back with hasWeather false.
            return hasWeather() ? json.put("temp", temperature).put("description", description).toString() : json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setWeather(double temperature, String description) {
        this.temperature = temperature;
        this.description = description;
    }

    public boolean hasWeather() {
        return description != null;
    }

    public int getCityId() {
        return cityId;
    }

    public String getName() {
        return name;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    /**
     * "8.5 °C, light rain"
     */
    public String getWeather() {
        // Plain double concatenation: 16.4 prints as "16.4", -1.5 as "-1.5" and 9.0 as "9.0".
        return temperature + " °C, " + description;
    }

    /**
     * What the main screen and the widget show: "Amsterdam: 8.5 °C, light rain".
     */
    @Override
    public String toString() {
        return name + ": " + getWeather();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(cityId);
        dest.writeString(name);
        dest.writeString(displayName);
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        dest.writeDouble(temperature);
        dest.writeString(description);
    }

    public static final Creator<LocationModel> CREATOR = new Creator<LocationModel>() {
        @Override
        public LocationModel createFromParcel(Parcel in) {
            return new LocationModel(in);
        }

        @Override
        public LocationModel[] newArray(int size) {
            return new LocationModel[size];
        }
    };
}
