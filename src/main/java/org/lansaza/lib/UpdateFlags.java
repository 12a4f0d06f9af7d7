/*
 * Holds a 64-bit mask of change bits, where each named constant is a single power of two. Callers
 * OR these bits together to record which data sources changed, then test them with hasFlags or
 * matchesAny. The top bit, ALL, acts as a wildcard: an instance that carries it answers true to
 * every hasFlags query. Instances made through the public constructors are mutable, while the
 * shared constants such as NONE_FLAGS are immutable and throw IllegalStateException from addFlags,
 * removeFlags or clear. computeChanges derives tick bits by comparing two times, and toJson and
 * fromString round-trip the mask through the Gson instance from KAppUtils.
 */
package org.lansaza.lib;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.lansaza.lib.brokers.BrokerManager;
import org.lansaza.lib.brokers.BrokerType;
import org.lansaza.lib.brokers.MusicBroker;

/**
 * The class handles updates flags to know which sensor/source changed.
 */
public class UpdateFlags {
    private static final String TAG = KLog.tagFor(UpdateFlags.class);

    /** Flags to denote sensors update */
    public static final long OFFSET = 2;
    /**
     * The values 1 and 4 are not assigned to any constant; OFFSET uses 2 and the tick bits start
     * at 8.
     */
    public static final long TICK_SECOND = 8;
    public static final long TICK_MINUTE = 16;
    public static final long TICK_HOUR = 32;
    public static final long LOCATION = 64;
    public static final long WEATHER = 128;
    public static final long BATTERY = 256;
    public static final long SIGNAL = 512;
    public static final long CONNECTION = 1024;
    public static final long CONTENT_BITMAP = 2048;
    public static final long CONTENT_TEXT = 4096;
    public static final long GYRO = 8192;
    public static final long MUSIC_STATUS = 16384;
    public static final long MUSIC_COVER = 32768;
    public static final long MUSIC_PROGRESS = 65536;
    public static final long BROADCAST = 131072;
    public static final long SCREEN = 262144;
    public static final long VISIBILITY = 524288;
    public static final long GLOBAL = 1048576;
    public static final long NOTIFICATIONS = 2097152;
    public static final long FITNESS = 4194304;
    public static final long SETTINGS = 8388608;
    public static final long BIT_24 = 16777216;
    public static final long SHELL = 33554432;
    public static final long CALENDAR = 67108864;
    /**
     * Uses the same bit as CALENDAR, so CALENDAR_ALT_FLAGS equals CALENDAR_FLAGS and a test for
     * either one matches the other.
     */
    public static final long CALENDAR_ALT = 67108864;
    public static final long VOLUME = 134217728;
    public static final long TIMEZONE = 268435456;
    public static final long PALETTE = 536870912;
    public static final long AIR_QUALITY = 1073741824;
    public static final long BIT_31 = 2147483648L;
    public static final long BIT_32 = 4294967296L;
    public static final long VISUALIZER = 8589934592L;
    public static final long COMPLICATIONS = 17179869184L;
    /**
     * Bit 63, which makes the value Long.MIN_VALUE. hasFlags and matchesAny treat this bit as
     * matching everything.
     */
    public static final long ALL = 1L << 63;

