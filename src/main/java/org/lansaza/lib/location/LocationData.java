/*
 * Holds one location, either manual or automatic, together with its address, weather and
 * air-quality data, and is written both through Gson and as an Android Parcel. Coordinates are
 * rounded to four decimals whenever they are set from a fix or a manual entry, and isAtLocation
 * and matchesOptions compare against rounded values. The update methods first require a known
 * location, then refetch when forced or when the held data reports it needs an update, and set
 * bits on the caller's UpdateFlags when new data arrives. Astronomical results are cached per
 * calendar day in AstroCache objects that are re-pointed at this location on each lookup.
 */
package org.lansaza.lib.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.lansaza.config.ConfigProvider;
import org.lansaza.config.WeatherConfig;
import org.lansaza.lib.AppSettings;
import org.lansaza.lib.KAppUtils;
import org.lansaza.lib.KLog;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.analytics.AnalyticsActionEvent;
import org.lansaza.lib.analytics.AnalyticsEvent;
import org.lansaza.lib.aqi.AqData;
import org.lansaza.lib.aqi.AqException;
import org.lansaza.lib.aqi.AqSource;
import org.lansaza.lib.aqi.AqUpdateRequest;
import org.lansaza.lib.options.LocationOption;
import org.lansaza.lib.utils.UnitHelper;
import org.lansaza.lib.weather.WeatherData;
import org.lansaza.lib.weather.WeatherException;

public class LocationData implements Parcelable {
    /**
     * Rebuilds instances through the Parcel constructor, which reads fields in the order
     * writeToParcel writes them.
     */
    public final static Creator<LocationData> CREATOR = new Creator<LocationData>() {
        @Override
        public LocationData createFromParcel(Parcel in) {
            return new LocationData(in);
        }

        @Override
        public LocationData[] newArray(int size) {
            return new LocationData[size];
        }
    };

    private static final String TAG = KLog.tagFor(LocationData.class);

    /**
     * Any Gson failure is logged with the input and turned into null, so callers must handle null
     * for both bad and absent JSON.
     */
    @Nullable
    public static LocationData fromJson(@Nullable String json) {
        try {
            return KAppUtils.getGson().fromJson(json, LocationData.class);
        } catch (Exception e) {
            KLog.error(TAG, "Error parsing location data from json: " + json, e);
            return null;
        }
    }

    // Values
    @SerializedName("address")
    private AddressData address;
    @SerializedName("altitude")
    private double altitude = 0;
    @SerializedName("accuracy")
    private float accuracy = 0;
    @SerializedName("bearing")
    private float bearing = 0;
    @SerializedName("latitude")
    private double latitude = 0;
    @SerializedName("longitude")
    private double longitude = 0;
    @SerializedName("speed")
    private float speed = 0;
    @SerializedName("timezone")
    private String timezone = "";
    @SerializedName("timestamp")
    private long timestamp = 0;
    /**
     * Stored under the JSON name "type" as a boolean; true marks a user-entered location and false
     * an automatic one.
     */
    @SerializedName("type")
    private final boolean manual;

    @Nullable
    @SerializedName("weather")
    private WeatherData weather;
    @Nullable
    @SerializedName("air_quality")
    private AqData airQuality;

    // Misc
    private transient DateTimeZone timeZone = null;
    private transient HashMap<Integer, AstroCache> cache;

    public LocationData(final boolean manual) {
        this.manual = manual;
    }

    /**
     * Reads in exactly the order writeToParcel writes; changing one side without the other shifts
     * every later value.
     */
    protected LocationData(Parcel in) {
        manual = in.readByte() != 0;
        latitude = in.readDouble();
        longitude = in.readDouble();
        altitude = in.readDouble();
        accuracy = in.readFloat();
        bearing = in.readFloat();
        speed = in.readFloat();
        address = (AddressData) in.readValue(AddressData.class.getClassLoader());
        weather = (WeatherData) in.readValue(WeatherData.class.getClassLoader());
        airQuality = (AqData) in.readValue(AqData.class.getClassLoader());
        timezone = in.readString();
        timestamp = in.readLong();
    }

