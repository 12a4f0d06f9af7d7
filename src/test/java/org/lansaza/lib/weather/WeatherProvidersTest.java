/*
 * Calls each built-in weather provider for one fixed Rome request and checks the parsed
 * WeatherResponse against shared bounds. The class rule starts StandInServer once for the whole
 * class and points HttpClient at it, so every provider request goes there. The error test
 * redirects HttpClient and must restore the server's URL in finally, or any test run after it
 * would reach the dead address.
 */
package org.lansaza.lib.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansaza.api.weather.model.WeatherCode;
import org.lansaza.api.weather.model.WeatherRequest;
import org.lansaza.api.weather.model.WeatherResponse;
import org.lansaza.lib.utils.HttpClient;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServerRule;

/**
 * The weather sources the settings offer without a plugin, each calling its service (answered by
 * the local stand-in server) and reading its answer.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherProvidersTest {

    @ClassRule
    public static final StandInServerRule server = new StandInServerRule();
    private final Context context = RuntimeEnvironment.getApplication();
    private final WeatherRequest rome = new WeatherRequest(41.8931, 12.4828, "Rome", "Lazio", "Italy", "en_US");

    /**
     * Every provider must give a current condition with a known code and a plausible temperature,
     * at least minDays daily entries, and a first day whose minimum doesn't exceed its maximum.
     */
    private static void assertWeather(WeatherResponse response, int minDays) {
        assertNotNull(response.getCurrent());
        float temperature = response.getCurrent().getTemperature();
        // Rome: between a winter night and a summer afternoon
        assertTrue("temperature " + temperature, temperature > -5 && temperature < 40);
        assertNotEquals(WeatherCode.NOT_AVAILABLE, response.getCurrent().getCode());
        assertTrue(response.getDaily().length >= minDays);
        assertTrue(response.getDaily()[0].getTempMin() <= response.getDaily()[0].getTempMax());
    }

    @Test
    public void openWeatherMapGivesCurrentConditionsAndDays() throws Exception {
        WeatherResponse response = new WeatherProviderOWM().getWeather(context, rome);
        assertWeather(response, 7);
        // The OWM provider must give exactly 48 hourly entries, while YRNO needs at least 48.
        assertEquals(48, response.getHourly().length);
    }

    @Test
    public void yrNoGroupsItsTimeSeriesIntoDays() throws Exception {
        WeatherResponse response = new WeatherProviderYRNO().getWeather(context, rome);
        assertWeather(response, 8);
        assertTrue(response.getHourly().length >= 48);
    }

    @Test
    public void anUnreachableServiceIsAWeatherError() {
        // Port 1 on the loopback address is expected to refuse the connection, and the provider
        // must report this as a WeatherException with this message.
        HttpClient.setBaseUrl("http://127.0.0.1:1");
        try {
            new WeatherProviderYahoo().getWeather(context, rome);
            // fail() throws an AssertionError, which the catch below doesn't take, so a call that
            // returns normally fails the test.
            fail();
        } catch (WeatherException e) {
            assertEquals("Unable to download weather data", e.getMessage());
        } finally {
            HttpClient.setBaseUrl(server.getUrl());
        }
    }
}
