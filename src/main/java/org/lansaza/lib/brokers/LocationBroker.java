/*
 * Keeps location slots, indexed 0 to LocationCache.MAX_LOCATIONS - 1, in a LocationCache and
 * refreshes them in handleUpdate. When enabled and permitted, the newest last-known position from
 * any enabled provider goes into the cache first. Then every slot that is cached or configured in
 * WeatherConfig is refreshed, and location and weather failures are stored per slot. Only the
 * service process broadcasts the results to its own package. Other processes register for that
 * broadcast and copy each slot from it in onIntent. refresh and setEnabled run the same path with
 * force and dispatch any resulting flags.
 */
package org.lansaza.lib.brokers;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import org.lansaza.lib.KLog;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.config.WeatherConfig;
import org.lansaza.lib.aqi.AqException;
import org.lansaza.lib.extensions.ContextExtensions;
import org.lansaza.lib.location.LocationCache;
import org.lansaza.lib.location.LocationData;
import org.lansaza.lib.location.LocationException;
import org.lansaza.lib.weather.WeatherException;

/**
 * Holds the configured locations with their address, weather and air quality, takes the device
 * position into the automatic one and refreshes their data on network updates.
 */
public class LocationBroker extends Broker {

    private static final String TAG = KLog.tagFor(LocationBroker.class);

    /**
     * Sent by the service process after each update with the data of each location (extras
     * {@link #EXTRA_LOCATION} plus its index); the app's other processes take it.
     */
    public static final String ACTION_LOCATION_DATA = "org.lansaza.actions.LOCATION_DATA";
    /**
     * A prefix: the slot index is appended, so slot 2 travels under this prefix followed by 2.
     */
    public static final String EXTRA_LOCATION = "org.lansaza.extra.LOCATION_";

    private final LocationCache mLocations = new LocationCache();
    /**
     * One message per slot; null means the latest refresh of that slot raised no such error.
     */
    private final String[] mLocationErrors = new String[LocationCache.MAX_LOCATIONS];
    private final String[] mWeatherErrors = new String[LocationCache.MAX_LOCATIONS];
    private boolean mEnabled;

    LocationBroker(BrokerManager brokerManager) {
        super(brokerManager);
        // The starting state comes from the permission, so a broker built before the grant stays
        // off until setEnabled(true).
        mEnabled = hasPermission();
    }

    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public LocationData get(int id) {
        return mLocations.getLocation(getContext(), id);
    }

    public LocationData getResult(int id) {
        return get(id);
    }

    public boolean hasLocation(int id) {
        return mLocations.hasLocation(id);
    }

    public String getLocationError(int id) {
        // The id must lie in 0 to MAX_LOCATIONS - 1, or the array access throws.
        return mLocationErrors[id];
    }

    public String getWeatherError(int id) {
        return mWeatherErrors[id];
    }

    /**
     * Location updates are taken only while enabled, which granting the permission does.
     */
    public void setEnabled(boolean enabled) {
        // Passing the current value does nothing, so no refresh and no dispatch happen.
        if (enabled != mEnabled) {
            mEnabled = enabled;
            refresh();
        }
    }

    public void refresh() {
        UpdateFlags flags = new UpdateFlags();
        // The forced path, with flags collected locally and dispatched only when something
        // changed.
        handleUpdate(flags, true);
        if (!flags.isEmpty()) {
            dispatch(flags);
        }
    }

    @Override
    protected boolean handleUpdate(UpdateFlags flags, boolean force) {
        // Evaluation short-circuits, so the providers aren't asked while disabled or unpermitted.
        // Location flags are merged only when updateLocation reports a change.
        if (mEnabled && hasPermission() && mLocations.updateLocation(getContext(), getLastLocation())) {
            flags.merge(UpdateFlags.LOCATION_FLAGS);
        }
        // Scoped to this app's package, so only its own processes receive the slot data.
        Intent intent = new Intent(ACTION_LOCATION_DATA).setPackage(getContext().getPackageName());
        for (int i = 0; i < LocationCache.MAX_LOCATIONS; i++) {
            // Slots that are neither cached nor configured are skipped, and they also stay out of
            // the intent.
            if (!mLocations.hasLocation(i) && WeatherConfig.Companion.getInstance(getContext()).getLocation(i).isEmpty()) {
                continue;
            }
            // Creates the slot of a location that the settings hold, or rebuilds it when they changed
            LocationData location = get(i);
            // Both errors are cleared before each attempt, so a slot shows only the latest
            // attempt's outcome.
            mLocationErrors[i] = null;
            mWeatherErrors[i] = null;
            try {
                mLocations.refresh(getContext(), force, flags, 0, i, false);
            } catch (LocationException e) {
                // The catches are exclusive, so one attempt records at most one error. An
                // air-quality failure is only logged and leaves both messages null.
                mLocationErrors[i] = e.getMessage();
            } catch (WeatherException e) {
                mWeatherErrors[i] = e.getMessage();
            } catch (AqException e) {
                KLog.warn(TAG, "Unable to refresh air quality", e);
            }
            // The slot goes into the intent whether or not its refresh threw.
            intent.putExtra(EXTRA_LOCATION + i, location);
        }
        if (ContextExtensions.isServiceProcess(getContext())) {
            // Other processes take this in onIntent instead of fetching themselves.
            getContext().sendBroadcast(intent);
        }
        return !flags.isEmpty();
    }

    @Override
    protected void registerFilters(IntentFilter foregroundActions, IntentFilter backgroundActions) {
        // The service process produces the broadcast, so only the other processes listen for it.
        if (!ContextExtensions.isServiceProcess(getContext())) {
            backgroundActions.addAction(ACTION_LOCATION_DATA);
        }
    }

    /**
     * Takes the data that the service process fetched into the slots of this process.
     */
    @Override
    protected void onIntent(UpdateFlags flags, Intent intent) {
        if (!ACTION_LOCATION_DATA.equals(intent.getAction())) {
            return;
        }
        for (int i = 0; i < LocationCache.MAX_LOCATIONS; i++) {
            LocationData data = intent.getParcelableExtra(EXTRA_LOCATION + i);
            if (data != null) {
                get(i);
                // Location flags are raised only when setLocation reports that the slot changed.
                if (mLocations.setLocation(i, data)) {
                    flags.merge(UpdateFlags.LOCATION_FLAGS);
                }
            }
        }
    }

    @SuppressWarnings("MissingPermission")
    private Location getLastLocation() {
        LocationManager manager = (LocationManager) getContext().getSystemService(android.content.Context.LOCATION_SERVICE);
        Location best = null;
        try {
            // Only enabled providers are asked. Of their last fixes, the one with the greatest
            // time wins: with fixes at times 1000 and 1500, the 1500 fix is kept.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (Exception e) {
            // Any failure returns the best fix found so far, which is null when there is none.
            KLog.warn(TAG, "Unable to read the last location", e);
        }
        return best;
    }

    @Override
    protected void onVisibilityChanged(boolean visible) {
    }

    @Override
    protected void onDestroy() {
    }
}