    /**
     * The timestamp is set to the current clock, not to the fix's own time, and the timezone
     * string and parsed zone are left unchanged.
     */
    public void updateFromLocation(@NonNull Location location) {
        long now = System.currentTimeMillis();
        // Derives a speed only when the fix has none and a previous fix exists, signalled by
        // non-zero latitude, longitude and timestamp. Otherwise the fix's own speed is used.
        if (!location.hasSpeed() &&
                latitude != 0 && longitude != 0 && timestamp != 0) {
            // Compute manually the speed
            double distance = UnitHelper.distance(latitude, location.getLatitude(),
                    longitude, location.getLongitude()) * 1000;
            // A distance result of 0.5, multiplied by 1000 to 500, over 50 elapsed seconds gives a
            // speed of 10.
            double seconds = (now - timestamp) / 1000.0;
            speed = (float) (distance / seconds);
        } else {
            speed = location.getSpeed();
        }
        // A fix lacking altitude, accuracy or bearing keeps the previous value instead of zeroing
        // it.
        altitude = location.hasAltitude() ? location.getAltitude() : altitude;
        accuracy = location.hasAccuracy() ? location.getAccuracy() : accuracy;
        bearing =  location.hasBearing() ? location.getBearing() : bearing;
        latitude = roundCoordinate(location.getLatitude());
        longitude = roundCoordinate(location.getLongitude());
        timestamp = now;
    }

    public @NonNull String toJson() {
        return KAppUtils.getGson().toJson(this);
    }

    /**
     * Throws before any lookup when no coordinates are known. Flag 64 is added only when the
     * geocoder update reports a change and a flags object was given.
     */
    public void updateAddress(@NonNull Context context, boolean force, @Nullable UpdateFlags flags) throws LocationException {
        if (!hasLocation()) {
            throw new LocationException("Location not detected correctly, please enable GPS/Network positioning");
        }
        if (force || getAddress().needsUpdate(context, this)) {
            if (getAddress().updateFromGeocoder(context, this) && flags != null) {
                flags.addFlags(64L);
            }
        }
    }

    /**
     * Refetches when forced, when there is no air-quality data yet, or when the held data says it
     * is older than timeoutMins allows.
     */
    public void updateAirQuality(@NonNull Context context, boolean force, @Nullable UpdateFlags flags, long timeoutMins)
            throws AqException {
        if (!hasLocation()) {
            throw new AqException("Location not detected correctly, please enable GPS/Network positioning");
        }

        if (force || getAirQuality() == null || getAirQuality().needsUpdate(context, this, timeoutMins)) {

            AppSettings appSettings = AppSettings.getInstance(context);
            // Marks the request time on the existing data before fetching, so the attempt is
            // recorded even if the new result turns out invalid.
            if (airQuality != null) {
                airQuality.setLastRequest(System.currentTimeMillis());
            }
            AqData dataNew = appSettings.getAqProvider().fetch(context,
                    new AqUpdateRequest(latitude, longitude, ConfigProvider.Companion.getInstance(context).getAqRequestOptions()));

            // The analytics callback reads dataNew, so it must run after the fetch. It returns
            // null because the send API expects a result from the lambda.
            new AnalyticsActionEvent(context, "api_request", "update_air")
                    .send(b -> {
                        b.putString("airquality_provider", WeatherConfig.Companion.getInstance(context).getAqSource().toString());
                        b.putString("airquality_flags", Boolean.toString(AppSettings.getInstance(context).getPresetFlagsState().hasAirQuality()));
                        b.putString("airquality_timeout", timeoutMins + "mins");
                        b.putString("airquality_force", Boolean.toString(force));

                        b.putString("airquality_result", dataNew.isValid() ? "VALID" : "ERROR");
                        return null;
                    });

            // A valid result always replaces the held data and sets the flag. An invalid result is
            // stored only when nothing valid is held, so a good older reading survives a failed
            // fetch.
            if (dataNew.isValid()) {
                KLog.info(TAG, "AQ Data from %s level %s", dataNew.getSource(), dataNew.getLevel());
                AqSource provider = WeatherConfig.Companion.getInstance(context).getAqSource();
                new AnalyticsEvent(context, "provider_update")
                        .setLabel(provider.label(context)).setValue(provider.label(context))
                        .setSuccess(true)
                        .send();
                airQuality = dataNew;
                if (flags != null) {
                    flags.addFlags(1073741824L);
                }
            } else if (getAirQuality() == null || !getAirQuality().isValid()) {
                airQuality = dataNew;
            }

        }
    }

