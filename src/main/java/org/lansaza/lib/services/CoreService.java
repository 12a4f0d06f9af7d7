/*
 * Holds a BroadcastRegistry and a TrafficHistory, swaps in their saved copies on create when
 * present, and serves them through the CoreServiceApi stub returned from onBind. Broadcast changes
 * post BROADCAST_FLAGS to ContentUpdater so listeners refresh. Saving writes both keys whatever
 * ids are passed.
 */
package org.lansaza.lib.services;

import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;

import java.util.Set;

import org.joda.time.DateTime;
import org.lansaza.lib.KAppUtils;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.plugins.BroadcastEntry;
import org.lansaza.lib.plugins.BroadcastRegistry;
import org.lansaza.lib.traffic.TrafficHistory;
import org.lansaza.lib.traffic.TrafficInfo;

/**
 * Keeps the broadcast variables set by plugins and formulas, and the daily traffic history; both
 * outlive the service in its saved state.
 */
public class CoreService extends BaseService {

    private static final String STATE_BROADCASTS = "broadcasts";
    private static final String STATE_TRAFFIC = "traffic";

    private BroadcastRegistry mBroadcasts = new BroadcastRegistry();
    private TrafficHistory mTraffic = new TrafficHistory();

    /**
     * asInterface hands out this object itself, so its methods run on the caller's thread.
     */
    private final CoreServiceApi.Stub mBinder = new CoreServiceApi.Stub() {
        @Override
        public void setVisible(boolean visible) {
            // Expired variables go when shown; the state is written when hidden.
            if (visible) {
                mBroadcasts.removeExpired();
            } else {
                requestSave(STATE_BROADCASTS);
            }
        }

        @Override
        public String getServiceInfo() {
            return String.format("Broadcasts: %s targets, %s", mBroadcasts.size(), mTraffic);
        }

        @Override
        public BroadcastEntry getBroadcastEntry(String extension, String varName) {
            return mBroadcasts.getEntry(extension, varName);
        }

        @Override
        public void sendBroadcast(String serializedBroadcastData) {
            // The JSON is parsed into a whole registry and merged into the current one; a flag
            // update is posted even when the merge changes nothing.
            mBroadcasts.mergeFrom(KAppUtils.getGson().fromJson(serializedBroadcastData, BroadcastRegistry.class));
            sendUpdate(UpdateFlags.BROADCAST_FLAGS);
        }

        @Override
        public void setVariable(String extension, String varName, String varValue) {
            // Unlike sendBroadcast, an update goes out only when register reports a change.
            if (mBroadcasts.register(extension, varName, varValue)) {
                sendUpdate(UpdateFlags.BROADCAST_FLAGS);
            }
        }

        @Override
        public TrafficInfo getTrafficSum(long startMillis, long endMillis) {
            // The history is refreshed before every sum, and the millis become Joda DateTimes in
            // the default time zone.
            mTraffic.refresh(CoreService.this);
            return mTraffic.collectRange(new DateTime(startMillis), new DateTime(endMillis));
        }
    };

    @Override
    protected void restoreState(StateReader reader) {
        // Each part is restored on its own, so a missing or unreadable entry keeps that part's
        // fresh default.
        BroadcastRegistry broadcasts = reader.read(STATE_BROADCASTS, BroadcastRegistry.class);
        if (broadcasts != null) {
            mBroadcasts = broadcasts;
        }
        TrafficHistory traffic = reader.read(STATE_TRAFFIC, TrafficHistory.class);
        if (traffic != null) {
            mTraffic = traffic;
        }
    }

    @Override
    protected void saveState(StateWriter writer, @NonNull Set<String> ids) {
        // Both parts are written on every save, so the ids passed in do not narrow what is stored.
        writer.write(STATE_BROADCASTS, mBroadcasts);
        writer.write(STATE_TRAFFIC, mTraffic);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
