/*
 * Creates the SQLite database file stats.db, which holds a single battery table whose column names
 * match StatsContract.BatteryColumns. The _id column is the integer primary key and receives each
 * sample's capture time, so rows are keyed and unique by millisecond.
 */
package org.lansaza.lib.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;

import org.lansaza.lib.KLog;

class StatsOpenHelper extends SQLiteOpenHelper {

    private static final String TAG = KLog.tagFor(StatsOpenHelper.class);

    /**
     * Schema version passed to SQLiteOpenHelper. Raising it makes the framework call onUpgrade on
     * existing databases.
     */
    private static final int DATABASE_VERSION = 1;


    public StatsOpenHelper(@NonNull Context context) {
        super(context, "stats.db", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column names here must match BatteryColumns, because samples read and write their values
        // by those names.
        String STATS_CREATE =
                "CREATE TABLE battery (_id INTEGER PRIMARY KEY, \n" +
                        "battery_status INTEGER, \n" +
                        "battery_plugged INTEGER, \n" +
                        "battery_level INTEGER, \n" +
                        "battery_volt INTEGER, \n" +
                        "battery_temp INTEGER \n" +
                        ")";
        db.execSQL(STATS_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
