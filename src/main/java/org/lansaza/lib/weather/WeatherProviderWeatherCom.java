/*
 * Fetches current conditions and a daily forecast for a requested city from an XML weather
 * service. getWeather first resolves the city name to a service city ID through findCityId. That
 * lookup tries city, region and country before city alone, and keeps resolved IDs in a
 * process-wide static map keyed by city name. It then downloads one XML document with caching
 * enabled and runs two independent pull-parser passes over the same string: one for the cc block
 * and one for each day block. An analytics event records whether the lookup and download
 * succeeded.
 */
package org.lansaza.lib.weather;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import kotlin.Unit;

import org.apache.commons.lang3.StringUtils;
import org.lansaza.api.weather.model.WeatherCode;
import org.lansaza.api.weather.model.WeatherDailyForecast;
import org.lansaza.api.weather.model.WeatherInstant;
import org.lansaza.api.weather.model.WeatherRequest;
import org.lansaza.api.weather.model.WeatherResponse;
import org.lansaza.lib.utils.HttpClient;
import org.lansaza.lib.analytics.AnalyticsEvent;
import org.lansaza.lib.KLog;
import org.lansaza.lib.utils.UnitHelper;
import org.lansaza.lib.utils.MathUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class WeatherProviderWeatherCom implements WeatherProvider {

    /**
     * The %s in URL_SEARCH receives the comma-separated area; the two in URL_WEATHER receive the
     * city ID and the request locale, in that order.
     */
    private static final String URL_SEARCH = "http://wxdata.weather.com/wxdata/search/search?where=%s";
    private static final String URL_WEATHER = "http://wxdata.weather.com/wxdata/weather/local/%s?unit=m&dayf=15&cc=*&locale=%s";
    private static final String TAG = KLog.tagFor(WeatherProviderWeatherCom.class);
    /**
     * Shared by every instance and never cleared; keyed only by city name, so a later request with
     * the same name reuses the stored ID whatever its region or country.
     */
    private static final HashMap<String, String> sCityIDCache = new HashMap<>();

    /**
     * Try to find the City ID
     *
     * @param context the context
     * @param withoutCountry when true only city name will be searched
     * @return the city ID
     * @throws WeatherException if the location is empty or if the city id cannot be found
     */
    private static String findCityId(Context context, WeatherRequest request, boolean withoutCountry) throws WeatherException {
        String cityId, request_url;
        StringReader sr;

        /*
         * Try to get the city ID from the in-memory cache
         */
        String cityName = request.getCityName();
        // A null or empty city name skips the cache and always goes to the network search.
        if (!StringUtils.isEmpty(cityName) && sCityIDCache.containsKey(cityName)) {
            cityId = sCityIDCache.get(cityName);
            return cityId;
        }

        /*
         *  Build the URL for the city ID search
         */
        String area = request.getCityName();
        // With withoutCountry false, city Paris, an empty region and country FR give the area
        // Paris,FR; a non-empty region is inserted between city and country.
        if (!withoutCountry) {
            if (!TextUtils.isEmpty(request.getRegion())) {
                area += "," + request.getRegion();
            }
            area += "," + request.getCountry();
        }

        // Commas are stripped before the emptiness test so an area built only from separators,
        // such as the single comma left by an empty city and country, still counts as empty.
        if (area == null || TextUtils.isEmpty(area.replace(",", ""))) {
            throw new WeatherException("Location is empty, cannot search ID");
        }

        /*
         *  Download the data
         */
        request_url = String.format(Locale.US, URL_SEARCH, Uri.encode(area, ","));
        // The area was encoded with commas left literal, so the search receives the separators as
        // written.
        String response = HttpClient.get(context, request_url).getBody();

        /*
         *  Get the first Id
         */
        if (response == null || response.length() <= 0) {
            throw new WeatherException("Unable to find ID for location: " + request.getCityName());
        }

        try {
            sr = new StringReader(response);
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(sr);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Skips every event until the first loc start tag; only that first match is used,
                // even when the search lists several places.
                if (eventType != XmlPullParser.START_TAG || !"loc".equals(parser.getName())) {
                    eventType = parser.next();
                    continue;
                }

                /*
                 *  Store the ID in the cache and return it
                 */
                cityId = parser.getAttributeValue(null, "id");
                // The cache key is the request's city name and the value is the id attribute of
                // that first loc element.
                cityName = request.getCityName();
                sCityIDCache.put(cityName, cityId);
                return cityId;
            }

            /*
             * Not found
             */
            throw new WeatherException("Unable to find ID for location: " + request.getCityName());

        } catch (XmlPullParserException | IOException e) {
            // Parser and read failures are rewrapped with only their message, so callers deal with
            // a single exception type.
            throw new WeatherException(e.getMessage());
        }
    }

    /**
     * Converts the int code returned by the weather.com API to a WeatherCode
     *
     * @param code the int code returned in the response
     * @return the WeatherCode object
     */
    private static WeatherCode toWeatherCode(int code) {
        return WeatherCode.get(code);
    }

    /**
     * Returns Unit.INSTANCE so it can serve as the body of the Kotlin-typed options callback
     * passed to getWithOptions in getWeather.
     */
    private static Unit enableCache(HttpClient.Request caller) {
        caller.setCache(true);
        return Unit.INSTANCE;
    }

    /**
     * Walks the document but acts only after the cc start tag and returns at its end tag, so
     * elements before and after cc are ignored. vp holds the element whose text is expected and
     * fParent the enclosing wind, bar, moon or uv group. moon is tracked only so its children
     * named t or icon are not taken as the top-level condition and icon. Numbers are parsed with 0
     * as the fallback argument, and if no cc element closes, the still-empty instance is returned.
     */
    private static WeatherInstant parseCurrentConditions(String response) throws WeatherException {
        WeatherInstant cc = new WeatherInstant();
        String vp = "";
        String fParent = null;
        Boolean parse = false;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(response));

            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        vp = parser.getName();
                        if ("wind".equals(vp) || "bar".equals(vp) || "moon".equals(vp) || "uv".equals(vp)) {
                            fParent = vp;
                        }

                        // Start of current conditions
                        if ("cc".equals(vp)) {
                            parse = true;
                        }
                        break;

                    case XmlPullParser.TEXT:
                        // vp is cleared at every end tag, so whitespace text between elements is
                        // skipped here rather than assigned to the field that just closed.
                        if (!parse || StringUtils.isEmpty(vp)) {
                            break;
                        }
                        String value = StringUtils.trim(parser.getText());

                        // Top-level fields need fParent to be null or empty; it starts null and
                        // becomes an empty string when its group closes.
                        if (StringUtils.isEmpty(fParent) && "tmp".equals(vp)) {
                            cc.setTemperature(MathUtils.parseIntOr(value, 0));

                        } else if (StringUtils.isEmpty(fParent) && "t".equals(vp)) {
                            cc.setCondition(value);

                        } else if (StringUtils.isEmpty(fParent) && "icon".equals(vp)) {
                            cc.setCode(WeatherProviderWeatherCom.toWeatherCode(MathUtils.parseIntOr(value, 0)));

                        } else if (StringUtils.isEmpty(fParent) && "hmid".equals(vp)) {
                            cc.setHumidity(MathUtils.parseIntOr(value, 0));

                        } else if ("wind".equals(fParent) && "d".equals(vp)) {
                            cc.setWindDeg(MathUtils.parseIntOr(value, 0));

                        } else if ("wind".equals(fParent) && "s".equals(vp)) {
                            cc.setWindSpeed(UnitHelper.convertSpeed(MathUtils.parseIntOr(value, 0)));

                        } else if ("bar".equals(fParent) && "r".equals(vp)) {
                            cc.setPressure(MathUtils.parseFloatOr(value, 0f));

                        } else if ("uv".equals(fParent) && "i".equals(vp)) {
                            cc.setUvIndex(MathUtils.parseIntOr(value, 0));
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        vp = parser.getName();

                        // Closing a group clears fParent so the sibling fields that follow are
                        // again read as top-level values.
                        if (StringUtils.equals(fParent, vp)) {
                            fParent = "";
                        }
                        if ("cc".equals(vp)) {
                            return cc;
                        }
                        vp = "";
                        break;

                    default:
                        break;
                }
            }
        } catch (Exception e) {
            throw new WeatherException(e);
        }
        return cc;
    }

    /**
     * Creates a forecast item at each day start tag and appends it at the matching end tag. hi and
     * low are read anywhere inside the day, while the other fields are read only while mDayTime is
     * set by an enclosing part element. A part with p=d always sets it; p=n sets it only when no
     * condition has been read yet, so night values fill in a day whose daytime part gave no
     * condition. For example, a day part with t Sunny leaves the night part of that day ignored.
     */
    private static WeatherDailyForecast[] parseDailyForecasts(String response) throws WeatherException {
        String vp = "", fParent = "";
        WeatherDailyForecast item = null;
        boolean mDayTime = false;

        ArrayList<WeatherDailyForecast> forecasts = new ArrayList<>();

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(response));

            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        vp = parser.getName();
                        if ("wind".equals(vp) || "bar".equals(vp) || "moon".equals(vp) || "uv".equals(vp)) {
                            fParent = vp;

                        } else if ("part".equals(vp)) {
                            String p = parser.getAttributeValue(null, "p");
                            // A part before any day element is skipped; this break leaves the
                            // switch, not the loop.
                            if (item == null) {
                                break;
                            }
                            if ("d".equals(p) || ("n".equals(p) && StringUtils.isEmpty(item.getCondition()))) {
                                mDayTime = true;
                            }
                        } else if ("day".equals(vp)) {
                            // Start of day forecast
                            item = new WeatherDailyForecast();
                        }
                        break;
                    case XmlPullParser.TEXT:
                        if (item == null || StringUtils.isEmpty(vp)) {
                            break;
                        }
                        // Unlike the current-conditions pass, this text is not trimmed before it
                        // is stored or parsed.
                        String value = parser.getText();
                        if ("hi".equals(vp)) {
                            item.setTempMax(MathUtils.parseIntOr(value, 0));
                        } else if ("low".equals(vp)) {
                            item.setTempMin(MathUtils.parseIntOr(value, 0));
                        } else if (mDayTime) {

                            if (StringUtils.isEmpty(fParent) && "t".equals(vp)) {
                                item.setCondition(value);
                            } else if (StringUtils.isEmpty(fParent) && "icon".equals(vp)) {
                                item.setCode(WeatherProviderWeatherCom.toWeatherCode(MathUtils.parseIntOr(value, 0)));
                            } else if (StringUtils.isEmpty(fParent) && "hmid".equals(vp)) {
                                item.setHumidity(MathUtils.parseIntOr(value, 0));
                            } else if (StringUtils.isEmpty(fParent) && "ppcp".equals(vp)) {
                                item.setRainChance(MathUtils.parseIntOr(value, 0));
                            } else if ("wind".equals(fParent) && "d".equals(vp)) {
                                item.setWindDeg(MathUtils.parseIntOr(value, 0));
                            } else if ("wind".equals(fParent) && "s".equals(vp)) {
                                item.setWindSpeed(UnitHelper.convertSpeed(MathUtils.parseIntOr(value, 0)));
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        vp = parser.getName();
                        if (StringUtils.equals(fParent, vp)) {
                            fParent = "";
                        }
                        // Leaving a part stops capture of the part-level fields until the next
                        // qualifying part opens.
                        if ("part".equals(vp)) {
                            mDayTime = false;
                        }
                        // item keeps pointing at the added forecast until the next day start tag
                        // replaces it.
                        if ("day".equals(vp) && item != null) {
                            forecasts.add(item);
                        }
                        vp = "";
                        break;

                    default:
                        break;
                }
            }
        } catch (Exception e) {
            throw new WeatherException(e);
        }
        return forecasts.toArray(new WeatherDailyForecast[0]);
    }

    @Override
    public WeatherResponse getWeather(Context context, WeatherRequest request) throws WeatherException {
        String cityID, requestUrl;

        AnalyticsEvent event = new AnalyticsEvent(context, "provider_update")
                .setApiKey("nokey")
                .setProvider("WeatherCom")
                .setCoordinates(request.getLatitude(), request.getLongitude());

        // Try to find the city ID
        try {
            cityID = WeatherProviderWeatherCom.findCityId(context, request, false);
        } catch (WeatherException e) {
            // Maybe searching without region and country can help
            try {
                cityID = WeatherProviderWeatherCom.findCityId(context, request, true);
            } catch (WeatherException ee) {
                event.setSuccess(false).send();
                throw ee;
            }
        }

        // Build the URL
        requestUrl = String.format(Locale.US, URL_WEATHER, cityID, request.getLocale());

        // Download the data
        String response = HttpClient.getWithOptions(context, requestUrl, options -> enableCache(options)).getBody();

        // A null or empty body is reported as a failure before any parsing happens.
        if (StringUtils.isEmpty(response)) {
            event.setSuccess(false).send();
            throw new WeatherException("Unable to download weather data");
        }

        // Success is recorded as soon as a body arrives, before parsing, so an exception from
        // either parser comes after a success event has already been sent.
        event.setSuccess(true).send();

        // Parse current conditions
        WeatherInstant cc = parseCurrentConditions(response);

        // Parse daily forecasts
        WeatherDailyForecast[] daily = parseDailyForecasts(response);

        // Build the response
        return new WeatherResponse.Builder(cc)
                .forecasts(daily)
                .cityId(cityID)
                .build();
    }

}
