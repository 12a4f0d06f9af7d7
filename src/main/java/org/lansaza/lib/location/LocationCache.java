/*
 * Keeps up to MAX_LOCATIONS LocationData slots, with slot 0 the one that follows the device's
 * location. getLocation creates or recreates a slot when it is empty or no longer matches its
 * configured LocationOption. setLocation replaces an existing slot only with complete, better
 * data. refresh walks the slots, updating address, then weather, then air quality. Slot creation
 * and replacement lock on TAG, while hasLocation and refresh read slots without that lock.
 */
package org.lansaza.lib.location;

import android.content.Context;
import android.location.Location;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import org.lansaza.config.BuildEnv;
import org.lansaza.config.WeatherConfig;
import org.lansaza.lib.AppSettings;
import org.lansaza.lib.KLog;
import org.lansaza.lib.KServiceReceiver;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.aqi.AqException;
import org.lansaza.lib.extensions.ContextExtensions;
import org.lansaza.lib.options.LocationOption;
import org.lansaza.lib.weather.WeatherException;

public class LocationCache {

    /**
     * Valid slot indexes are 0 to 3; getLocation and hasLocation do not check the range, so a
     * larger index throws ArrayIndexOutOfBoundsException.
     */
    public static final int MAX_LOCATIONS = 4;

    private static final String TAG = KLog.tagFor(LocationCache.class);

    @SerializedName("locations")
    private final LocationData[] locations = new LocationData[MAX_LOCATIONS];

    public LocationCache() {
    }


    /**
     * A slot that is empty or whose data no longer matches the option is replaced by a new
     * LocationData. For non-automatic options the new slot immediately gets the configured
     * coordinates and timezone.
     */
    public LocationData getLocation(Context ctx, int locationId) {
        LocationOption options = WeatherConfig.Companion.getInstance(ctx).getLocation(locationId);
        // TAG is a static constant, so this lock serialises slot changes across all LocationCache
        // instances.
        synchronized (TAG) {
            if (locations[locationId] == null || !locations[locationId].matchesOptions(options)) {
                LocationData prevLocation = locations[locationId];
                locations[locationId] = new LocationData(options.isManual());
                // Debug builds log a stack trace whenever a secondary slot is created, showing
                // which caller caused it.
                if (BuildEnv.isDebug() && locationId != 0) {
                    KLog.info(TAG, "Created new location", new Exception());
                }
                if (!options.isAutomatic()) {
                    locations[locationId].setManual(options.getLatitude(), options.getLongitude(), options.getTimezone());
                }
            }
            return locations[locationId];
        }
    }

    public boolean hasLocation(int locationId) {
        return locations[locationId] != null;
    }

    /**
     * Only slot 0 follows the device, and getLocation may create that slot first. The slot moves,
     * and true is returned, only when the location is non-null, the slot is not manual and the
     * device is not already at the slot's position.
     */
    public boolean updateLocation(Context ctx, @Nullable Location location) {
        LocationData primary = getLocation(ctx, 0);
        if (location != null && !primary.isManual() && !primary.isAtLocation(location)) {
            primary.updateFromLocation(location);
            return true;
        }
        return false;
    }

    /**
     * Example outcomes: incomplete data returns false. An empty slot 2 returns false. Slot 2
     * holding equal, complete data returns false as unchanged. Different data for which
     * shouldUpdateFrom(old) is true is stored and returns true. An out-of-range position returns
     * false.
     */
    public boolean setLocation(int position, LocationData location) {
        if (!location.hasCompleteData()) {
            return false;
        }
        synchronized (TAG) {
            if (position >= 0 && position < locations.length) {
                if (!hasLocation(position)) {
                    return false;
                }
                LocationData oldLocation = locations[position];
                if (oldLocation == null || !oldLocation.hasCompleteData() || !oldLocation.equals(location)) {
                    if (location.shouldUpdateFrom(oldLocation)) {
                        KLog.info(TAG, "Location data changed, updating: " + position);
                        locations[position] = location;
                        return true;
                    } else {
                        KLog.info(TAG, "Location data is no better, ignoring: " + position);
                    }
                } else {
                    KLog.info(TAG, "Location data not changed, ignoring: " + position);
                }
            }
        }
        return false;
    }

    /**
     * maxAge 0 lets refresh pick its default, target -1 selects every slot, and errors are
     * ignored; anything that still escapes is only logged.
     */
    public void refreshAll(Context context, boolean forced, UpdateFlags flags) {
        try {
            refresh(context, forced, flags, 0, -1, true);
        } catch (AqException | WeatherException | LocationException e) {
            KLog.warn(TAG, "Unable to refresh weather", e);
        }
    }

    /**
     * target -1 means every slot; otherwise only that index. With ignoreErrors false, the first
     * failing step stops the walk and propagates its exception. With true, each failure is logged
     * and the next step and slot still run.
     */
    public void refresh(Context context, boolean forced, UpdateFlags updateFlags, long maxAge,
                        int target, boolean ignoreErrors) throws AqException, WeatherException, LocationException {
        UpdateFlags appFlags = AppSettings.getInstance(context).getPresetFlagsState();
        if (maxAge <= 0) {
            // Default max age: 15 if weather is used, otherwise one week (in minutes)
            maxAge = appFlags.hasWeather() ? 15 : 60 * 24 * 7;
        }
        // Without a network nothing is refreshed; KServiceReceiver is told that the "location"
        // update lacked a network, along with the forced flag.
        if (!ContextExtensions.isNetworkAvailable(context)) {
            KLog.warn(TAG, "Network not available, skipping update");
            KServiceReceiver.sendNetworkMissing(context, "location", forced);
            return;
        }
        for (int i = 0; i < locations.length; i++) {
            if (hasLocation(i) && (target < 0 || target == i)) {
                // Slots that exist but have no position yet are logged and skipped.
                if (locations[i].hasLocation()) {
                    try {
                        // Address, weather and air quality each have their own try block, so when
                        // errors are ignored one failure does not block the others.
                        locations[i].updateAddress(context, forced, updateFlags);
                    } catch (LocationException e) {
                        KLog.warn(TAG, "Unable to refresh address", e);
                        if (!ignoreErrors) {
                            throw e;
                        }
                    }
                    try {
                        locations[i].updateWeather(context, forced, updateFlags, maxAge);
                    } catch (WeatherException e) {
                        KLog.warn(TAG, "Unable to refresh weather", e);
                        if (!ignoreErrors) {
                            throw e;
                        }
                    }
                    try {
                        locations[i].updateAirQuality(context, forced, updateFlags, maxAge);
                    } catch (AqException e) {
                        KLog.warn(TAG, "Unable to refresh air quality", e);
                        if (!ignoreErrors) {
                            throw e;
                        }
                    }
                } else {
                    KLog.warn(TAG, "Location " + i + "(" + locations[i] + ") invalid, ignoring");
                }
            }
        }
    }

}
