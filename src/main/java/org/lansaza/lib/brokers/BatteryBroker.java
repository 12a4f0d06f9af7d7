/*
 * Tracks battery state within the broker framework. The battery-changed broadcast arrives in
 * onIntent, which builds a sample from it. Only a valid sample that differs from the kept one
 * replaces it, is saved to the repository and merges the battery flags into the pending update.
 * Until the first such broadcast, getCurrentSample builds a sample from the context and keeps it.
 * BatteryData turns any sample into a percentage.
 */
package org.lansaza.lib.brokers;

import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.Nullable;

import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.provider.BatteryRepository;
import org.lansaza.lib.provider.BatterySample;

/**
 * Keeps the last battery state the system broadcast, stores it in the battery history and flags
 * BATTERY when it changes.
 */
public class BatteryBroker extends Broker {

    private final BatteryData mBatteryData = new BatteryData();
    private BatterySample mCurrentSample;

    BatteryBroker(BrokerManager brokerManager) {
        super(brokerManager);
    }

    /**
     * @return the last sample, read from the sticky broadcast when none arrived yet
     */
    public BatterySample getCurrentSample() {
        // The lazily built sample also becomes the baseline that the next broadcast is compared
        // against.
        if (mCurrentSample == null) {
            mCurrentSample = new BatterySample(getContext());
        }
        return mCurrentSample;
    }

    public BatteryData getBatteryData() {
        return mBatteryData;
    }

    @Override
    protected void registerFilters(IntentFilter foregroundActions, IntentFilter backgroundActions) {
        // Only the background filter gets the action; this broker leaves the foreground filter
        // empty.
        backgroundActions.addAction(Intent.ACTION_BATTERY_CHANGED);
    }

    @Override
    protected void onIntent(UpdateFlags flags, Intent intent) {
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            BatterySample sample = new BatterySample(intent);
            // Under the equals contract a null current sample never matches, so the first valid
            // broadcast is always taken. Later broadcasts with equal values cause no save and no
            // flags.
            if (sample.isValid() && !sample.equals(mCurrentSample)) {
                mCurrentSample = sample;
                BatteryRepository.saveSample(getContext(), intent);
                flags.merge(UpdateFlags.BATTERY_FLAGS);
            }
        }
    }

    @Override
    protected void onVisibilityChanged(boolean visible) {
    }

    @Override
    protected void onDestroy() {
    }

    /**
     * Reads values out of battery samples.
     */
    public static class BatteryData {
        /**
         * @return the charge in percent of the sample's scale, 0 without a sample
         */
        public int getLevel(@Nullable BatterySample sample) {
            // The sample's own scale is the base it is measured against, so samples with different
            // scales still give comparable percentages.
            return sample != null ? sample.getPercent(sample.getScale()) : 0;
        }
    }
}
