/*
 * Records one air quality reading, the position it was taken for, the time the data was created
 * and the time it was last requested. needsUpdate checks the request time and the distance to a
 * new location against the settings; setLastRequest lets a caller move that request time forward.
 * The parcel order is fixed as source ordinal, level, latitude, longitude, update time, request
 * time, and the Parcel constructor reads fields in that same order.
 */
package org.lansaza.lib.aqi;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import org.lansaza.lib.AppSettings;
import org.lansaza.lib.location.LocationData;
import org.lansaza.lib.utils.UnitHelper;

/**
 * Air quality of one location: the index level (0..500, -1 when the provider had none).
 * Parcelable and Gson-serialized with the location.
 */
public class AqData implements Parcelable {

    @SerializedName("source")
    private AqSource source;
    @SerializedName("level")
    private int level;
    @SerializedName("latitude")
    private double latitude;
    @SerializedName("longitude")
    private double longitude;
    @SerializedName("last_update")
    private long lastUpdate;
    @SerializedName("last_request")
    private long lastRequest;

    public AqData(AqSource source, int level, double latitude, double longitude) {
        this.source = source;
        this.level = level;
        this.latitude = latitude;
        this.longitude = longitude;
        // Both timestamps start equal, set at construction.
        this.lastUpdate = System.currentTimeMillis();
        this.lastRequest = lastUpdate;
    }

    protected AqData(Parcel in) {
        // The source travels as its ordinal, so the order of AqSource must be the same for the
        // writer and the reader.
        source = AqSource.values()[in.readInt()];
        level = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
        lastUpdate = in.readLong();
        lastRequest = in.readLong();
    }

    /**
     * True when the last request is older than timeoutMins, or the location moved farther than the
     * air quality refresh distance.
     */
    public boolean needsUpdate(Context context, LocationData location, long timeoutMins) {
        // UnitHelper.distance takes both latitudes first, then both longitudes, not one point
        // after the other.
        double distance = UnitHelper.distance(latitude, location.getLatitude(), longitude, location.getLongitude());
        // Minutes are converted to milliseconds: a timeout of 30 becomes 1,800,000 ms.
        return System.currentTimeMillis() - lastRequest > timeoutMins * 60000L
                || distance > AppSettings.getInstance(context).getAirQualityRefreshDistance();
    }

    public void setLastRequest(long lastRequest) {
        this.lastRequest = lastRequest;
    }

    public boolean isValid() {
        // Level 0 counts as valid; only negative levels, such as the -1 marker, fail.
        return level >= 0;
    }

    public AqSource getSource() {
        return source;
    }

    public int getLevel() {
        return level;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(source.ordinal());
        dest.writeInt(level);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeLong(lastUpdate);
        dest.writeLong(lastRequest);
    }

    public static final Creator<AqData> CREATOR = new Creator<AqData>() {
        @Override
        public AqData createFromParcel(Parcel in) {
            return new AqData(in);
        }

        @Override
        public AqData[] newArray(int size) {
            return new AqData[size];
        }
    };
}
