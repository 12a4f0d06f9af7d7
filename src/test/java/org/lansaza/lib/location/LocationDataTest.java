package org.lansaza.lib.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansaza.config.WeatherConfig;
import org.lansaza.lib.appsettings.utils.PlaceFinder;
import org.lansaza.lib.brokers.BrokerManager;
import org.lansaza.lib.brokers.BrokerType;
import org.lansaza.lib.brokers.LocationBroker;
import org.lansaza.lib.options.LocationOption;
import org.lansaza.lib.options.ReverseGeocoderSource;
import org.lansaza.lib.options.WeatherSource;
import org.lansaza.lib.utils.JsonUtils;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServerRule;

/**
 * A location set by hand, refreshed by the app's LocationBroker through the local stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationDataTest {

    @ClassRule
    public static final StandInServerRule server = new StandInServerRule();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each call sets slot 0, the reverse geocoder and the provider anew before asking the broker
     * for slot 0 and refreshing. This lets the loop below reuse one place for each weather source.
     */
    private LocationBroker refreshed(LocationOption option, WeatherSource source) {
        WeatherConfig config = WeatherConfig.Companion.getInstance(context);
        config.setLocation(0, JsonUtils.toJson(option));
        config.setReverseGeocoder(ReverseGeocoderSource.AUTO);
        config.setProvider(source);
        LocationBroker broker = (LocationBroker) BrokerManager.getInstance(context).getService(BrokerType.LOCATION);
        broker.get(0);
        broker.refresh();
        return broker;
    }

    @Test
    public void aManualLocationGetsItsAddressAndTheWeatherOfEachSource() {
        // Rome at 41.89, 12.48 with its zone id given; the broker must keep that zone and find the
        // locality and country.
        LocationOption rome = LocationOption.create("Rome", 41.89, 12.48, "Europe/Rome");
        for (WeatherSource source : new WeatherSource[]{WeatherSource.OWM, WeatherSource.YRNO}) {
            LocationBroker broker = refreshed(rome, source);
            assertNull(broker.getLocationError(0));
            assertNull(broker.getWeatherError(0));
            LocationData data = broker.get(0);
            assertTrue(data.isManual());
            assertEquals("Europe/Rome", data.getTimeZone().getID());
            assertEquals("Rome", data.getAddress().getLocality());
            assertEquals("Italy", data.getAddress().getCountry());
            float t = data.getWeather().getCurrent().getTemperature();
            // A loose range between -5 and 40, exclusive, that only separates a plausible reading
            // from a broken one. The message names the source and value that failed, and at least
            // seven daily entries are required.
            assertTrue(source + " " + t, t > -5 && t < 40);
            assertTrue(source + "", data.getWeather().getDaily().length >= 7);
        }
    }

    @Test
    public void aGeocoderFailureIsTheLocationError() {
        // A point in open water at 0.5, -30 with no time zone, where reverse geocoding yields no
        // address. The error text itself is asserted, so changing that message breaks this test.
        LocationBroker broker = refreshed(LocationOption.create("Ocean", 0.5, -30, null), WeatherSource.OWM);
        String error = broker.getLocationError(0);
        assertTrue(error, error.startsWith("Geocoder returned an empty address"));
    }

    @Test
    public void aPlaceSearchFindsPlacesForAQueryAndNoneForABlankOne() {
        List<PlaceFinder.PlaceProvider> providers = Arrays.asList(
                PlaceFinder.INSTANCE.getProviderKomoot(), PlaceFinder.INSTANCE.getProviderNominatim());
        // Two providers and a limit of 5 still give exactly one place for rome, with a latitude
        // within 0.01 of 41.89. A query of a single space gives an empty list.
        List<LocationOption> places = PlaceFinder.INSTANCE.findPlaces(context, "rome", Locale.ENGLISH, 5, providers);
        assertEquals(1, places.size());
        assertEquals(41.89, places.get(0).getLatitude(), 0.01);
        assertTrue(PlaceFinder.INSTANCE.findPlaces(context, " ", Locale.ENGLISH, 5, providers).isEmpty());
    }
}
