/*
 * Reports volume and ringer-mode changes as VOLUME_FLAGS and applies volume actions to audio
 * streams. Each stream's volume percentage is remembered in mVolumeHistory, seeded by the first
 * read of that stream. While visible, a content observer on system settings compares the
 * remembered streams with their current percentages and posts flags on any difference. Ringer
 * changes arrive as a foreground broadcast and are compared with the last mode seen.
 */
package org.lansaza.lib.brokers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.provider.Settings;

import java.util.HashMap;

import org.lansaza.lib.KLog;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.options.VolumeAction;
import org.lansaza.lib.options.VolumeStream;

public class VolumeBroker extends Broker {

    private static final String TAG = KLog.tagFor(VolumeBroker.class);

    @SuppressLint("UseSparseArrays")
    private final HashMap<Integer, Integer> mVolumeHistory = new HashMap<>();
    private final VolumeObserver mVolumeContentObserver;

    private RingerMode mLastRingerMode;
    private AudioManager mAudioManager;

    VolumeBroker(BrokerManager manager) {
        super(manager);
        mLastRingerMode = null;
        mVolumeContentObserver = new VolumeObserver();
    }

    private class VolumeObserver extends ContentObserver {
        VolumeObserver() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            boolean changed = false;
            // Only this loop replaces stored values; getVolumePercent adds a stream only when it
            // is absent.
            for (int streamId : mVolumeHistory.keySet()) {
                int newVolume = getVolumePercent(streamId);
                int oldVolume = mVolumeHistory.get(streamId);
                if (oldVolume != newVolume) {
                    mVolumeHistory.put(streamId, newVolume);
                    changed = true;
                }
            }
            if (changed) {
                dispatch(UpdateFlags.VOLUME_FLAGS);
            }
        }
    }

    private AudioManager getAudioManager () {
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        }
        return mAudioManager;
    }

    private int getCachedVolume(int streamId) {
        synchronized (mVolumeHistory) {
            if (mVolumeHistory.containsKey(streamId)) {
                return mVolumeHistory.get(streamId);
            }
        }
        return getVolumePercent(streamId);
    }

    private void checkRingerMode() {
        RingerMode ringerMode = RingerMode.fromAudioManagerMode(getAudioManager().getRingerMode());
        // The first check, made when no mode has been seen, always posts flags.
        if (mLastRingerMode != ringerMode) {
            dispatch(UpdateFlags.VOLUME_FLAGS);
            mLastRingerMode = ringerMode;
        }
    }

    @Override
    protected void onDestroy() {

    }

    @Override
    protected void onIntent(UpdateFlags flags, Intent intent) {
        super.onIntent(flags, intent);
        if (AudioManager.RINGER_MODE_CHANGED_ACTION.equalsIgnoreCase(intent.getAction())) {
            checkRingerMode();
        }
    }

    @Override
    protected void onVisibilityChanged(boolean visible) {
        if (visible) {
            getContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mVolumeContentObserver);
        } else {
            getContext().getContentResolver().unregisterContentObserver(mVolumeContentObserver);
        }
        // Called directly after registering or unregistering, so the history catches up with
        // changes made while nothing was observed.
        mVolumeContentObserver.onChange(true);

        // Checks the ringer mode
        checkRingerMode();
    }

    @Override
    protected void registerFilters(IntentFilter intentFilter, IntentFilter intentFilter2) {
        super.registerFilters(intentFilter, intentFilter2);
        // Added to the foreground filter, so ringer changes are received only while visible.
        intentFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
    }

    public void applyVolume(VolumeStream stream, VolumeAction action, int targetValue, boolean silent) {
        for (int streamId : stream.getStreamTypes()) {
            int curStoredVol = getVolumePercent(streamId);
            int curSystemVol = getCachedVolume(streamId);
            int direction = action.getAndroidDirection(curStoredVol, curSystemVol, targetValue);

            // Unless silent is set, FLAG_SHOW_UI asks the system to show its volume panel.
            int flag = silent ? 0 : AudioManager.FLAG_SHOW_UI;
            if (action != VolumeAction.SET) {
                getAudioManager().adjustStreamVolume(streamId, direction, flag);
            } else {
                // Converts a percentage to steps: a max of 15 and a target of 50 give 7.5,
                // truncated to 7.
                int volume = (int) (getAudioManager().getStreamMaxVolume(streamId) / 100f * targetValue);
                getAudioManager().setStreamVolume(streamId, volume, flag);
            }
        }

    }

    public RingerMode getRingerMode2() {
        // Reads the mode lazily when none has been checked yet; after that, it returns the last
        // mode seen by checkRingerMode.
        if (mLastRingerMode == null) {
            mLastRingerMode = RingerMode.fromAudioManagerMode(getAudioManager().getRingerMode());
        }
        return mLastRingerMode;
    }

    public int getVolumePercent(int streamId) {
        try {
            int max = getAudioManager().getStreamMaxVolume(streamId);
            int cur = getAudioManager().getStreamVolume(streamId);
            // The result is truncated: 7 of 15 gives 46.67, kept as 46. With max 0 and cur 0,
            // 100f/0 is infinity and infinity times 0 is NaN, which casts to 0.
            int percent = (int) (100f / max * cur);
            synchronized (mVolumeHistory) {
                if (!mVolumeHistory.containsKey(streamId)) {
                    mVolumeHistory.put(streamId, percent);
                }
            }
            return percent;
        } catch (Exception e) {
            KLog.w(TAG, "Unable to get volume ", e);
            return 0;
        }
    }

}
