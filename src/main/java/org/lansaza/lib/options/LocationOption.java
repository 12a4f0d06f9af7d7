/*
 * Holds one configured location, read and written as JSON through a shared Gson instance that maps
 * the private fields by name. Zero latitude and longitude together mark the option as automatic.
 * The getters turn empty text into null or into a formatted label. parse is the entry point for
 * stored text and accepts either JSON or a bare name.
 */
package org.lansaza.lib.options;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.Locale;

/**
 * A configured location, stored as JSON in the location settings. Without coordinates it is
 * automatic (it follows the device location); with coordinates it is a manual location.
 */
public class LocationOption {

    private static final Gson GSON = new Gson();

    /**
     * Gson fills these fields by reflection, so a JSON null can leave name or tz null even though
     * set() never does. The getters allow for that case.
     */
    private String name = "";
    private double lat = 0;
    private double lon = 0;
    private String tz = "";
    /**
     * Null means no choice has been made. Only TRUE hides the stored zone in getTimezone, and
     * set() leaves this field unchanged.
     */
    private Boolean autotz = null;

    public static LocationOption create(@NonNull String name, double lat, double lon, @Nullable String tzId) {
        LocationOption option = new LocationOption();
        option.set(name, lat, lon, tzId);
        return option;
    }

    /**
     * @return the automatic location
     */
    public static LocationOption defaultLocation() {
        return new LocationOption();
    }

    /**
     * @return the option the JSON holds (null for empty text)
     * @throws JsonParseException if the text is not a location
     */
    public static LocationOption fromJson(@Nullable String json) {
        return GSON.fromJson(json, LocationOption.class);
    }

    /**
     * Reads a stored value: JSON gives that location, any other text an automatic location with
     * that name, empty text null.
     */
    @Nullable
    public static LocationOption parse(@Nullable String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        // Only this check trims the text; the untrimmed text goes to Gson. A malformed object is
        // caught and returned as null rather than read as a name.
        if (value.trim().startsWith("{")) {
            try {
                return fromJson(value);
            } catch (JsonParseException e) {
                return null;
            }
        }
        // Example: "Home" becomes an automatic option named Home, with both coordinates at 0 and
        // an empty zone.
        LocationOption option = new LocationOption();
        option.name = value;
        return option;
    }

    public void set(@Nullable String name, double lat, double lon, @Nullable String tzId) {
        this.name = name != null ? name : "";
        this.lat = lat;
        this.lon = lon;
        this.tz = tzId != null ? tzId : "";
    }

    public void setAutoTimezone(@Nullable Boolean autoTimezone) {
        this.autotz = autoTimezone;
    }

    public boolean isAutomatic() {
        return lat == 0 && lon == 0;
    }

    public boolean isManual() {
        return !isAutomatic();
    }

    /**
     * @return true if the option has neither a name nor coordinates
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(name) && isAutomatic();
    }

    @Nullable
    public String getName() {
        return name;
    }

    /**
     * @return the name, null when it has none
     */
    @Nullable
    public String getTitle() {
        return TextUtils.isEmpty(name) ? null : name;
    }

    /**
     * @return the name, or the coordinates when it has none
     */
    @NonNull
    public String getLabel() {
        // Locale.US keeps a dot as the decimal mark. For example, 48.85661 and 2.35222 give
        // "48.8566, 2.3522".
        return TextUtils.isEmpty(name) ? String.format(Locale.US, "%.4f, %.4f", lat, lon) : name;
    }

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lon;
    }

    /**
     * @return the time zone id, null when it is automatic or not set
     */
    @Nullable
    public String getTimezone() {
        return Boolean.TRUE.equals(autotz) || TextUtils.isEmpty(tz) ? null : tz;
    }

    /**
     * @return the stored time zone id, empty when not set
     */
    @NonNull
    public String getTimezoneId() {
        return tz != null ? tz : "";
    }
}
