/*
 * Holds app-wide settings for the rendering engine as a process-wide singleton on top of a cached
 * config provider. Preset files and archive data are stored under names derived from the render
 * state. Preset update flags are parsed once and cached; they choose which weather, location and
 * air-quality refresh distances and intervals apply. Writing new flags clears the cache and, when
 * the location need flips, refreshes the broker manager. Calling reload clears every local cache.
 */
package org.lansaza.lib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.Locale;

import org.lansaza.config.NotificationSettings;
import org.lansaza.config.WeatherConfig;
import org.lansaza.config.provider.CachedConfigProvider;
import org.lansaza.config.provider.LocalConfigProvider;
import org.lansaza.lib.annotation.Env;
import org.lansaza.lib.aqi.AqProvider;
import org.lansaza.lib.aqi.AqProviderWaqi;
import org.lansaza.lib.aqi.AqSource;
import org.lansaza.lib.brokers.BrokerManager;
import org.lansaza.lib.options.LocationOption;
import org.lansaza.lib.options.LocationMode;
import org.lansaza.lib.options.WeatherSource;
import org.lansaza.lib.render.PresetInfo;
import org.lansaza.lib.utils.DebugInfoProvider;
import org.lansaza.lib.utils.MathUtils;
import org.lansaza.lib.weather.WeatherProvider;
import org.lansaza.lib.weather.WeatherProviderBackend;
import org.lansaza.lib.weather.WeatherProviderOWM;
import org.lansaza.lib.weather.WeatherProviderPlugin;
import org.lansaza.lib.weather.WeatherProviderYRNO;
import org.lansaza.lib.weather.WeatherProviderYahoo;

public class AppSettings extends CachedConfigProvider {

    public static final int VERSION_MARKER = 2666;

    public static final String KEY_LOCATION_MODE = "settings_locationmode";
    private static final String ARCHIVE_DIR = "archive";

    private final Context appContext2;
    private static final String TAG = KLog.tagFor(AppSettings.class);

    @SuppressLint("StaticFieldLeak")
    private static AppSettings instance = null;
    private static final String KEY_SCREEN_COUNT = "settings_screen_count";
    private static final String KEY_SCREEN_Y_COUNT = "settings_screen_y_count";
    private static final String KEY_EDITOR_SCREEN = "settings_editor_screen";
    private static final String KEY_PRESET_FLAGS = "settings_preset_flags";
    private static final String KEY_PRESET_FLAGS_TEXT = "settings_preset_flags_text";
    private static final String KEY_PRESET_FLAGS_LEGACY = "settings_preset_flags";
    private static final String KEY_LAST_USED_PRESET = "preset_last_used_info";
    private static final String KEY_LAST_UPGRADE_RELEASE = "last_upgrade_release";
    public static final String KEY_BATTERY_DELTA = "battery_delta";

    /**
     * Cleared on reload.
     */
    private LocationOption[] optionsCache = new LocationOption[4];
    /**
     * Lazily built by getPresetFlagsState and reset to null whenever stored flags may have
     * changed, so the next read parses them again.
     */
    private UpdateFlags presetFlags;

    /**
     * Settings for the global app
     */
    @SuppressLint("CommitPrefEdits")
    private AppSettings(Context context) {
        super(context, true);
        appContext2 = context.getApplicationContext();
    }

    /**
     * A null render state maps to the shared preset file; otherwise the variant's config id is the
     * file name.
     */
    private String getPresetFileName(@Nullable KContext.RenderState renderState) {
        return renderState == null ? "preset.json" : renderState.getVariant().configId();
    }
    /**
     * Each widget gets its own archive key: widget id 42 becomes archive_000042. Locale.US keeps
     * the digits ASCII. In other environments, or with no render state, the single shared key is
     * used.
     */
    private String getArchiveName(KContext.RenderState renderState) {
        if (renderState != null && KAppUtils.getEnvType() == KEnvType.WIDGET) {
            return String.format(Locale.US, "%s_%06d", ARCHIVE_DIR, renderState.getWidgetId());
        } else {
            return ARCHIVE_DIR;
        }
    }

