/*
 * Describes a series of bars driven by time, battery, calendar data or a custom expression.
 * getCount gives the number of bars, getCurrent the zero-based bar for now, and getValue the label
 * of bar i. Callers can therefore iterate i from 0 to getCount minus 1 and match getCurrent.
 * Day-of-week indexes are shifted by the configured week start offset in both getCurrent and
 * getValue, which must stay inverse of each other. getUsedFlags and needsUpdate share the single
 * bit from getUsedFlag.
 */
package org.lansaza.lib.options;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.lansaza.config.ConfigProvider;
import org.lansaza.lib.AppSettings;
import org.lansaza.lib.KContext;
import org.lansaza.lib.KEnvType;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.annotation.Env;
import org.lansaza.lib.brokers.BatteryBroker;
import org.lansaza.lib.brokers.BrokerType;
import org.lansaza.lib.parser.Expression;
import org.lansaza.lib.utils.EnumOptionUtils;
import org.lansaza.lib.utils.MathUtils;
import org.lansaza.lib.utils.OptionLabel;

/**
 * Specifies the series mode
 */
public enum SeriesMode implements OptionLabel {
    H12,
    H24,
    MINS,
    MINS_5,
    @Env({KEnvType.WALLPAPER, KEnvType.LOCKSCREEN, KEnvType.WATCHFACE}) SECS,
    BATTERY,
    BATTERY_10,
    DAY_OF_WEEK,
    DAY_OF_WEEK_SHORT,
    DAY_OF_WEEK_NUM,
    DAY_OF_MONTH,
    DAY_OF_MONTH_SHORT,
    DAY_OF_MONTH_NUM,
    MONTH,
    MONTH_SHORT,
    CUSTOM;

    /**
     * One update bit per mode: 8 for seconds, 16 for minutes, 32 for hours and 256 for battery,
     * the same values Progress and Rotate use. Calendar and CUSTOM modes return 0.
     */
    private long getUsedFlag() {
        switch (this) {
            case MINS:
            case MINS_5:
                return 16L; // minutes
            case H12:
            case H24:
                return 32L; // hours
            case SECS:
                return 8L; // seconds
            case BATTERY:
            case BATTERY_10:
                return 256L; // battery
        }
        return 0;
    }

    /**
     * Returns the count of elements (bars) in the series
     *
     * @param ctx context
     * @param defaultCount default count for undefined mode
     * @return total number
     */
    public int getCount(@NonNull KContext ctx, int defaultCount) {
        switch (this) {
            case H12:
                return 12;
            case H24:
                return 24;
            case MINS:
                return 60;
            case SECS:
                return 60;
            case MINS_5:
                return 12;
            case BATTERY:
                return 100;
            case BATTERY_10:
                return 10;
            case DAY_OF_WEEK:
            case DAY_OF_WEEK_SHORT:
            case DAY_OF_WEEK_NUM:
                return 7;
            case DAY_OF_MONTH:
            case DAY_OF_MONTH_SHORT:
            case DAY_OF_MONTH_NUM:
                // Month length varies from 28 to 31, so it is read from the current date.
                return ctx.getDateTime().dayOfMonth().getMaximumValue();
            case MONTH:
            case MONTH_SHORT:
                return 12;
        }
        return defaultCount;
    }

    /**
     * Returns the current element in the series
     *
     * @param ctx context
     * @param custom custom expression
     * @return current element
     */
    public int getCurrent(@NonNull KContext ctx, @Nullable Expression custom) {
        switch (this) {
            case H12:
                // Results start at 0 to fit the counts above: H12 maps both 0:00 and 12:00 to 0,
                // and 13:00 to 1.
                return ctx.getDateTime().getHourOfDay() % 12;
            case H24:
                return ctx.getDateTime().getHourOfDay();
            case MINS:
                return ctx.getDateTime().getMinuteOfHour();
            case MINS_5:
                return ctx.getDateTime().getMinuteOfHour() / 5;
            case SECS:
                return ctx.getDateTime().getSecondOfMinute();
            case BATTERY:
            case BATTERY_10:
                BatteryBroker b = (BatteryBroker) ctx.getBroker(BrokerType.BATTERY);
                // Clamping to 0..99 keeps BATTERY below its count of 100. BATTERY_10 divides by
                // ten, rounds and caps at 9: 87 gives 8.7, then 9, and 44 gives 4.
                int level = MathUtils.clampInt(0, 99, b.getBatteryData().getLevel(b.getCurrentSample()));
                return this != BATTERY ? Math.min(9, Math.round(level / 10f)) : level;
            case DAY_OF_WEEK:
            case DAY_OF_WEEK_SHORT:
            case DAY_OF_WEEK_NUM:
                AppSettings.getInstance(ctx.getAndroidContext());
                int firstDayOfWeek = ctx.getDateTime().dayOfWeek().get(); // 1 mon - 7 sun in joda time
                // Joda numbers Monday 1 through Sunday 7; subtracting 1 and adding the week start
                // offset moves the configured first day to index 0. With offset 1, Sunday gives (6
                // + 1) % 7 = 0.
                return (firstDayOfWeek - 1 + ConfigProvider.Companion.get(ctx.getAndroidContext()).getWeekStartOffset()) % 7;
            case MONTH:
            case MONTH_SHORT:
                // Joda months and days are 1-based, so 1 is subtracted to match the zero-based bar
                // index.
                return ctx.getDateTime().monthOfYear().get() - 1;
            case DAY_OF_MONTH:
            case DAY_OF_MONTH_SHORT:
            case DAY_OF_MONTH_NUM:
                return ctx.getDateTime().dayOfMonth().get() - 1;
            case CUSTOM:
                // The result is parsed as a float, falling back to 0 when it cannot be parsed,
                // then rounded; a null expression gives 0.
                return custom != null ? Math.round(MathUtils.parseFloatOr(custom.evaluate(), 0)) : 0;
        }
        return 0;
    }

