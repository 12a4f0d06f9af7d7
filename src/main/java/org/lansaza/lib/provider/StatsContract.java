/*
 * Defines how the battery statistics provider is addressed: the content authority, the path
 * segments, the MIME type, and the column names shared by the table, the sample mapping and the
 * URI builders. Each URI uses the content scheme plus an authority formed from the app's package
 * name, so each app using this code gets its own provider address. Time-based URIs carry epoch
 * milliseconds as a trailing path segment.
 */
package org.lansaza.lib.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class StatsContract {

    private static final String AUTHORITY_SUFFIX = "stats";

    public static final String PATH_BATTERY = "battery";
    public static final String PATH_BATTERY_PREV_STATE = "battery_prev_state";
    public static final String PATH_BATTERY_LAST_BEFORE = "battery_last_before";

    /**
     * Item MIME type prefix. The battery MIME type is this prefix followed by the battery path.
     */
    private static final String MIME_BASE = "vnd.android.cursor.item/vnd.kustom." + AUTHORITY_SUFFIX + ".";

    static Uri.Builder baseUriBuilder(Context context) {
        return createBaseUriBuilder(context);
    }

    public static String getAuthority(@NonNull Context context) {
        // A package named a.b gives the authority a.b.stats.
        return String.format("%s.%s", context.getPackageName(), AUTHORITY_SUFFIX);
    }

    private static Uri.Builder createBaseUriBuilder(@NonNull Context context) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(getAuthority(context));
    }

    interface BatteryColumns {
        /**
         * The _id column holds the sample's capture time in milliseconds, not a generated row
         * number.
         */
        String COLUMN_ID = BaseColumns._ID;
        String COLUMN_STATUS = "battery_status";
        String COLUMN_PLUGGED = "battery_plugged";
        String COLUMN_LEVEL = "battery_level";
        String COLUMN_TEMP = "battery_temp";
        String COLUMN_VOLT = "battery_volt";
    }

    public static final class BatteryUris implements StatsContract.BatteryColumns, BaseColumns {
        public static final String MIME_TYPE
                = MIME_BASE + PATH_BATTERY;

        /**
         * Produces battery_last_before/<time> after the authority; for time 1000 the path is
         * battery_last_before/1000.
         */
        public static Uri lastBeforeUri(@NonNull Context context, long time) {
            return baseUriBuilder(context)
                    .appendPath(PATH_BATTERY_LAST_BEFORE)
                    .appendPath(Long.toString(time))
                    .build();
        }

        public static Uri prevStateUri(@NonNull Context context) {
            // appendEncodedPath adds the segment as written. Here this matches appendPath, because
            // the constant has no characters that need escaping.
            return baseUriBuilder(context).appendEncodedPath(PATH_BATTERY_PREV_STATE).build();
        }

        public static Uri batteryUri(@NonNull Context context, @Nullable DateTime time) {
            Uri.Builder builder = baseUriBuilder(context).appendPath(PATH_BATTERY);
            if (time != null) {
                // Switching the zone to UTC does not change the instant, so the segment is the
                // same epoch millisecond count that getMillis gives in any zone.
                long timeMs = time.withZone(DateTimeZone.UTC).getMillis();
                builder.appendPath(Long.toString(timeMs));
            }
            return builder.build();
        }
    }
}
