/*
 * One loopback HTTP server answers every path. It takes the first path segment as the service host
 * and the rest as that service's path. Each reply is built from the request alone: places come
 * from a fixed list of eleven cities, and weather comes from a formula of position and clock time,
 * so no reply reflects real observations or real place data. Unknown hosts get 404 with an empty
 * JSON object.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the web services the app calls (weather, reverse geocoding, place search, time
 * zone, air quality), which can't be reached here. One local HTTP server: the app's HttpClient
 * sends https://host/path?q to {this server}/host/path?q (setting service_base_url), and each host
 * answers in its service's format, computed from the request: places from a small gazetteer of
 * cities (the nearest one within 300 km, or those whose names hold the query), weather from the
 * latitude, the date and the hour (seasons, day and night) with conditions that vary by place and
 * day. The weather backend and its subscription check always refuse (401), as a licence server's
 * stand-in must.
 *
 * Start: java -cp target/classes:gson.jar server.StandInServer [port] (8089 by default).
 */
public final class StandInServer {

    private static final class City {
        final String name, region, country, cc, tz;
        final double lat, lon;

        City(String name, String region, String country, String cc, double lat, double lon, String tz) {
            this.name = name;
            this.region = region;
            this.country = country;
            this.cc = cc;
            this.lat = lat;
            this.lon = lon;
            this.tz = tz;
        }
    }

    private static final City[] CITIES = {
            new City("Rome", "Lazio", "Italy", "IT", 41.8931, 12.4828, "Europe/Rome"),
            new City("Milan", "Lombardy", "Italy", "IT", 45.4642, 9.19, "Europe/Rome"),
            new City("Paris", "Ile-de-France", "France", "FR", 48.8566, 2.3522, "Europe/Paris"),
            new City("London", "England", "United Kingdom", "GB", 51.5072, -0.1276, "Europe/London"),
            new City("Berlin", "Berlin", "Germany", "DE", 52.52, 13.405, "Europe/Berlin"),
            new City("Madrid", "Community of Madrid", "Spain", "ES", 40.4168, -3.7038, "Europe/Madrid"),
            new City("New York", "New York", "United States", "US", 40.7128, -74.006, "America/New_York"),
            new City("San Francisco", "California", "United States", "US", 37.7749, -122.4194, "America/Los_Angeles"),
            new City("Sao Paulo", "Sao Paulo", "Brazil", "BR", -23.5505, -46.6333, "America/Sao_Paulo"),
            new City("Tokyo", "Tokyo", "Japan", "JP", 35.6762, 139.6503, "Asia/Tokyo"),
            new City("Sydney", "New South Wales", "Australia", "AU", -33.8688, 151.2093, "Australia/Sydney"),
    };

    /** Conditions, from clear to stormy, and their codes in each service. */
    private static final String[] CONDITIONS = {"Clear", "Partly cloudy", "Cloudy", "Rain", "Thunderstorm", "Snow"};
    private static final int[] OWM_IDS = {800, 802, 804, 500, 211, 601};
    private static final String[] YR_SYMBOLS = {"clearsky_day", "partlycloudy_day", "cloudy", "rain", "rainandthunder", "snow"};
    private static final int[] YAHOO_CODES = {32, 30, 26, 12, 4, 16};

    private final HttpServer server;