    /**
     * Shared immutable instances: a caller that wants to add bits must first merge them into a new
     * UpdateFlags().
     */
    public static final UpdateFlags ALL_FLAGS = new UpdateFlags(ALL, false);
    public static final UpdateFlags TICK_HOUR_FLAGS = new UpdateFlags(TICK_HOUR, false);
    public static final UpdateFlags GYRO_FLAGS = new UpdateFlags(GYRO, false);
    public static final UpdateFlags BATTERY_FLAGS = new UpdateFlags(BATTERY, false);
    public static final UpdateFlags FITNESS_FLAGS = new UpdateFlags(FITNESS, false);
    public static final UpdateFlags LOCATION_FLAGS = new UpdateFlags(LOCATION, false);
    public static final UpdateFlags MUSIC_COVER_FLAGS = new UpdateFlags(MUSIC_COVER, false);
    public static final UpdateFlags CONTENT_BITMAP_FLAGS = new UpdateFlags(CONTENT_BITMAP, false);
    public static final UpdateFlags CONTENT_TEXT_FLAGS = new UpdateFlags(CONTENT_TEXT, false);
    /**
     * MUSIC_FLAGS sets both the status bit and the progress bit.
     */
    public static final UpdateFlags MUSIC_FLAGS = new UpdateFlags(MUSIC_STATUS | MUSIC_PROGRESS, false);
    public static final UpdateFlags MUSIC_PROGRESS_FLAGS = new UpdateFlags(MUSIC_PROGRESS, false);
    public static final UpdateFlags SIGNAL_FLAGS = new UpdateFlags(SIGNAL, false);
    public static final UpdateFlags BROADCAST_FLAGS = new UpdateFlags(BROADCAST, false);
    public static final UpdateFlags OFFSET_FLAGS = new UpdateFlags(OFFSET, false);
    public static final UpdateFlags TICK_SECOND_FLAGS = new UpdateFlags(TICK_SECOND, false);
    public static final UpdateFlags TICK_MINUTE_FLAGS = new UpdateFlags(TICK_MINUTE, false);
    /**
     * SCREEN is paired with OFFSET, so hasOnlyIgnorable still sees SCREEN_FLAGS as a real change.
     */
    public static final UpdateFlags SCREEN_FLAGS = new UpdateFlags(SCREEN | OFFSET, false);
    public static final UpdateFlags NOTIFICATIONS_FLAGS = new UpdateFlags(NOTIFICATIONS, false);
    public static final UpdateFlags SETTINGS_FLAGS = new UpdateFlags(SETTINGS, false);
    public static final UpdateFlags GLOBAL_FLAGS = new UpdateFlags(GLOBAL, false);
    public static final UpdateFlags BIT_24_FLAGS = new UpdateFlags(BIT_24, false);
    public static final UpdateFlags SHELL_FLAGS = new UpdateFlags(SHELL, false);
    public static final UpdateFlags CALENDAR_FLAGS = new UpdateFlags(CALENDAR, false);
    public static final UpdateFlags CALENDAR_ALT_FLAGS = new UpdateFlags(CALENDAR_ALT, false);
    public static final UpdateFlags VISIBILITY_FLAGS = new UpdateFlags(VISIBILITY, false);
    public static final UpdateFlags VOLUME_FLAGS = new UpdateFlags(VOLUME, false);
    public static final UpdateFlags PALETTE_FLAGS = new UpdateFlags(PALETTE, false);
    public static final UpdateFlags BIT_31_FLAGS = new UpdateFlags(BIT_31, false);
    public static final UpdateFlags BIT_32_FLAGS = new UpdateFlags(BIT_32, false);
    public static final UpdateFlags VISUALIZER_FLAGS = new UpdateFlags(VISUALIZER, false);
    public static final UpdateFlags COMPLICATIONS_FLAGS = new UpdateFlags(COMPLICATIONS, false);
    public static final UpdateFlags NONE_FLAGS = new UpdateFlags(0, false);
    public static final UpdateFlags WEATHER_FLAGS = new UpdateFlags(WEATHER, false);

    // The names other callers use for the shared constants above
    public static final UpdateFlags FLAG_UPDATE_NONE = NONE_FLAGS;
    public static final UpdateFlags EMPTY = NONE_FLAGS;
    public static final UpdateFlags FLAG_UPDATE_ALL = ALL_FLAGS;
    public static final UpdateFlags INITIAL = ALL_FLAGS;
    public static final UpdateFlags REFRESH = ALL_FLAGS;
    public static final UpdateFlags FLAG_UPDATE_GLOBALS = GLOBAL_FLAGS;
    public static final UpdateFlags FLAG_UPDATE_FITNESS = FITNESS_FLAGS;
    // A wallpaper change (see SystemSettingsBroker) raises BIT_31
    public static final UpdateFlags COLOR_CHANGED = BIT_31_FLAGS;

    /**
     * The only field that Gson writes and reads.
     */
    @SerializedName("flags")
    private long flags;

