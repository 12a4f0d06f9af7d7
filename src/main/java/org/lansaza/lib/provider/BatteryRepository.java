/*
 * Reads and stores battery samples through the app's content provider, using the URIs built by
 * StatsContract and the row mapping in BatterySample. Each read helper builds a URI, queries it
 * with no projection or selection, and passes the cursor to readSample, which turns the first row
 * into a sample. A provider call that throws is logged and gives a null result instead of an
 * exception. saveSample first reads the latest stored sample, so an unchanged reading is not
 * inserted again.
 */
package org.lansaza.lib.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.joda.time.DateTime;
import org.lansaza.lib.KLog;

public class BatteryRepository {

    private static final String TAG = KLog.tagFor(BatteryRepository.class);

    private BatteryRepository() {
    }

    /**
     * Returns null for a null or empty cursor and closes a non-null cursor after reading it. Only
     * the first row is read, so the result depends on the order in which the provider returns
     * rows.
     */
    private static BatterySample readSample(@Nullable Cursor cursor) {
        BatterySample sample = null;
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                sample = new BatterySample(cursor);
            }
            cursor.close();
        }
        return sample;
    }

    @Nullable
    public static BatterySample getSampleAt(@NonNull Context c, @Nullable DateTime time) {
        ContentResolver cr = c.getContentResolver();
        try {
            Uri uriCurrent = StatsContract.BatteryUris.batteryUri(c, time);
            return readSample(cr.query(uriCurrent, null, null, null, null));
        } catch (Exception e) {
            KLog.warn(TAG, "Unable to retrieve battery sample", e);
            return null;
        }
    }

    @Nullable
    public static BatterySample getSampleLastBefore(@NonNull Context c, long timeMillis) {
        ContentResolver cr = c.getContentResolver();
        try {
            Uri uriCurrent = StatsContract.BatteryUris.lastBeforeUri(c, timeMillis);
            return readSample(cr.query(uriCurrent, null, null, null, null));
        } catch (Exception e) {
            KLog.warn(TAG, "Unable to retrieve battery sample", e);
            return null;
        }
    }

    @Nullable
    public static BatterySample getLastPrevState(@NonNull Context c) {
        ContentResolver cr = c.getContentResolver();
        try {
            Uri uriPrevState = StatsContract.BatteryUris.prevStateUri(c);
            return readSample(cr.query(uriPrevState, null, null, null, null));
        } catch (Exception e) {
            KLog.warn(TAG, "Unable to retrieve last state battery sample", e);
            return null;
        }
    }

    /**
     * Returns true only when the intent gives a valid sample that differs from the stored one and
     * an insert was attempted. A null intent, an invalid sample or an unchanged reading returns
     * false without writing. Sameness is BatterySample.equals, so a voltage drift under 100 by
     * itself adds no row.
     */
    public static boolean saveSample(@NonNull Context c, @Nullable Intent intent) {
        if (intent == null) {
            return false;
        }
        BatterySample lastSample = getSampleAt(c, null);
        BatterySample newSample = new BatterySample(intent);
        if (newSample.isValid() && !newSample.equals(lastSample)) {
            ContentResolver cr = c.getContentResolver();
            ContentValues values = newSample.toContentValues();
            try {
                Uri uriCurrent = StatsContract.BatteryUris.batteryUri(c, null);
                cr.insert(uriCurrent, values);
            } catch (Exception e) {
                KLog.warn(TAG, "Unable to insert a battery sample", e);
            }
            return true;
        }
        return false;
    }
}
