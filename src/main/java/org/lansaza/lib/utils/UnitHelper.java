/*
 * Static converters for settings and weather code: color ints to and from text, dp to pixels,
 * great-circle distance, and km/h to m/s.
 */
package org.lansaza.lib.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * Conversions between units: colors and their text, dp and pixels, coordinates and distances,
 * speeds.
 */
public class UnitHelper {

    private static final double EARTH_RADIUS_KM = 6371.0;

    private UnitHelper() {
    }

    /**
     * Colors are written with their alpha as "#AARRGGBB".
     */
    public static String colorToString(int color) {
        // %08X prints the int as unsigned hex, so 0xFF336699 becomes "#FF336699" and not a
        // negative number.
        return String.format(Locale.US, "#%08X", color);
    }

    public static String convertToARGB(int color) {
        return colorToString(color);
    }

    /**
     * Reads "#RGB", "#ARGB", "#RRGGBB" and "#AARRGGBB" (the '#' may be left out) and the color names
     * Android knows; anything else gives defValue.
     */
    public static int parseColor(@Nullable String text, int defValue) {
        if (text == null) {
            return defValue;
        }
        String color = text.trim();
        if (color.isEmpty()) {
            return defValue;
        }
        String hex = color.startsWith("#") ? color.substring(1) : color;
        // Four digits are read as ARGB: "8F80" becomes "88FF8800".
        if (hex.matches("[0-9a-fA-F]{3,4}")) {
            // Short forms double each digit: "#F80" is "#FF8800".
            StringBuilder builder = new StringBuilder();
            for (char c : hex.toCharArray()) {
                builder.append(c).append(c);
            }
            hex = builder.toString();
        }
        if (hex.matches("[0-9a-fA-F]{6}")) {
            // Six digits get full alpha: "336699" gives 0xFF336699; parsing as a Long avoids the
            // overflow Integer.parseInt hits above 7FFFFFFF.
            return (int) (0xFF000000L | Long.parseLong(hex, 16));
        }
        if (hex.matches("[0-9a-fA-F]{8}")) {
            // The cast keeps the low 32 bits, so "FF336699" becomes the negative int of that
            // color.
            return (int) Long.parseLong(hex, 16);
        }
        try {
            // Gets the trimmed text with its '#', so names such as "red" parse here, while 5 or 7
            // hex digits make it throw and return defValue.
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return defValue;
        }
    }

    public static int dpToPx(float dp, Context context) {
        // Rounds to the nearest pixel: 10 dp at density 2.625 is 26.25, which gives 26.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static int toPixels(float dp, Context context) {
        return dpToPx(dp, context);
    }

    /**
     * Great-circle distance in km between two coordinates (haversine).
     */
    public static double distance(double lat1, double lat2, double lon1, double lon2) {
        // The parameters come as both latitudes, then both longitudes.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // One degree of latitude along a meridian gives 6371 × π/180, about 111.19 km.
        return EARTH_RADIUS_KM * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public static double getDistance(double lat1, double lat2, double lon1, double lon2) {
        return distance(lat1, lat2, lon1, lon2);
    }

    /**
     * km/h to m/s, the unit weather data keeps wind speeds in.
     */
    public static float convertSpeed(int kmh) {
        // 36 km/h gives 10 m/s.
        return kmh / 3.6f;
    }
}