    /**
     * Because it is transient, Gson leaves it out of the JSON.
     */
    private final transient boolean mutable;

    /**
     * Default constructor
     */
    public UpdateFlags() {
        this.flags = 0;
        this.mutable = true;
    }

    /**
     * Construct a mutable UpdateFlags with some preconfigured flags
     * @param flags the flags
     */
    public UpdateFlags(long flags) {
        this.flags = flags;
        this.mutable = true;
    }

    /**
     * Private constructor used to create the shared constant flags which are not capable to add flags to itself
     * @param flags the flags
     * @param mutable if they can be modified
     */
    private UpdateFlags(long flags, boolean mutable) {
        this.flags = flags;
        this.mutable = mutable;
    }

    @NonNull
    public static UpdateFlags fromString(@Nullable String parset) {
        // Null, empty or unparsable input, and JSON that parses to null, all fall back to a new
        // empty mutable instance, so this method never returns null.
        if (!StringUtils.isEmpty(parset)) {
            try {
                UpdateFlags flags = KAppUtils.getGson().fromJson(parset, UpdateFlags.class);
                if (flags != null) {
                    return flags;
                }
            }
            catch (Exception e) {
                new StringBuilder().append("Unable to parse flags: ").append(parset);
            }
        }
        return new UpdateFlags();
    }

    /**
     * ORs the bits in, so adding a bit that is already set changes nothing. Returns this so calls
     * can be chained.
     */
    public UpdateFlags addFlags(long flags) {
        if (!this.mutable) {
            throw new IllegalStateException("Cannot add flags to an immutable instance");
        }
        this.flags |= flags;
        return this;
    }

    /**
     * Copies the other instance's raw bits, so merging ALL_FLAGS sets the wildcard bit.
     */
    public UpdateFlags merge(UpdateFlags newFlag) {
        addFlags(newFlag.flags);
        return this;
    }

    public UpdateFlags add(UpdateFlags newFlag) {
        return merge(newFlag);
    }

    public UpdateFlags add(long flags) {
        return addFlags(flags);
    }

    /**
     * Compares whole seconds first: if both times fall in the same second, nothing is added.
     * Otherwise TICK_SECOND is set. A change in day of year or in zone ID sets ALL; within the
     * same day and zone, the minute and hour fields are compared separately. For example, 10:59:58
     * to 11:00:03 adds TICK_SECOND, TICK_MINUTE and TICK_HOUR, while 10:05:00 to 11:05:00 adds
     * only TICK_SECOND and TICK_HOUR. A null oldTime is compared as the epoch.
     */
    public void computeChanges(Context context, UpdateFlags oldFlag, DateTime newTime, DateTime oldTime) {
        if (oldTime == null) {
            oldTime = new DateTime(0);
        }
        long oldSeconds = oldTime.getMillis() / 1000;
        long newSeconds = newTime.getMillis() / 1000;
        if (newSeconds != oldSeconds) {
            addFlags(TICK_SECOND);
            // Force music progress update only if value has already been used before
            if (oldFlag.hasFlags(MUSIC_PROGRESS)) {
                // Because hasFlags honours ALL, an oldFlag that carries ALL also reaches this
                // branch. The broker returned for BrokerType.MUSIC is cast to MusicBroker.
                BrokerManager bm = BrokerManager.getInstance(context);
                MusicBroker musicBroker = (MusicBroker) bm.getService(BrokerType.MUSIC);
                if (musicBroker.isPlaying()) {
                    addFlags(UpdateFlags.MUSIC_PROGRESS);
                }
            }
            if (newTime.getDayOfYear() != oldTime.getDayOfYear()) {
                addFlags(ALL);
            } else if (!newTime.getZone().getID().equals(oldTime.getZone().getID())) {
                addFlags(ALL);
            } else {
                if (newTime.getMinuteOfHour() != oldTime.getMinuteOfHour()) {
                    addFlags(TICK_MINUTE);
                }
                if (newTime.getHourOfDay() != oldTime.getHourOfDay()) {
                    addFlags(TICK_HOUR);
                }
            }
        }
    }

