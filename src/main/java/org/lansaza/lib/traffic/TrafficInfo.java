/*
 * Counters mapped to and from JSON by Gson. The add methods accumulate raw rx and tx, while total
 * and mobile keep their old values until computeTotals runs; add calls it, but addTotal and
 * addMobile do not.
 */
package org.lansaza.lib.traffic;

import com.google.gson.annotations.SerializedName;

/**
 * Bytes received and sent over a span of time (a day in TrafficHistory, or the sum of several),
 * in total and over mobile networks.
 */
public class TrafficInfo {

    @SerializedName("total_rx")
    private long totalRx = 0;

    @SerializedName("total_tx")
    private long totalTx = 0;

    @SerializedName("mobile_rx")
    private long mobileRx = 0;

    @SerializedName("mobile_tx")
    private long mobileTx = 0;

    @SerializedName("total")
    private long total = 0;

    @SerializedName("mobile")
    private long mobile = 0;

    @SerializedName("last_update")
    private long lastUpdate = 0;

    public void addTotal(long rx, long tx) {
        totalRx += rx;
        totalTx += tx;
    }

    public void addMobile(long rx, long tx) {
        mobileRx += rx;
        mobileTx += tx;
    }

    /**
     * Received plus sent, in total and over mobile networks.
     */
    public void computeTotals() {
        total = totalRx + totalTx;
        mobile = mobileRx + mobileTx;
    }

    public void markUpdated() {
        // The stamp is in wall-clock milliseconds; add keeps the later of two stamps, so a sum
        // shows when its freshest part was updated.
        lastUpdate = System.currentTimeMillis();
    }

    /**
     * For example, totals of rx 100 and tx 50 plus rx 20 and tx 30 give rx 120, tx 80 and a total
     * of 200.
     */
    public void add(TrafficInfo other) {
        addTotal(other.totalRx, other.totalTx);
        addMobile(other.mobileRx, other.mobileTx);
        computeTotals();
        lastUpdate = Math.max(lastUpdate, other.lastUpdate);
    }
}
