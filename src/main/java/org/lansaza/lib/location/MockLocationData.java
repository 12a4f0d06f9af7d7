/*
 * Supplies a LocationData whose getters return fixed sample values: coordinates, altitude, speed,
 * an address, and a weather record built in the constructor with a clear current reading and ten
 * identical daily forecasts. Only the overridden getters see these values; the inherited fields
 * keep their defaults, so inherited methods that read the fields directly, such as hasLocation,
 * toString and getAstroData, still see 0,0. The nested astro cache returns civil dawn and dusk at
 * fixed hours of the current day.
 */
package org.lansaza.lib.location;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;
import org.lansaza.api.weather.model.WeatherCode;
import org.lansaza.api.weather.model.WeatherDailyForecast;
import org.lansaza.api.weather.model.WeatherInstant;
import org.lansaza.lib.weather.WeatherData;

public class MockLocationData extends LocationData {

    private AddressData mockAddress;
    private WeatherData mockWeather;

    public MockLocationData() {
        // Passes false, so the sample counts as an automatic location and matches any automatic
        // request in matchesOptions.
        super(false);
        String lang = Locale.getDefault().getLanguage();
        WeatherInstant today = new WeatherInstant("Clear", 90, 180, 1000, 80, WeatherCode.CLEAR, 18, 10, 5, null);
        // nCopies fills all ten slots with the same forecast instance, so a change made through
        // one slot shows in all of them.
        WeatherDailyForecast[] fiveDays = Collections.nCopies(10, new WeatherDailyForecast("Clear", 90, 180, 1000, 80, WeatherCode.CLEAR,
                10, 10, 20, 10, 20, 5, null)).toArray(new WeatherDailyForecast[] {});
        // Uses the device's current language code, so the sample weather carries the same language
        // as the user's locale.
        mockWeather = new WeatherData(0, 0, 37.864836523, -120.504673874, "Sample", "NullProvider", lang, "Sample",
                today, fiveDays, null);
        mockAddress = new MockAddressData();
    }

    @NonNull
    @Override
    public AddressData getAddress() {
        return mockAddress;
    }

    @Override
    public double getAltitude() {
        return 10;
    }

    @Override
    public double getLatitude() {
        return 37.864836523;
    }

    @Override
    public double getLongitude() {
        return -120.504673874;
    }

    @Override
    public float getSpeed() {
        return 39.33952f;
    }

    @NonNull
    @Override
    public WeatherData getWeather() {
        return mockWeather;
    }

    private static class MockAddressData extends AddressData {

        @Override
        public String getAddress() {
            return "11249, Business Center Road";
        }

        @Override
        public String getAdminArea() {
            return "CA";
        }

        @Override
        public String getCountry() {
            return "United States";
        }

        @Override
        public String getCountryCode() {
            return "US";
        }

        @Override
        public double getLatitude() {
            return 37.864836523;
        }

        @Override
        public String getLocality() {
            return "Hill Valley";
        }

        @Override
        public double getLongitude() {
            return -120.504673874;
        }

        @Override
        public String getPostalCode() {
            return "95420";
        }
    }

    /**
     * Overrides only civil dawn and dusk; every other value still comes from the real calculation
     * in AstroCache.
     */
    private static class MockAstroCache extends AstroCache {

        public MockAstroCache(DateTime dateTime) {
            super(dateTime);
        }

        @Override
        public DateTime getCivilDawn() {
            // Only the hour is replaced on the current time in the default zone, so the minutes
            // and seconds stay those of now; at 14:23 the dawn is 07:23 today.
            MutableDateTime time = new MutableDateTime();
            time.setHourOfDay(7);
            return time.toDateTime();
        }

        @Override
        public DateTime getCivilDusk() {
            MutableDateTime time = new MutableDateTime();
            time.setHourOfDay(19);
            return time.toDateTime();
        }
    }
}