    private StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * @param port the port, 0 for any free one
     */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Stand-in services at " + s.getUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String[] parts = uri.getRawPath().split("/", 3);
        String host = parts.length > 1 ? parts[1] : "";
        String path = "/" + (parts.length > 2 ? URLDecoder.decode(parts[2], "UTF-8") : "");
        Map<String, String> q = query(uri.getRawQuery());
        int status = 200;
        String body;
        String type = "application/json";
        switch (host) {
            case "api.openweathermap.org":
                body = owm(num(q, "lat"), num(q, "lon")).toString();
                break;
            case "api.met.no":
                body = yrno(num(q, "lat"), num(q, "lon")).toString();
                break;
            case "weather-ydn-yql.media.yahoo.com":
                body = yahoo(num(q, "lat"), num(q, "lon")).toString();
                break;
            case "wxdata.weather.com":
                type = "text/xml";
                body = path.startsWith("/wxdata/search/") ? weatherComSearch(q.get("where")) : weatherComLocal(path);
                break;
            case "maps.googleapis.com":
                body = google(path, q).toString();
                break;
            case "nominatim.openstreetmap.org":
                body = path.startsWith("/reverse") ? nominatimReverse(num(q, "lat"), num(q, "lon")).toString()
                        : geoJson(search(path.substring("/search/".length())), "type").toString();
                break;
            case "photon.komoot.io":
                body = geoJson(search(q.get("q")), "osm_value").toString();
                break;
            case "geocode.search.hereapi.com":
                body = here(search(q.get("q"))).toString();
                break;
            case "api.timezonedb.com":
                body = timeZoneDb(nearest(num(q, "lat"), num(q, "lng"))).toString();
                break;
            case "api.northwind.example":
                City city = northwind(path);
                status = city != null ? 200 : 404;
                body = city != null ? obj("name", city.name, "admin1", city.region, "admin2", city.region,
                        "cc", city.cc, "lat", city.lat, "lon", city.lon).toString() : "{}";
                break;
            case "ip-api.com":
                // Unlike ip-api.com, which geolocates the address, this picks a city from a hash
                // of the address string, so one address always gives the same city. A path no
                // longer than "/json/" uses the caller's own address.
                body = ipApi(path.length() > 6 ? path.substring(6) : exchange.getRemoteAddress().getAddress().getHostAddress()).toString();
                break;
            case "api.waqi.info":
                body = waqi(path).toString();
                break;
            case "apps.weatherplugin.example":
                status = 401;
                body = obj("error", "Subscription invalid or expired").toString();
                break;
            default:
                status = 404;
                body = "{}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- places

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    /** The nearest city within 300 km, null when none is that close. */
    private static City nearest(double lat, double lon) {
        City best = null;
        for (City city : CITIES) {
            if (distanceKm(lat, lon, city.lat, city.lon) < 300
                    && (best == null || distanceKm(lat, lon, city.lat, city.lon) < distanceKm(lat, lon, best.lat, best.lon))) {
                best = city;
            }
        }
        return best;
    }

    /** The cities whose name, region or country holds the query; none for a blank one. */
    private static List<City> search(String query) {
        List<City> found = new ArrayList<>();
        String text = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        for (City city : CITIES) {
            if (!text.isEmpty() && (city.name + "," + city.region + "," + city.country).toLowerCase(Locale.ROOT).contains(text)) {
                found.add(city);
            }
        }
        return found;
    }

    private static JsonObject geoJson(List<City> cities, String typeKey) {
        JsonArray features = new JsonArray();
        for (City city : cities) {
            features.add(obj("type", "Feature",
                    "geometry", obj("type", "Point", "coordinates", arr(city.lon, city.lat)),
                    "properties", obj(typeKey, "city", "name", city.name, "state", city.region, "country", city.country)));
        }
        return obj("type", "FeatureCollection", "features", features);
    }

    private static JsonObject here(List<City> cities) {
        JsonArray items = new JsonArray();
        for (City city : cities) {
            items.add(obj("title", city.name, "position", obj("lat", city.lat, "lng", city.lon),
                    "address", obj("label", city.name + ", " + city.region + ", " + city.country, "city", city.name,
                            "countryName", city.country)));
        }
        return obj("items", items);
    }

    private static JsonObject google(String path, Map<String, String> q) {
        JsonArray results = new JsonArray();
        if (path.startsWith("/maps/api/timezone/")) {
            String[] at = q.getOrDefault("location", "0,0").split(",");
            City city = nearest(Double.parseDouble(at[0]), Double.parseDouble(at[1]));
            // Google's Time Zone API also sends rawOffset and dstOffset and gives a descriptive
            // timeZoneName. Here the name repeats the zone id and no offsets are sent.
            return city == null ? obj("status", "ZERO_RESULTS")
                    : obj("status", "OK", "timeZoneId", city.tz, "timeZoneName", city.tz);
        }
        List<City> cities = new ArrayList<>();
        if (q.containsKey("latlng")) {
            String[] at = q.get("latlng").split(",");
            City city = nearest(Double.parseDouble(at[0]), Double.parseDouble(at[1]));
            if (city != null) {
                cities.add(city);
            }
        } else {
            cities = search(q.containsKey("query") ? q.get("query") : q.get("address"));
        }
        for (City city : cities) {
            JsonArray components = arr(
                    obj("long_name", city.name, "short_name", city.name, "types", arr("locality", "political")),
                    obj("long_name", city.region, "short_name", city.region, "types", arr("administrative_area_level_1", "political")),
                    obj("long_name", city.country, "short_name", city.cc, "types", arr("country", "political")));
            results.add(obj("name", city.name, "formatted_address", city.name + ", " + city.country,
                    "geometry", obj("location", obj("lat", city.lat, "lng", city.lon)),
                    "address_components", components));
        }
        return obj("status", results.size() > 0 ? "OK" : "ZERO_RESULTS", "results", results);
    }

    private static JsonObject nominatimReverse(double lat, double lon) {
        City city = nearest(lat, lon);
        if (city == null) {
            return obj("error", "Unable to geocode");
        }
        return obj("lat", String.valueOf(lat), "lon", String.valueOf(lon),
                "display_name", city.name + ", " + city.region + ", " + city.country,
                "address", obj("city", city.name, "state", city.region, "country", city.country,
                        "country_code", city.cc.toLowerCase(Locale.ROOT)));
    }

    private static JsonObject timeZoneDb(City city) {
        return city == null ? obj("status", "FAILED", "message", "Record not found")
                : obj("status", "OK", "message", "", "zoneName", city.tz);
    }

    /** /v1/{key}/rg/{lat}/{lon}/ */
    private static City northwind(String path) {
        String[] p = path.split("/");
        return p.length >= 6 ? nearest(Double.parseDouble(p[4]), Double.parseDouble(p[5])) : null;
    }

    /** The city of an address: one of the gazetteer's, picked by the address. */
    private static JsonObject ipApi(String ip) {
        City city = CITIES[Math.floorMod(ip.hashCode(), CITIES.length)];
        return obj("status", "success", "country", city.country, "countryCode", city.cc, "regionName", city.region,
                "city", city.name, "zip", "", "lat", city.lat, "lon", city.lon, "timezone", city.tz, "query", ip);
    }

    /** /feed/geo:{lat};{lon}/ */
    private static JsonObject waqi(String path) {
        String[] at = path.replaceAll(".*geo:", "").replace("/", "").split(";");
        double lat = Double.parseDouble(at[0]);
        double lon = Double.parseDouble(at[1]);
        // The index is a hash of the position and the UTC day, kept between 10 and 179, rather
        // than a measurement. It stays the same for a place all day.
        int aqi = 10 + Math.floorMod(seed(lat, lon, LocalDate.now(ZoneOffset.UTC).toEpochDay()), 170);
        return obj("status", "ok", "data", obj("aqi", aqi, "dominentpol", "pm25",
                "city", obj("geo", arr(lat, lon), "name", lat + ";" + lon)));
    }

    // ---- weather

    private static int seed(double lat, double lon, long day) {
        int h = (int) Math.floor(lat * 10) * 31 + (int) Math.floor(lon * 10);
        h = h * 1_000_003 + (int) day;
        return h ^ (h >>> 13) * 0x5bd1e995;
    }

    /** Air temperature (C) at a place and time: colder away from the equator and in its winter, by night. */
    private static double temperature(double lat, double lon, long millis) {
        double dayOfYear = (millis / 86400000.0) % 365.25;
        double season = Math.cos(2 * Math.PI * (dayOfYear - (lat >= 0 ? 200 : 17)) / 365.25);
        double localHour = ((millis / 3600000.0) + lon / 15) % 24;
        double daily = 5 * Math.cos(2 * Math.PI * (localHour - 15) / 24);
        return Math.round((28 - 0.45 * Math.abs(lat) + 0.25 * Math.abs(lat) * season + daily) * 10) / 10.0;
    }

    /** The condition (index of CONDITIONS) of a place on a day. */
    private static int condition(double lat, double lon, long millis) {
        long day = Math.floorDiv(millis, 86400000L);
        int clouds = Math.floorMod(seed(lat, lon, day), 100);
        int index = clouds < 25 ? 0 : clouds < 50 ? 1 : clouds < 75 ? 2 : clouds < 92 ? 3 : 4;
        return index >= 3 && temperature(lat, lon, millis) < 1 ? 5 : index;
    }

    private static JsonObject owmEntry(double lat, double lon, long millis) {
        int c = condition(lat, lon, millis);
        int s = Math.floorMod(seed(lat, lon, millis / 3600000L), 1000);
        JsonObject o = obj("dt", millis / 1000, "temp", temperature(lat, lon, millis), "pressure", 1003 + s % 20,
                "humidity", 40 + c * 10, "clouds", c * 20, "uvi", c == 0 ? 6 : 2, "wind_speed", s % 12,
                "wind_deg", s % 360, "pop", c >= 3 ? 0.8 : 0.0,
                "weather", arr(obj("id", OWM_IDS[c], "description", CONDITIONS[c].toLowerCase(Locale.ROOT))));
        o.addProperty("feels_like", o.get("temp").getAsDouble() - s % 3);
        return o;
    }

    private static JsonObject owm(double lat, double lon) {
        long now = System.currentTimeMillis();
        JsonArray hourly = new JsonArray();
        for (int h = 0; h < 48; h++) {
            hourly.add(owmEntry(lat, lon, now - now % 3600000 + h * 3600000L));
        }
        JsonArray daily = new JsonArray();
        for (int d = 0; d < 8; d++) {
            long noon = now - now % 86400000 + d * 86400000L + 12 * 3600000L;
            JsonObject day = owmEntry(lat, lon, noon);
            day.add("temp", obj("min", minMax(lat, lon, noon, false), "max", minMax(lat, lon, noon, true),
                    "day", temperature(lat, lon, noon)));
            daily.add(day);
        }
        return obj("lat", lat, "lon", lon, "current", owmEntry(lat, lon, now), "hourly", hourly, "daily", daily);
    }

    private static double minMax(double lat, double lon, long noon, boolean max) {
        double value = max ? -999 : 999;
        for (int h = -12; h < 12; h++) {
            double t = temperature(lat, lon, noon + h * 3600000L);
            value = max ? Math.max(value, t) : Math.min(value, t);
        }
        return value;
    }

    private static JsonObject yrno(double lat, double lon) {
        long now = System.currentTimeMillis();
        long start = now - now % 3600000;
        JsonArray series = new JsonArray();
        for (long t = start; t < start + 9 * 86400000L; t += t < start + 48 * 3600000L ? 3600000L : 6 * 3600000L) {
            int c = condition(lat, lon, t);
            int s = Math.floorMod(seed(lat, lon, t / 3600000L), 1000);
            JsonObject data = obj("instant", obj("details", obj("air_temperature", temperature(lat, lon, t),
                    "air_pressure_at_sea_level", 1003 + s % 20, "relative_humidity", 40 + c * 10,
                    "cloud_area_fraction", c * 20, "wind_speed", s % 12, "wind_from_direction", s % 360)));
            JsonObject next = obj("summary", obj("symbol_code", YR_SYMBOLS[c]),
                    "details", obj("precipitation_amount", c >= 3 ? 1.2 : 0.0));
            if (t < start + 48 * 3600000L) {
                data.add("next_1_hours", next);
            }
            data.add("next_6_hours", next);
            series.add(obj("time", Instant.ofEpochMilli(t).toString(), "data", data));
        }
        return obj("type", "Feature", "geometry", obj("type", "Point", "coordinates", arr(lon, lat)),
                "properties", obj("timeseries", series));
    }

    private static JsonObject yahoo(double lat, double lon) {
        long now = System.currentTimeMillis();
        int c = condition(lat, lon, now);
        JsonArray forecasts = new JsonArray();
        for (int d = 0; d < 10; d++) {
            long noon = now - now % 86400000 + d * 86400000L + 12 * 3600000L;
            int dc = condition(lat, lon, noon);
            forecasts.add(obj("date", noon / 1000, "low", Math.round(minMax(lat, lon, noon, false)),
                    "high", Math.round(minMax(lat, lon, noon, true)), "text", CONDITIONS[dc], "code", YAHOO_CODES[dc]));
        }
        City city = nearest(lat, lon);
        return obj("location", obj("city", city != null ? city.name : "", "lat", lat, "long", lon),
                "current_observation", obj("wind", obj("direction", 180, "speed", 10),
                        "atmosphere", obj("humidity", 40 + c * 10, "pressure", 1013),
                        "condition", obj("text", CONDITIONS[c], "code", YAHOO_CODES[c],
                                "temperature", Math.round(temperature(lat, lon, now)))),
                "forecasts", forecasts);
    }

    private static String weatherComSearch(String where) {
        String name = where == null ? "" : where.split(",")[0];
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><search ver=\"3.0\">");
        for (City city : search(name)) {
            xml.append("<loc id=\"LOC").append(indexOf(city)).append("\" type=\"1\">")
                    .append(city.name).append(", ").append(city.country).append("</loc>");
        }
        return xml.append("</search>").toString();
    }