    /**
     * Only mutable instances can be reset; the shared constants throw.
     */
    public void clear() {
        if (!this.mutable) {
            throw new IllegalStateException("Cannot clear flags of an immutable instance");
        }
        this.flags = 0;
    }

    /**
     * Every requested bit must be present. MUSIC_FLAGS has MUSIC_STATUS, but an instance holding
     * only MUSIC_STATUS lacks MUSIC_STATUS | MUSIC_PROGRESS. A request for 0 returns false unless
     * ALL is set.
     */
    public boolean hasFlags(long flags) {
        if ((this.flags & ALL) == ALL) {
            return true;
        }
        return this.flags != 0 && flags != 0 && (this.flags & flags) == flags;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UpdateFlags && this.flags == ((UpdateFlags) o).flags;
    }

    /**
     * True when the two instances share any bit, or when either one carries ALL. ALL in the
     * argument counts only if this instance is non-empty, so NONE_FLAGS against ALL_FLAGS gives
     * false while BATTERY_FLAGS against ALL_FLAGS gives true.
     */
    public boolean matchesAny(@Nullable UpdateFlags flags) {
        if (hasFlags(ALL)) {
            return true;
        }
        if (flags == null) {
            return false;
        }
        if (!isEmpty() && flags.hasFlags(ALL)) {
            return true;
        }
        return (this.flags & flags.flags) != 0;
    }

    public boolean containsAny(@Nullable UpdateFlags flags) {
        return matchesAny(flags);
    }

    public long getFlags() {
        return this.flags;
    }

    public boolean hasAirQuality() {
        return hasFlags(UpdateFlags.AIR_QUALITY);
    }

    /**
     * Returns true if flagsbase need location (LOCATION or WEATHER or AIR_QUALITY)
     * @return true if location is needed
     */
    public boolean needsLocation() {
        return hasFlags(UpdateFlags.LOCATION) || hasWeather() || hasAirQuality();
    }

    public boolean needsTicks() {
        return hasFlags(UpdateFlags.TICK_SECOND) || hasFlags(UpdateFlags.TICK_MINUTE) || hasFlags(UpdateFlags.TICK_HOUR);
    }

    /**
     * Each bit is tested on its own, so any one of them is enough. LOCATION, WEATHER and FITNESS
     * do not count here.
     */
    public boolean needsContent() {
        return hasFlags(UpdateFlags.TICK_MINUTE) ||
                hasFlags(UpdateFlags.TICK_HOUR) ||
                hasFlags(UpdateFlags.BATTERY) ||
                hasFlags(UpdateFlags.MUSIC_STATUS) ||
                hasFlags(UpdateFlags.CONNECTION) ||
                hasFlags(UpdateFlags.BROADCAST) ||
                hasFlags(UpdateFlags.GLOBAL) ||
                hasFlags(UpdateFlags.BIT_24) ||
                hasFlags(UpdateFlags.VOLUME) ||
                hasFlags(UpdateFlags.SCREEN) ||
                hasFlags(UpdateFlags.CALENDAR) ||
                hasFlags(UpdateFlags.NOTIFICATIONS);
    }

    public boolean hasWeather() {
        return hasFlags(UpdateFlags.WEATHER);
    }

    public boolean needsWeather() {
        return hasWeather();
    }

    public boolean needsAirQuality() {
        return hasAirQuality();
    }

    public boolean isEmpty() {
        return this.flags == 0;
    }

    /**
     * Masks out OFFSET, GYRO and VISUALIZER. For example, OFFSET | GYRO gives true, SCREEN_FLAGS
     * gives false because SCREEN remains, and ALL gives false because bit 63 is not ignorable.
     */
    public boolean hasOnlyIgnorable() {
        if (isEmpty()) {
            return true;
        }
        long ignorable = OFFSET | GYRO_FLAGS.flags | VISUALIZER;
        long actual = this.flags & (~ignorable);
        return actual == 0;
    }

    public UpdateFlags remove(UpdateFlags removeFlag) {
        removeFlags(removeFlag.flags);
        return this;
    }

