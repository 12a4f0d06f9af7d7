/*
 * Holds the last weather fetched for a location and decides when to fetch again. needsUpdate
 * compares the stored provider id, language, coordinates and times with the current settings and
 * the given location. update calls the provider from AppSettings and overwrites every field at
 * once, but only after a usable answer. The fields are written to and read from a Parcel in one
 * fixed order, and Gson fills them by their serialized names through the no-argument constructor.
 */
package org.lansaza.lib.weather;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import org.lansaza.api.weather.model.WeatherDailyForecast;
import org.lansaza.api.weather.model.WeatherHourlyForecast;
import org.lansaza.api.weather.model.WeatherInstant;
import org.lansaza.api.weather.model.WeatherRequest;
import org.lansaza.api.weather.model.WeatherResponse;
import org.lansaza.config.ConfigProvider;
import org.lansaza.config.WeatherConfig;
import org.lansaza.lib.AppSettings;
import org.lansaza.lib.KLog;
import org.lansaza.lib.location.AddressData;
import org.lansaza.lib.location.LocationData;
import org.lansaza.lib.utils.UnitHelper;

/**
 * The weather of one location, as the configured provider last gave it. Parcelable and
 * Gson-serialized with the location.
 */
public class WeatherData implements Parcelable {

    private static final String TAG = KLog.tagFor(WeatherData.class);

    /**
     * Milliseconds since the epoch of the last successful update; 0 until then.
     */
    @SerializedName("last_update")
    private long lastUpdate = 0;
    /**
     * The provider's expiry time in ms; 0 means no expiry, since needsUpdate checks it only when
     * it is positive.
     */
    @SerializedName("expires")
    private long expires = 0;
    /**
     * Coordinates of the last update; while they are 0, needsUpdate measures the distance from
     * 0,0.
     */
    @SerializedName("latitude")
    private double latitude = 0;
    @SerializedName("longitude")
    private double longitude = 0;
    @SerializedName("city")
    private String city = "";
    /**
     * Plugin id of the provider that gave the data, compared with WeatherConfig's current id.
     */
    @SerializedName("provider")
    private String provider = "";
    @SerializedName("lang")
    private String lang = "";
    @SerializedName("city_id")
    private String cityId = "";
    /**
     * Null means no valid data, which is what isValid tests.
     */
    @Nullable
    @SerializedName("current")
    private WeatherInstant current;
    /**
     * The arrays may be null after Gson or Parcel reading; getDaily hides that for the daily
     * forecasts.
     */
    @Nullable
    @SerializedName("daily")
    private WeatherDailyForecast[] daily;
    @Nullable
    @SerializedName("hourly")
    private WeatherHourlyForecast[] hourly;

    public WeatherData() {
    }

    public WeatherData(long lastUpdate, long expires, double latitude, double longitude, String city,
                       String provider, String lang, String cityId, @Nullable WeatherInstant current,
                       @Nullable WeatherDailyForecast[] daily, @Nullable WeatherHourlyForecast[] hourly) {
        this.lastUpdate = lastUpdate;
        this.expires = expires;
        this.latitude = latitude;
        this.longitude = longitude;
        this.city = city;
        this.provider = provider;
        this.lang = lang;
        this.cityId = cityId;
        this.current = current;
        this.daily = daily;
        this.hourly = hourly;
    }

    /**
     * Reads in the exact order writeToParcel writes; changing one order without the other shifts
     * every later field.
     */
    protected WeatherData(Parcel in) {
        this(in.readLong(), in.readLong(), in.readDouble(), in.readDouble(), in.readString(),
                in.readString(), in.readString(), in.readString(),
                (WeatherInstant) in.readValue(WeatherInstant.class.getClassLoader()),
                in.createTypedArray(WeatherDailyForecast.CREATOR),
                in.createTypedArray(WeatherHourlyForecast.CREATOR));
    }

    /**
     * True when nothing valid is held, when the provider or the language changed, when the location
     * moved farther than the refresh distance, or when the data is older than timeoutMins or
     * expired.
     */
    public boolean needsUpdate(@NonNull Context context, @NonNull LocationData location, long timeoutMins) {
        long now = System.currentTimeMillis();
        // Distance in km, with the latitudes passed before the longitudes as UnitHelper.distance
        // expects.
        double distance = UnitHelper.distance(latitude, location.getLatitude(), longitude, location.getLongitude());
        // && binds tighter than ||, so the expiry test is a single term; with timeoutMins 30, data
        // older than 1,800,000 ms needs an update.
        return !isValid()
                || !WeatherConfig.Companion.getInstance(context).getPluginId().equals(provider)
                || !ConfigProvider.Companion.getInstance(context).getLanguage().equals(lang)
                || distance > AppSettings.getInstance(context).getWeatherRefreshDistance()
                || now - lastUpdate > timeoutMins * 60000L
                || expires > 0 && now > expires;
    }

    /**
     * Asks the configured provider for the weather of the location and keeps the answer.
     *
     * @return true when new data was stored
     * @throws WeatherException when the provider fails or answers without current conditions
     */
    public boolean update(@NonNull Context context, @NonNull LocationData location) throws WeatherException {
        AddressData address = location.getAddress();
        ConfigProvider config = ConfigProvider.Companion.getInstance(context);
        WeatherRequest request = new WeatherRequest(location.getLatitude(), location.getLongitude(),
                address.getLocality(), address.getAdminArea(), address.getCountry(), config.getLocale().toString());
        // A WeatherException from the provider passes straight out and leaves every field
        // unchanged.
        WeatherResponse response = AppSettings.getInstance(context).getWeatherProvider().getWeather(context, request);
        if (response == null || response.getCurrent() == null) {
            throw new WeatherException("Invalid weather data from provider");
        }
        KLog.info(TAG, "Weather for %s: %s", location, response.getCurrent());
        // Fields change only after the check above, so a failed update keeps the previous data.
        lastUpdate = System.currentTimeMillis();
        expires = response.getExpires();
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        city = address.getLocality();
        // Stores the same WeatherConfig and ConfigProvider values that needsUpdate compares, so
        // fresh data passes those two checks.
        provider = WeatherConfig.Companion.getInstance(context).getPluginId();
        lang = config.getLanguage();
        // A missing city id is stored as an empty string.
        cityId = response.getCityId() != null ? response.getCityId() : "";
        current = response.getCurrent();
        daily = response.getDaily();
        hourly = response.getHourly();
        // Always true when no exception was thrown.
        return true;
    }

    public boolean isValid() {
        return current != null;
    }

    @Nullable
    public WeatherInstant getCurrent() {
        return current;
    }

    /**
     * @return the daily forecasts, today first (empty when the provider gave none)
     */
    @NonNull
    public WeatherDailyForecast[] getDaily() {
        // Returns a new empty array on each call when none is held.
        return daily != null ? daily : new WeatherDailyForecast[0];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(lastUpdate);
        dest.writeLong(expires);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(city);
        dest.writeString(provider);
        dest.writeString(lang);
        dest.writeString(cityId);
        dest.writeValue(current);
        // A null array is written as a null marker, so createTypedArray reads it back as null.
        dest.writeTypedArray(daily, flags);
        dest.writeTypedArray(hourly, flags);
    }

    public static final Creator<WeatherData> CREATOR = new Creator<WeatherData>() {
        @Override
        public WeatherData createFromParcel(Parcel in) {
            return new WeatherData(in);
        }

        @Override
        public WeatherData[] newArray(int size) {
            return new WeatherData[size];
        }
    };
}