    private static int indexOf(City city) {
        for (int i = 0; i < CITIES.length; i++) {
            if (CITIES[i] == city) {
                return i;
            }
        }
        return -1;
    }

    /** /wxdata/weather/local/LOC{index} */
    private static String weatherComLocal(String path) {
        // Ids are "LOC" plus an index into the city list, as weatherComSearch issues them. Any
        // other id fails to parse or falls outside the array and throws, instead of giving an
        // error reply.
        int index = Integer.parseInt(path.substring(path.lastIndexOf("LOC") + 3));
        City city = CITIES[index];
        long now = System.currentTimeMillis();
        int c = condition(city.lat, city.lon, now);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><weather ver=\"2.0\"><cc>")
                .append("<tmp>").append(Math.round(temperature(city.lat, city.lon, now))).append("</tmp>")
                .append("<t>").append(CONDITIONS[c]).append("</t><icon>").append(YAHOO_CODES[c]).append("</icon>")
                .append("<hmid>").append(40 + c * 10).append("</hmid><bar><r>1013</r></bar>")
                .append("<wind><s>10</s><d>180</d></wind><uv><i>").append(c == 0 ? 6 : 2).append("</i></uv></cc><dayf>");
        for (int d = 0; d < 10; d++) {
            long noon = now - now % 86400000 + d * 86400000L + 12 * 3600000L;
            int dc = condition(city.lat, city.lon, noon);
            xml.append("<day d=\"").append(d).append("\"><hi>").append(Math.round(minMax(city.lat, city.lon, noon, true)))
                    .append("</hi><low>").append(Math.round(minMax(city.lat, city.lon, noon, false))).append("</low>")
                    .append("<part p=\"d\"><icon>").append(YAHOO_CODES[dc]).append("</icon><t>").append(CONDITIONS[dc])
                    .append("</t><wind><s>10</s><d>180</d></wind><ppcp>").append(dc >= 3 ? 80 : 0)
                    .append("</ppcp><hmid>").append(40 + dc * 10).append("</hmid></part></day>");
        }
        return xml.append("</dayf></weather>").toString();
    }

    // ---- helpers

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static double num(Map<String, String> q, String key) {
        return Double.parseDouble(q.getOrDefault(key, "0"));
    }

    private static JsonElement json(Object value) {
        if (value instanceof JsonElement) {
            return (JsonElement) value;
        }
        return value instanceof Number ? new JsonPrimitive((Number) value) : new JsonPrimitive(String.valueOf(value));
    }

    private static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.add((String) keysAndValues[i], json(keysAndValues[i + 1]));
        }
        return o;
    }

    private static JsonArray arr(Object... values) {
        JsonArray a = new JsonArray();
        for (Object value : values) {
            a.add(json(value));
        }
        return a;
    }
}