    /**
     * Updates the update flags with the ones used in this series
     *
     * @param flags update flags
     */
    public void getUsedFlags(UpdateFlags flags) {
        flags.addFlags(getUsedFlag());
    }

    /**
     * Returns the value of the element of this series at the given index
     *
     * @param i index in the series
     * @param ctx context
     * @param custom expression (used only if CUSTOM)
     * @return element label
     */
    public String getValue(int i, KContext ctx, @Nullable Expression custom) {
        Locale locale = ConfigProvider.Companion.get(ctx.getAndroidContext()).getLocale();
        switch (this) {
            case BATTERY:
            case BATTERY_10:
                // Two zero-padded digits under Locale.US; BATTERY_10 scales the index, so i 5
                // gives 50 and i 0 gives 00.
                return String.format(Locale.US, "%02d", i * (this == BATTERY_10 ? 10 : 1));
            case H12:
            case H24:
                // Joda hh is the 1..12 hour of the half-day and kk the 1..24 clock hour, so index
                // 0 prints 12 for H12 and 24 for H24.
                DateTimeFormatter fmt = DateTimeFormat
                        .forPattern(this == H12 ? "hh" : "kk")
                        .withLocale(locale);
                LocalDateTime dt = new LocalDateTime(ctx.getDateTime()).withHourOfDay(i);
                if (ctx.getDateTime().getZone().isLocalDateTimeGap(dt)) {
                    dt.withHourOfDay(dt.getHourOfDay()+1);
                }
                return dt.toString(fmt);
            case MINS_5:
                fmt = DateTimeFormat.forPattern("mm").withLocale(locale);
                // Bar i stands for minute i * 5, so bars 0..11 read 00 to 55.
                return ctx.getDateTime().withMinuteOfHour(i * 5).toString(fmt);
            case MINS:
                fmt = DateTimeFormat.forPattern("mm").withLocale(locale);
                return ctx.getDateTime().withMinuteOfHour(i).toString(fmt);
            case SECS:
                fmt = DateTimeFormat.forPattern("ss").withLocale(locale);
                return ctx.getDateTime().withSecondOfMinute(i).toString(fmt);
            case DAY_OF_WEEK_NUM:
            case DAY_OF_WEEK_SHORT:
            case DAY_OF_WEEK:
                // The default dd prints the day of month of that weekday in the current week; EEEE
                // and EE give full and short names.
                String pattern = "dd";
                if (this == DAY_OF_WEEK) {
                    pattern = "EEEE";
                } else if (this == DAY_OF_WEEK_SHORT) {
                    pattern = "EE";
                }
                fmt = DateTimeFormat.forPattern(pattern).withLocale(locale);
                int shift = ConfigProvider.Companion.get(ctx.getAndroidContext()).getWeekStartOffset();
                // Inverse of getCurrent: floorMod keeps the result in 0..6 even when i minus shift
                // is negative. With shift 1, i 0 gives floorMod(-1, 7) + 1 = 7, Sunday.
                int day = (MathUtils.floorMod(i - shift, 7)) + 1;
                return ctx.getDateTime().withDayOfWeek(day).toString(fmt);
            case DAY_OF_MONTH:
                fmt = DateTimeFormat.forPattern("dd EEEE").withLocale(locale);
                // Bar i is day i + 1, so i must stay below getCount for that day to exist in the
                // current month.
                return ctx.getDateTime().withDayOfMonth(i + 1).toString(fmt);
            case DAY_OF_MONTH_NUM:
                fmt = DateTimeFormat.forPattern("dd").withLocale(locale);
                return ctx.getDateTime().withDayOfMonth(i + 1).toString(fmt);
            case DAY_OF_MONTH_SHORT:
                fmt = DateTimeFormat.forPattern("dd EE").withLocale(locale);
                return ctx.getDateTime().withDayOfMonth(i + 1).toString(fmt);
            case MONTH_SHORT:
                fmt = DateTimeFormat.forPattern("MMM").withLocale(locale);
                return ctx.getDateTime().withMonthOfYear(i + 1).toString(fmt);
            case MONTH:
                fmt = DateTimeFormat.forPattern("MMMM").withLocale(locale);
                return ctx.getDateTime().withMonthOfYear(i + 1).toString(fmt);
        }
        // Only CUSTOM reaches here, since every other mode returns inside the switch; the bar
        // index is set as variable index before evaluating.
        if (custom == null) {
            return "";
        }
        return custom.setVariable("index", i).evaluate();
    }

    /**
     * @inheritDoc
     */
    @Override
    public String label(@NonNull Context context) {
        return EnumOptionUtils.getLabel(context, this);
    }

    /**
     * Returns true if the series needs an update
     * @param flags update flags
     * @return true is !valid
     */
    public boolean needsUpdate(@NonNull UpdateFlags flags) {
        // True when Long.MIN_VALUE is set, whatever the mode, or when the mode's own bit from
        // getUsedFlag is set.
        return flags.hasFlags(Long.MIN_VALUE) || flags.hasFlags(getUsedFlag());
    }
}
