/*
 * Per-day record of network traffic, stored as a sorted map from a year-and-day key to
 * TrafficInfo, with the last counter samples kept in fields that Gson serializes. refresh samples
 * the TrafficStats counters, adds the difference since the previous sample to today's entry and
 * stores that entry back. collectRange sums the daily entries over a span of dates. Map reads and
 * writes go through a private lock, while refresh synchronizes on the instance.
 */
package org.lansaza.lib.traffic;

import android.content.Context;
import android.net.TrafficStats;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.TreeMap;

import org.joda.time.DateTime;
import org.lansaza.lib.KLog;
import org.lansaza.lib.extensions.ContextExtensions;

public class TrafficHistory extends TreeMap<Integer, TrafficInfo> {

    private final static String TAG = KLog.tagFor(TrafficHistory.class);

    private int getKey(DateTime time) {
        // The key is year × 1000 + day of year. Because a day of year never exceeds 366, keys sort
        // in calendar order and never collide.
        return time.getYear() * 1000 + time.getDayOfYear();
    }

    /**
     * A missing day yields a fresh TrafficInfo that is not stored. Only update puts entries back
     * into the map.
     */
    private TrafficInfo getInfo(DateTime time) {
        Integer key = getKey(time);
        synchronized (lock) {
            try {
                TrafficInfo info = get(key);
                if (info != null) {
                    return info;
                }
            } catch (Exception e) {
                // Entries may be stored under string keys
                try {
                    TrafficInfo info = get(Integer.toString(key));
                    if (info != null) {
                        return info;
                    }
                } catch (Exception e2) {
                    KLog.warn(TAG, "Unable to fetch traffic info" + e.getMessage());
                }
            }
        }
        return new TrafficInfo();
    }

    private final Object lock = new Object();

    @SerializedName("last_update")
    private long lastUpdate = 0;

    @SerializedName("last_total_rx_bytes")
    private long lastTotalRxBytes = 0;

    @SerializedName("last_total_tx_bytes")
    private long lastTotalTxBytes = 0;

    @SerializedName("last_mobile_rx_bytes")
    private long lastMobileRxBytes = 0;

    @SerializedName("last_mobile_tx_bytes")
    private long lastMobileTxBytes = 0;

    private void update(boolean isNetworkMetered) {
        long now = System.currentTimeMillis();
        // now - elapsedRealtime is the boot time. A lastUpdate earlier than that means the
        // counters were reset since the last sample. The baselines are zeroed so that the first
        // sample after a reboot only records new baselines instead of adding a negative delta.
        boolean hasReboot = (lastUpdate < now - SystemClock.elapsedRealtime());
        if (hasReboot) {
            lastTotalRxBytes = 0;
            lastTotalTxBytes = 0;
            lastMobileRxBytes = 0;
            lastMobileTxBytes = 0;
        }

        // avoid repeated calls within a second
        if (now - lastUpdate < 1000) {
            return;
        }
        lastUpdate = now;

        DateTime nonce = new DateTime();
        TrafficInfo trafficInfo = getInfo(nonce);
        long totalRxBytes = TrafficStats.getTotalRxBytes();
        long totalTxBytes = TrafficStats.getTotalTxBytes();

        long mobileRxBytes = TrafficStats.getMobileRxBytes();
        long mobileTxBytes = TrafficStats.getMobileTxBytes();

        // A delta is added only when baselines exist. For example, with a last total rx of 1000
        // and a current total rx of 1500, 500 received bytes are added. After a reboot or on the
        // very first sample, only the baseline is set.
        if (lastTotalRxBytes > 0 && lastTotalTxBytes > 0) {
            trafficInfo.addTotal(totalRxBytes - lastTotalRxBytes, totalTxBytes - lastTotalTxBytes);
        }

        // Mobile baselines move only in this branch, which needs a metered network and positive
        // mobile counters.
        if (isNetworkMetered && mobileRxBytes > 0 && mobileTxBytes > 0) {
            if (lastMobileTxBytes > 0 && lastMobileRxBytes > 0) {
                trafficInfo.addMobile(mobileRxBytes - lastMobileRxBytes, mobileTxBytes - lastMobileTxBytes);
            }
            lastMobileRxBytes = mobileRxBytes;
            lastMobileTxBytes = mobileTxBytes;
        }

        trafficInfo.computeTotals();
        trafficInfo.markUpdated();

        lastTotalRxBytes = totalRxBytes;
        lastTotalTxBytes = totalTxBytes;

        synchronized (lock) {
            try {
                // Writing today's entry back creates it on the day's first sample, since getInfo
                // does not store new entries.
                put(getKey(nonce), trafficInfo);
            } catch (Exception e) {
                KLog.warn(TAG, "Unable to add traffic info" + e.getMessage());
            }
        }
    }

    /**
     * The end date is exclusive and the range is stepped one day at a time. If start is not before
     * end, the result is an empty TrafficInfo.
     */
    public TrafficInfo collectRange(DateTime start, DateTime end) {
        TrafficInfo trInfo = new TrafficInfo();
        DateTime cur = start;
        while (cur.isBefore(end)) {
            trInfo.add(getInfo(cur));
            cur = cur.plusDays(1);
        }
        return trInfo;
    }


    /**
     * Always returns true, including when update returns early because the last sample was less
     * than a second ago.
     */
    public synchronized boolean refresh(@NonNull Context context) {
        update(ContextExtensions.isNetworkMetered(context));
        return true;
    }

    @Override
    @NonNull
    public String toString() {
        return String.format("TrafficInfo: %s entries", this.size());
    }
}
