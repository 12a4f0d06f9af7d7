package org.lansaza.lib.options;

import android.content.Context;

import androidx.annotation.NonNull;

import org.lansaza.lib.KContext;
import org.lansaza.lib.KEnvType;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.annotation.Env;
import org.lansaza.lib.brokers.BatteryBroker;
import org.lansaza.lib.brokers.BrokerType;
import org.lansaza.lib.brokers.MusicBroker;
import org.lansaza.lib.brokers.VolumeBroker;
import org.lansaza.lib.utils.EnumOptionUtils;
import org.lansaza.lib.utils.OptionLabel;

/**
 * Specifies the progress type
 */
public enum Progress implements OptionLabel {
    BATTERY,
    H12,
    H24,
    MINS,
    MINS_5,
    @Env({KEnvType.WALLPAPER, KEnvType.LOCKSCREEN, KEnvType.WATCHFACE})
    SECS,
    MUSIC,
    MUSIC_VOLUME,
    CUSTOM;

    /**
     * Update flag for the time or data source this progress follows. The values match those in
     * Rotate and SeriesMode: 8 seconds, 16 minutes, 32 hours, 256 battery. CUSTOM returns 0 and
     * adds nothing.
     */
    private long getUsedFlag() {
        if (this == MINS || this == MINS_5) {
            return 16L; // minutes
        } else if (this == H12 || this == H24) {
            return 32L; // hours
        } else if (this == SECS) {
            return 8L; // seconds
        } else if (this == MUSIC) {
            return 65536L; // music
        } else if (this == MUSIC_VOLUME) {
            return 134217728L; // volume
        } else if (this == BATTERY) {
            return 256L; // battery
        }
        return 0;
    }

    /**
     * Turns a zero reading into the full value, so the bar is full at the top of a cycle instead
     * of empty.
     */
    private int replaceIfZero(int value, int replace) {
        return value == 0 ? replace : value;
    }

    /**
     * Returns the current level of the progress
     *
     * @param ctx context
     * @param defaultLevel default level if not specified
     * @return level of the progress
     */
    public float getLevel(@NonNull KContext ctx, float defaultLevel) {
        switch (this) {
            case BATTERY:
                BatteryBroker b = (BatteryBroker) ctx.getBroker(BrokerType.BATTERY);
                return b.getBatteryData().getLevel(b.getCurrentSample());
            case H12:
                // At 12 or 0 o'clock, hour % 12 is 0, so the level shown is 12.
                return replaceIfZero(ctx.getDateTime().getHourOfDay() % 12, 12);
            case H24:
                return replaceIfZero(ctx.getDateTime().getHourOfDay(), 24);
            case MINS:
                return replaceIfZero(ctx.getDateTime().getMinuteOfHour(), 60);
            case MINS_5:
                // Counts 5-minute steps: minute 37 gives 7, and minutes 0 to 4 give 0, which is
                // shown as 12.
                return replaceIfZero(ctx.getDateTime().getMinuteOfHour() / 5, 12);
            case SECS:
                return replaceIfZero(ctx.getDateTime().getSecondOfMinute(), 60);
            case MUSIC:
                MusicBroker m = (MusicBroker) ctx.getBroker(BrokerType.MUSIC);
                // Percentage of the track played: position 50 of duration 200 gives 25. A missing
                // broker or zero duration gives 0, which avoids dividing by zero.
                return (m != null && m.getDuration() > 0) ? (100F / m.getDuration()) * m.getPosition() : 0;
            case MUSIC_VOLUME:
                VolumeBroker v = (VolumeBroker) ctx.getBroker(BrokerType.VOLUME);
                return v != null ? v.getVolumePercent(VolumeStream.MEDIA.getMainStreamType()) : 0;
        }
        // CUSTOM, and any mode not listed above, uses the caller's level.
        return defaultLevel;
    }

    /**
     * Returns the number of lines to split the progress bar
     *
     * @param defaultSplit default split if not fixed
     * @return number of lines
     */
    public int getSplitCount(int defaultSplit) {
        // Each count equals the full value getLevel can return for that mode, so level divided by
        // split gives the filled fraction.
        switch (this) {
            case BATTERY:
                return 100;
            case H12:
                return 12;
            case H24:
                return 24;
            case MINS:
                return 60;
            case MINS_5:
                return 12;
            case SECS:
                return 60;
            case MUSIC:
                return 100;
            case MUSIC_VOLUME:
                return 100;
        }
        return defaultSplit;
    }

    /**
     * Adds for this progress type all the matching flags
     *
     * @param flags flags
     */
    public void getUsedFlags(@NonNull UpdateFlags flags) {
        flags.addFlags(getUsedFlag());
    }

    /**
     * Returns true if it is a custom type
     *
     * @return is custom
     */
    public boolean isCustom() {
        return this == CUSTOM;
    }

    /**
     * @inheritDoc
     */
    @Override
    public String label(@NonNull Context context) {
        return EnumOptionUtils.getLabel(context, this);
    }

    /**
     * Returns true if the given flags require an update of this progress
     *
     * @param flags update flags
     * @return true if an update is needed
     */
    public boolean needsUpdate(@NonNull UpdateFlags flags) {
        // Long.MIN_VALUE alone forces an update for every type. This includes CUSTOM, whose own
        // flag is 0.
        return flags.hasFlags(Long.MIN_VALUE) || flags.hasFlags(getUsedFlag());
    }
}