    /**
     * @return the current instance of this class
     */
    public static AppSettings getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new AppSettings(context.getApplicationContext());
        }
        return instance;
    }

    @Env(KEnvType.LOCKSCREEN)
    public int getLockscreenLimit() {
        return 250;
    }

    public long getConfigTimestamp(@Nullable KContext.RenderState renderState) {
        return LocalConfigProvider.Companion.getLastModified(appContext2, "config", getPresetFileName(renderState));
    }

    public InputStream openConfigInput(@Nullable KContext.RenderState renderState) {
        return LocalConfigProvider.Companion.openInput(appContext2, "config", getPresetFileName(renderState));
    }

    public OutputStream openConfigOutput(@Nullable KContext.RenderState renderState) {
        return LocalConfigProvider.Companion.openOutput(appContext2, "config", getPresetFileName(renderState));
    }

    @Deprecated
    @RequiresPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public File getExternalFile(String type, String name) {
        return KAppUtils.getOrCreateKustomDir(name);
    }

    @Deprecated
    public String[] getRequiredPermissions() {
        return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    public int getSchemaVersion() {
        return 1;
    }

    /**
     * Any exception while reading the config or building a provider is reported and replaced with
     * the OWM provider. The default branch throws an Error, which the catch block does not
     * intercept, so an unknown source reaches the caller.
     */
    public WeatherProvider getWeatherProvider() {
        try {
            WeatherConfig config = WeatherConfig.Companion.getInstance(getContext());
            WeatherSource source = config.getWeatherSource();
            switch (source) {
                case OWM:
                    return new WeatherProviderOWM();
                case DARKSKY:
                    return new WeatherProviderBackend("darksky");
                case ACCU:
                    return new WeatherProviderBackend("accu");
                case YAHOO:
                    return new WeatherProviderYahoo();
                case WILLY:
                    return new WeatherProviderBackend("willy");
                case YRNO:
                    return new WeatherProviderYRNO();
                case WEATHERBIT:
                    return new WeatherProviderBackend("weatherbit");
                case PLUGIN:
                    return WeatherProviderPlugin.getInstance(getContext(), config.getPlugin());
                default:
                    throw new IncompatibleClassChangeError();
            }
        } catch (Exception e) {
            DebugInfoProvider.INSTANCE.reportError(appContext2, e);
            return new WeatherProviderOWM();
        }
    }

    /**
     * When the preset needs weather, the refresh distance shrinks from 100 to 10.
     */
    public float getWeatherRefreshDistance() {
        return getPresetFlagsState().needsWeather() ? 10f : 100f;
    }

    /**
     * When weather is needed, the interval comes from the notification settings' network refresh
     * interval; otherwise it is seven days.
     */
    public long getLocationUpdateInterval() {
        return getPresetFlagsState().needsWeather()
                ? NotificationSettings.Companion.getInstance(getContext()).getNetworkRefreshInterval()
                : AlarmManager.INTERVAL_DAY * 7;
    }

    /**
     * The count is stored as a string, so it is parsed back with 5 as the fallback;
     * setScreenCounts writes it in that form.
     */
    public int getScreenCount() {
        return MathUtils.parseIntOr(getString(KEY_SCREEN_COUNT, "5"), 5);
    }


    /**
     * @return the screen y count
     */
    public int getScreenYCount() {
        return MathUtils.parseIntOr(getString(KEY_SCREEN_Y_COUNT, "1"), 1);
    }

    /**
     * Returns the archive data, if any
     *
     * @return archive data
     */
    @Deprecated
    @Nullable
    public String getArchiveData(KContext.RenderState renderState) {
        return getString(getArchiveName(renderState), null);
    }

    /**
     * Set the archive static data
     *
     * @param data the new data
     */
    @Deprecated
    public void setArchiveData(KContext.RenderState renderState, String data) {
        setString(getArchiveName(renderState), data);
    }

    /**
     * @return PresetFlags object
     */
    @NonNull
    public UpdateFlags getPresetFlagsState() {
        if (presetFlags != null) {
            return presetFlags;
        }
        UpdateFlags ignore = UpdateFlags.fromString(getString(KEY_PRESET_FLAGS_LEGACY, ""));
        ignore.add(UpdateFlags.fromString(getString(KEY_PRESET_FLAGS, "")));
        presetFlags = ignore;
        return presetFlags;
    }

    /**
     * @return the release
     */
    public int getLastUpgradeRelease() {
        // A missing key reads as "0"; a non-numeric stored value also gives 0.
        try {
            return Integer.parseInt(getString(KEY_LAST_UPGRADE_RELEASE, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Without a preset, the mode is always NO_POWER. With one, a stored name that is not a valid
     * constant falls back to LOW_POWER.
     */
    public LocationMode getLocationMode(boolean usePreset) {
        if (usePreset) {
            String locationMode = getString(KEY_LOCATION_MODE, LocationMode.LOW_POWER.name());
            try {
                return LocationMode.valueOf(locationMode);
            } catch (IllegalArgumentException e) {
                return LocationMode.LOW_POWER;
            }
        } else {
            return LocationMode.NO_POWER;
        }
    }

    public void setLastUpgradeRelease(int release) {
        setString(KEY_LAST_UPGRADE_RELEASE, Integer.toString(release));
    }

    public void setLastUsedPreset(PresetInfo presetInfo) {
        setString(KEY_LAST_USED_PRESET, presetInfo.toJson());
    }

    /**
     * Equal flags are ignored, so no write and no broker refresh happen. locationChanged is taken
     * before the write, so it compares the new flags with the old state. Clearing the cache makes
     * the log line show the flags just stored.
     */
    public void setPresetFlags(@NonNull UpdateFlags flags) {
        if (!flags.equals(getPresetFlagsState())) {
            boolean locationChanged = flags.needsLocation() != getPresetFlagsState().needsLocation();
            presetFlags = null;
            setString(KEY_PRESET_FLAGS, flags.serialize());
            KLog.info(TAG, "Preset flags now: %s [location needs changed: %s]", getPresetFlagsState(), locationChanged);
            if (locationChanged) {
                BrokerManager.getInstance(appContext2).refresh();
            }
        }
    }

    /**
     * Same as setPresetFlags, but it also stores the flags' readable text under its own key.
     */
    public void setPresetFlagsAndText(@NonNull UpdateFlags flags) {
        if (!flags.equals(getPresetFlagsState())) {
            boolean locationChanged = flags.needsLocation() != getPresetFlagsState().needsLocation();
            presetFlags = null;
            setString(KEY_PRESET_FLAGS, flags.serialize());
            setString(KEY_PRESET_FLAGS_TEXT, flags.toString());
            KLog.info(TAG, "Preset flags now: %s [location needs changed: %s]", getPresetFlagsState(), locationChanged);
            if (locationChanged) {
                BrokerManager.getInstance(appContext2).refresh();
            }
        }
    }

    /**
     * The screen the editor's preview was left on, as "x,y".
     */
    public void setEditorScreen(int x, int y) {
        // For example, x=2 and y=0 are stored as "2,0".
        setString(KEY_EDITOR_SCREEN, x + "," + y);
    }

    public void setScreenCounts(int screenCount, int screenYCount) {
        setString(KEY_SCREEN_COUNT, Integer.toString(screenCount));
        setString(KEY_SCREEN_Y_COUNT, Integer.toString(screenYCount));
    }

    @Override
    public void reload() {
        // Forces getPresetFlagsState to reread storage on its next call.
        presetFlags = null;
        Arrays.fill(optionsCache, null);
    }

    @Env(KEnvType.WIDGET)
    public void deleteConfig(@Nullable KContext.RenderState renderState) {
        LocalConfigProvider.Companion.delete(appContext2, "config", getPresetFileName(renderState));
    }

    /**
     * Any failure to read the prefs file, such as a missing file, returns an empty string.
     */
    public String getPrefsJson() {
        try {
            return LocalConfigProvider.Companion.readText(appContext2, "config", "prefs.json");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * When the preset needs location, the minimum distance is 0.5 rather than 10.
     */
    public float getLocationMinDistance() {
        return getPresetFlagsState().needsLocation() ? 0.5f : 10f;
    }

    /**
     * When the preset needs location, the minimum interval is 60000 rather than 3600000, a factor
     * of 60.
     */
    public long getLocationMinInterval() {
        return getPresetFlagsState().needsLocation() ? 60000L : 3600000L;
    }

    public float getAirQualityRefreshDistance() {
        return getPresetFlagsState().needsAirQuality() ? 10f : 100f;
    }

    public long getAirQualityUpdateInterval() {
        return getPresetFlagsState().needsAirQuality()
                ? NotificationSettings.Companion.getInstance(getContext()).getNetworkRefreshInterval()
                : AlarmManager.INTERVAL_DAY * 7;
    }

    /**
     * Only the WAQI source is supported. Any other source throws, is reported, and still yields
     * the WAQI provider, so this method returns that instance in every case.
     */
    public AqProvider getAqProvider() {
        try {
            AqSource source = WeatherConfig.Companion.getInstance(getContext()).getAqSource();
            if (source != AqSource.WAQI) {
                throw new InvalidParameterException("Invalid provider source: " + source);
            }
            return AqProviderWaqi.INSTANCE;
        } catch (Exception e) {
            DebugInfoProvider.INSTANCE.reportError(appContext2, e);
            return AqProviderWaqi.INSTANCE;
        }
    }
}