    /**
     * The actual fetch is delegated to WeatherData.update. Flag 128 and the analytics event follow
     * only when that call returns true.
     */
    public void updateWeather(@NonNull Context context, boolean force, @Nullable UpdateFlags flags, long timeoutMins)
            throws WeatherException {
        if (!hasLocation()) {
            throw new WeatherException("Location not detected correctly, please enable GPS/Network positioning");
        }

        if (force || getWeather().needsUpdate(context, this, timeoutMins)) {
            if (getWeather().update(context, this)) {
                if (flags != null) {
                    flags.addFlags(128L);
                }
                new AnalyticsActionEvent(context, "api_request", "update_weather")
                        .send(b -> {
                            b.putString("weather_provider", WeatherConfig.Companion.getInstance(context).getPluginId());
                            b.putString("weather_flags", Boolean.toString(AppSettings.getInstance(context).getPresetFlagsState().hasWeather()));
                            b.putString("weather_timeout", timeoutMins + "mins");
                            b.putString("weather_force", Boolean.toString(force));
                            // Logs the whole flags object as text, which includes any bits set
                            // earlier in the same update pass, not only the weather bit.
                            b.putString("weather_result", flags != null ? flags.toString() : "NONE");
                            return null;
                        });
            }
        }
    }

    /**
     * Both sides are compared after rounding to four decimals, so two fixes that differ only past
     * the fourth decimal count as the same place.
     */
    public boolean isAtLocation(@NonNull Location location) {
        return latitude == roundCoordinate(location.getLatitude()) &&
                longitude == roundCoordinate(location.getLongitude());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * An automatic location matches any automatic request regardless of coordinates. Otherwise
     * rounded coordinates must match and the timezone ids must be equal or both null.
     */
    public boolean matchesOptions(@NonNull LocationOption options) {
        // If location is automatic and automatic is requested, is a match
        if (!isManual() && options.isAutomatic()) {
            return true;
        }
        // If locations are different return false
        if ((latitude != roundCoordinate(options.getLatitude()) ||
                longitude != roundCoordinate(options.getLongitude()))) {
            return false;
        }
        // If timezone is the same is a match
        if (timezone == null && options.getTimezone() == null
                || timezone != null && this.timezone.equals(options.getTimezone())) {
            return true;
        }
        return false;
    }

    /**
     * Compares timestamp, coordinates and altitude by value, but weather, address and air quality
     * by reference. Two copies holding equal but separate sub-objects, such as two results of
     * fromJson, are therefore unequal.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj == null)
            return false;
        if (!(obj instanceof LocationData))
            return false;
        LocationData val = (LocationData) obj;
        if (val.timestamp != timestamp)
            return false;
        if (val.latitude != latitude)
            return false;
        if (val.longitude != longitude)
            return false;
        if (val.altitude != altitude)
            return false;
        if (val.weather != weather)
            return false;
        if (val.address != address)
            return false;
        if (val.airQuality != airQuality)
            return false;
        return true;
    }

    @NonNull
    public AddressData getAddress() {
        if (address == null) {
            address = new AddressData();
        }
        return address;
    }

    public @Nullable AqData getAirQuality() {
        return airQuality;
    }

    public double getAltitude() {
        return altitude;
    }

    @SuppressLint("UseSparseArrays")
    public AstroCache getAstroData(final DateTime dateTime) {
        int key = dateTime.getYear() * 1000 + dateTime.getDayOfYear();
        // Locks on the static TAG string, so lookups on every LocationData instance share one lock
        // while the map is created and filled.
        synchronized (TAG) {
            if (cache == null) {
                cache = new HashMap<>();
            }
            if (!cache.containsKey(key)) {
                cache.put(key, new AstroCache(dateTime));
            }
            // Every lookup pushes the current coordinates and zone into the cached entry, so an
            // entry created before a move is invalidated on its next use.
            cache.get(key).updateLocation(this);
        }
        return cache.get(key);
    }

    /**
     * @return The current location date/time in a {@link DateTime} object
     */
    public DateTime getDateTime() {
        // Gives the current instant in this location's zone, not the time of the stored fix.
        return new DateTime(getTimeZone());
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getSpeed() {
        return speed;
    }

    public DateTime getDateTimeInZone(DateTimeZone timeZone) {
        // Converts the stored fix timestamp, which is epoch milliseconds, into the given zone; a
        // timestamp of 0 gives the epoch.
        return new DateTime(timestamp, DateTimeZone.UTC).withZone(timeZone);
    }

    /**
     * Parses the id once and caches it. An empty or unparseable id falls back to the device
     * default, and that fallback is also cached until setManual clears it.
     */
    public DateTimeZone getTimeZone() {
        if (timeZone == null) {
            if (!TextUtils.isEmpty(timezone)) {
                try {
                    timeZone = DateTimeZone.forID(timezone);
                } catch (Exception e) {
                    KLog.error(TAG, "Invalid timezone id: " + timezone);
                    timeZone = DateTimeZone.getDefault();
                }
            } else {
                timeZone = DateTimeZone.getDefault();
            }
        }
        return timeZone;
    }

    @NonNull
    public WeatherData getWeather() {
        if (weather == null) {
            weather = new WeatherData();
        }
        return weather;
    }

    /**
     * Stricter than hasLocation. With latitude 0 and longitude 10, hasLocation is true but this is
     * false, because both coordinates must be non-zero and the address and weather must be present
     * and valid.
     */
    public boolean hasCompleteData() {
        return latitude != 0 && longitude != 0
                && address != null && address.isValid()
                && weather != null && weather.isValid();
    }

    /**
     * True when at least one coordinate is non-zero, so only the exact 0,0 point counts as no
     * location.
     */
    public boolean hasLocation() {
        return !(latitude == 0 && longitude == 0);
    }

    /**
     * Keeps four decimals: 37.864836523 becomes 378648.36523, rounds to 378648 and gives 37.8648;
     * -120.504673874 gives -120.5047.
     */
    private double roundCoordinate(double input) {
        return (double) Math.round(input * 10000) / 10000;
    }

    @Override
    @NonNull
    public String toString() {
        return String.format(Locale.US, "%f/%f", latitude, longitude);
    }

    public boolean isManual() {
        return manual;
    }

    /**
     * Returns true for a null or incomplete newLocation, or when this timestamp is at least as
     * recent as the other. Returns false when this object is incomplete or equal to the other,
     * checked in that order.
     */
    public boolean shouldUpdateFrom(@Nullable LocationData newLocation) {
        if (newLocation == null) {
            return true;
        }

        // If remote location is empty keep what we have
        if (!newLocation.hasCompleteData()) {
            return true;
        }

        // If current location is empty, overwrite with what we got
        if (!this.hasCompleteData()) {
            return false;
        }

        if (newLocation.equals(this)) {
            return false;
        }

        // If the location timestamp is more recent, overwrite
        return this.timestamp >= newLocation.timestamp;
    }

    /**
     * Parcel.writeValue accepts only types a Parcel can write, such as Parcelable or Serializable
     * objects or null. The address, weather and air-quality classes must stay writable this way.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (manual ? 1 : 0));
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(altitude);
        dest.writeFloat(accuracy);
        dest.writeFloat(bearing);
        dest.writeFloat(speed);
        dest.writeValue(address);
        dest.writeValue(weather);
        dest.writeValue(airQuality);
        dest.writeString(timezone);
        dest.writeLong(timestamp);
    }

    /**
     * Clears the motion fields and the parsed zone so the next getTimeZone call parses the new id.
     * Cached AstroCache entries pick up the new position on their next lookup.
     */
    public void setManual(double latitude, double longitude, final String timezone) {
        this.latitude = roundCoordinate(latitude);
        this.longitude = roundCoordinate(longitude);
        this.timezone = timezone;
        this.altitude = 0;
        this.accuracy = 0;
        this.bearing = 0;
        this.speed = 0;
        this.timeZone = null;
        this.timestamp = System.currentTimeMillis();
    }
}