    /**
     * Clears the given bits. Removing ALL drops only the wildcard and leaves any other bits in
     * place.
     */
    public void removeFlags(long flags) {
        if (!this.mutable) {
            throw new IllegalStateException("Cannot add flags to an immutable instance");
        }
        this.flags &= ~flags;
    }

    /**
     * Writes only the flags field, for example {"flags":2048} for CONTENT_BITMAP_FLAGS.
     */
    public String toJson() {
        return KAppUtils.getGson().toJson(this);
    }

    public String serialize() {
        return toJson();
    }

    @Override
    @NonNull
    public String toString() {
        // An empty mask gives a single space and ALL gives "ALL ", both untrimmed. Otherwise the
        // names of the set bits follow in a fixed order and the trailing space is trimmed. BIT_24,
        // BIT_31 and BIT_32 have no name here, and CALENDAR_ALT prints as CALENDAR.
        if (this.flags == 0) {
            return " ";
        }
        if (hasFlags(ALL)) {
            return "ALL ";
        }
        StringBuilder builder = new StringBuilder();
        if (hasFlags(OFFSET)) {
            builder.append("OFFSET ");
        }
        if (hasFlags(GYRO)) {
            builder.append("GYRO ");
        }
        if (hasFlags(TICK_SECOND)) {
            builder.append("TICK_SECOND ");
        }
        if (hasFlags(TICK_MINUTE)) {
            builder.append("TICK_MINUTE ");
        }
        if (hasFlags(TICK_HOUR)) {
            builder.append("TICK_HOUR ");
        }
        if (hasFlags(BATTERY)) {
            builder.append("BATTERY ");
        }
        if (hasFlags(LOCATION)) {
            builder.append("LOCATION ");
        }
        if (hasFlags(WEATHER)) {
            builder.append("WEATHER ");
        }
        if (hasFlags(SIGNAL)) {
            builder.append("SIGNAL ");
        }
        if (hasFlags(CONNECTION)) {
            builder.append("CONNECTION ");
        }
        if (hasFlags(CONTENT_BITMAP)) {
            builder.append("CONTENT_BITMAP ");
        }
        if (hasFlags(CONTENT_TEXT)) {
            builder.append("CONTENT_TEXT ");
        }
        if (hasFlags(MUSIC_STATUS)) {
            builder.append("MUSIC_STATUS ");
        }
        if (hasFlags(MUSIC_COVER)) {
            builder.append("MUSIC_COVER ");
        }
        if (hasFlags(MUSIC_PROGRESS)) {
            builder.append("MUSIC_PROGRESS ");
        }
        if (hasFlags(BROADCAST)) {
            builder.append("BROADCAST ");
        }
        if (hasFlags(SCREEN)) {
            builder.append("SCREEN ");
        }
        if (hasFlags(VISIBILITY)) {
            builder.append("VISIBILITY ");
        }
        if (hasFlags(GLOBAL)) {
            builder.append("GLOBAL ");
        }
        if (hasFlags(NOTIFICATIONS)) {
            builder.append("NOTIFICATIONS ");
        }
        if (hasFlags(FITNESS)) {
            builder.append("FITNESS ");
        }
        if (hasFlags(SETTINGS)) {
            builder.append("SETTINGS ");
        }
        if (hasFlags(SHELL)) {
            builder.append("SHELL ");
        }
        if (hasFlags(CALENDAR)) {
            builder.append("CALENDAR ");
        }
        if (hasFlags(VOLUME)) {
            builder.append("VOLUME ");
        }
        if (hasFlags(TIMEZONE)) {
            builder.append("TIMEZONE ");
        }
        if (hasFlags(PALETTE)) {
            builder.append("PALETTE ");
        }
        if (hasFlags(AIR_QUALITY)) {
            builder.append("AIR_QUALITY ");
        }
        if (hasFlags(VISUALIZER)) {
            builder.append("VISUALIZER ");
        }
        if (hasFlags(COMPLICATIONS)) {
            builder.append("COMPLICATIONS ");
        }
        return builder.toString().trim();
    }
}
