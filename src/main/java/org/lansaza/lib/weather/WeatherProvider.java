package org.lansaza.lib.weather;

import android.content.Context;

import org.lansaza.api.weather.model.WeatherRequest;
import org.lansaza.api.weather.model.WeatherResponse;

/**
 * A source of weather data; AppSettings.getWeatherProvider() picks the one of the configured
 * WeatherSource.
 */
public interface WeatherProvider {

    /**
     * Runs on a worker thread.
     *
     * @throws WeatherException when the service can't be reached or gives no usable data
     */
    WeatherResponse getWeather(Context context, WeatherRequest request) throws WeatherException;
}
