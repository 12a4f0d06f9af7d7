/*
 * Reads the weather backend key from remote config on every call, so a changed value is picked up
 * at the next call.
 */
package org.lansaza.lib.weather;

import androidx.annotation.Nullable;

import org.lansaza.lib.remoteconfig.RemoteConfigHelper;

/**
 * The API key WeatherProviderBackend sends to the weather backend, read from the remote config
 * (absent while the remote config can't be read).
 */
public class WeatherProviderBackendKeys {

    private static final String KEY_WEATHER_BACKEND = "weather_backend_key";
    private static final WeatherProviderBackendKeys INSTANCE = new WeatherProviderBackendKeys();

    public static WeatherProviderBackendKeys getInstance() {
        return INSTANCE;
    }

    @Nullable
    public String getApiKey() {
        String key = RemoteConfigHelper.getConfigString(KEY_WEATHER_BACKEND);
        // An empty string becomes null, so callers need only check for null.
        return key == null || key.isEmpty() ? null : key;
    }
}
