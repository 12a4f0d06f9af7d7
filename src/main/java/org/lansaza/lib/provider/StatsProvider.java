/*
 * Read-mostly provider over the battery table. Each query URI is matched on its first path segment
 * and may be bound to a time taken from the second. Every query returns at most one row, ordered
 * by descending COLUMN_ID. Inserts add rows and return their URI, while deletes and updates change
 * nothing.
 */
package org.lansaza.lib.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import org.lansaza.lib.provider.StatsContract.BatteryColumns;

/**
 * Serves the battery samples of StatsContract from StatsOpenHelper's table. Each query answers
 * one sample, the newest that matches:
 * battery (the last one), battery/TIME (the last one at or before TIME),
 * battery_last_before/TIME (the last one before TIME) and battery_prev_state (the last one whose
 * status differs from the newest sample's).
 */
public class StatsProvider extends ContentProvider {

    private static final String TABLE_BATTERY = "battery";
    /**
     * Ordering newest first, together with the limit of "1" in every query, is what makes each
     * answer a single latest row.
     */
    private static final String NEWEST = BatteryColumns.COLUMN_ID + " DESC";

    private StatsOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new StatsOpenHelper(getContext());
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        List<String> path = uri.getPathSegments();
        // The second segment, when present, is the time bound; for example, battery/1000 selects
        // the row with the largest COLUMN_ID not above 1000.
        String time = path.size() > 1 ? path.get(1) : null;
        // An empty path, or a first segment that matches none of the cases, answers null rather
        // than a cursor.
        switch (path.isEmpty() ? "" : path.get(0)) {
            case StatsContract.PATH_BATTERY:
                return time == null
                        ? db.query(TABLE_BATTERY, projection, null, null, null, null, NEWEST, "1")
                        : db.query(TABLE_BATTERY, projection, BatteryColumns.COLUMN_ID + " <= ?",
                        new String[]{time}, null, null, NEWEST, "1");
            case StatsContract.PATH_BATTERY_LAST_BEFORE:
                return db.query(TABLE_BATTERY, projection, BatteryColumns.COLUMN_ID + " < ?",
                        new String[]{time}, null, null, NEWEST, "1");
            case StatsContract.PATH_BATTERY_PREV_STATE:
                // The subquery takes the newest row's status, and the outer query then returns the
                // newest row with a different status. When every row shares one status, or the
                // table is empty so the subquery yields NULL, the cursor is empty.
                return db.query(TABLE_BATTERY, projection, BatteryColumns.COLUMN_STATUS + " != (SELECT "
                                + BatteryColumns.COLUMN_STATUS + " FROM " + TABLE_BATTERY + " ORDER BY " + NEWEST + " LIMIT 1)",
                        null, null, null, NEWEST, "1");
            default:
                return null;
        }
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return StatsContract.BatteryUris.MIME_TYPE;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        // SQLiteDatabase.insert returns -1 on failure, which becomes a null URI. On success the
        // URI is battery/<id>, which query maps back to that same row.
        long id = mHelper.getWritableDatabase().insert(TABLE_BATTERY, null, values);
        return id < 0 ? null : StatsContract.baseUriBuilder(getContext())
                .appendPath(StatsContract.PATH_BATTERY).appendPath(Long.toString(id)).build();
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        // Rows are never removed or changed through this provider; both calls report zero rows.
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        return 0;
    }
}
