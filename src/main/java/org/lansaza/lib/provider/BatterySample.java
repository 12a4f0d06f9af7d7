/*
 * Holds one battery reading and converts it between the three forms the provider code uses: a
 * battery-changed broadcast intent, a row of the battery table, and ContentValues for an insert.
 * Fields start at -1, and isValid treats a negative status or level as no reading, so a missing
 * extra or a failed read is filtered out before saving. Fields carry Gson names, while scale is
 * transient and has no table column, so it only carries a reported value on samples read from an
 * intent. equals compares readings with a voltage tolerance and ignores time and temperature,
 * which lets the repository skip near-duplicate samples.
 */
package org.lansaza.lib.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Build;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

import org.lansaza.lib.KLog;
import org.lansaza.lib.provider.StatsContract.BatteryColumns;

public class BatterySample {

    private static final String TAG = KLog.tagFor(BatterySample.class);

    private static final IntentFilter BATTERY_FILTER = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);


    /**
     * Capture moment in epoch milliseconds. It also serves as the row's _id key, so two samples
     * saved in the same millisecond map to one key.
     */
    @SerializedName("time")
    private long time;
    @SerializedName("status")
    private int status = -1;
    @SerializedName("level")
    private int level = -1;
    @SerializedName("plugged")
    private int plugged = -1;
    @SerializedName("temp")
    private int temp = -1;
    @SerializedName("voltage")
    private int voltage = -1;

    /**
     * Divisor reported by the broadcast, 100 when the extra is absent. It has no column, so
     * samples read back from a cursor keep 100.
     */
    private transient int scale = 100;

    protected BatterySample() {
        time = System.currentTimeMillis();
    }

    public BatterySample(@NonNull Context context) {
        // Reads the sticky battery broadcast without registering a receiver
        Intent intent = context.registerReceiver(null, BATTERY_FILTER);
        // Without a sticky broadcast, falls back to the battery service, which only fills values
        // on Android 9 (P) and later. On older versions status and level stay -1 and isValid is
        // false.
        if (intent == null) {
            KLog.warn(TAG, "Unable to get battery data from sticky intent");
            readBatteryManager(context);
        } else {
            readIntent(intent);
        }
    }

    public BatterySample(@NonNull Intent intent) {
        readIntent(intent);
    }

    /**
     * Each value is looked up by column name, so column order in the query does not matter.
     */
    protected BatterySample(@NonNull Cursor cursor) {
        time = cursor.getLong(cursor.getColumnIndex(BatteryColumns.COLUMN_ID));
        status = cursor.getInt(cursor.getColumnIndex(BatteryColumns.COLUMN_STATUS));
        level = cursor.getInt(cursor.getColumnIndex(BatteryColumns.COLUMN_LEVEL));
        temp = cursor.getInt(cursor.getColumnIndex(BatteryColumns.COLUMN_TEMP));
        voltage = cursor.getInt(cursor.getColumnIndex(BatteryColumns.COLUMN_VOLT));
        plugged = cursor.getInt(cursor.getColumnIndex(BatteryColumns.COLUMN_PLUGGED));
    }

    /**
     * Status and level default to -1 when missing, so such a sample fails isValid. Temperature,
     * voltage and plug state default to 0 instead.
     */
    private void readIntent(@NonNull Intent intent) {
        time = System.currentTimeMillis();
        status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
        plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
    }

    private void readBatteryManager(@NonNull Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            if (batteryManager == null) {
                return;
            }
            try {
                // The guards keep a value that is already set and only fill fields still at the -1
                // default.
                if (level == -1) {
                    level = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                }
                if (status == -1) {
                    status = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS);
                }
                // The service gives no plug type, so plugged becomes 1 while charging and 0
                // otherwise. isPlugged treats any non-zero value as plugged.
                plugged = batteryManager.isCharging() ? 1 : 0;
            } catch (Exception e) {
                KLog.warn(TAG, "Unable to read battery data");
            }
        }
    }

    protected int getLevel() {
        return level;
    }

    public int getScale() {
        return scale;
    }

    /**
     * Scales level by 100 divided by precision in float arithmetic, then truncates. Level 40 with
     * precision 50 gives 2 × 40 = 80, and precision 100 returns the level unchanged.
     */
    public int getPercent(int precision) {
        return (int) ((100f / precision) * level);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof BatterySample) {
            BatterySample s = (BatterySample) o;
            // Voltages less than 100 apart count as equal, so 4200 and 4150 match while 4200 and
            // 4100 do not.
            return s.level == level && s.status == status && s.plugged == plugged && Math.abs(s.voltage - voltage) < 100;
        }
        return false;
    }

    public int getPlugged() {
        return plugged;
    }

    public int getStatus() {
        return status;
    }

    /**
     * The stored value is in tenths of a degree, so 315 is returned as 31.5.
     */
    public double getTemperature() {
        return temp / 10.0;
    }

    public long getTime() {
        return time;
    }

    /**
     * time goes into the _id column, which is where the cursor constructor reads it back from.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(BatteryColumns.COLUMN_ID, time);
        values.put(BatteryColumns.COLUMN_STATUS, status);
        values.put(BatteryColumns.COLUMN_LEVEL, level);
        values.put(BatteryColumns.COLUMN_TEMP, temp);
        values.put(BatteryColumns.COLUMN_VOLT, voltage);
        values.put(BatteryColumns.COLUMN_PLUGGED, plugged);
        return values;
    }

    public int getVoltage() {
        return voltage;
    }

    public boolean isPlugged() {
        return plugged != 0;
    }

    public boolean isValid() {
        return status >= 0 && level >= 0;
    }

    @NonNull
    @Override
    public String toString() {
        return String.format(Locale.US, "BatterySample{" +
                "time=%d, " +
                "status=%d, " +
                "level=%d, " +
                "temp=%d, " +
                "volt=%d, " +
                "plugged=%d" +
                "}",
                time,
                status,
                level,
                temp,
                voltage,
                plugged);
    }
}
