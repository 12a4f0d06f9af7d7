/*
 * Reads the user's locale, measuring unit, clock format and first weekday from the local config
 * settings and serves each one as a plain value. Every getter parses its stored string once, falls
 * back to a default on an empty or unknown value, and keeps the result in a nullable field until
 * invalidateCache clears them all. isMetric builds on locale and unitCode on isMetric, so a new
 * locale setting only shows up in the units after the cache is cleared. applyLocale, also reached
 * through init and setConfigurationContext, writes the chosen locale into a Context's resource
 * configuration and returns it.
 */
package org.lansaza.config

import android.content.Context
import android.os.Build
import android.os.LocaleList
import android.text.format.DateFormat
import org.lansaza.config.provider.LocalConfigClient
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.options.ClockMode
import org.lansaza.lib.options.DayOfWeek
import org.lansaza.lib.options.Language
import org.lansaza.lib.options.MeasureUnit
import org.lansaza.lib.utils.LazyWithArg
import java.util.Locale

/**
 * A class to get the application configured Unit type and language
 */
class ConfigProvider private constructor(context: Context) : LocalConfigClient(context, true) {

    /**
     * Each cached value stays null until first read; invalidateCache() sets them back to null so
     * the next access reads the stored settings again.
     */
    private var cachedLocale: Locale? = null
    private var useMetric: Boolean? = null
    private var use24Hour: Boolean? = null
    private var firstWeekday: Int? = null
    /**
     * useMetric is cleared together with cachedLocale because in AUTO mode it was derived from the
     * old locale's country.
     */
    override fun invalidateCache() {
        cachedLocale = null
        useMetric = null
        use24Hour = null
        firstWeekday = null
    }

    /**
     * Reads the stored DayOfWeek name once and keeps its dayOfWeekOffset in firstWeekday.
     */
    val weekStartOffset: Int
        get() {
            if (firstWeekday == null) {
                val weekDay = getString(firstWeekdayKey, "")
                // An empty or unknown stored name makes valueOf throw, so the default day's offset
                // is used and cached instead.
                firstWeekday = try {
                    DayOfWeek.valueOf(weekDay).dayOfWeekOffset
                } catch (e: Exception) {
                    DayOfWeek.defaultDay().dayOfWeekOffset
                }
            }
            // firstWeekday was set just above; the fallback only satisfies the nullable type of a
            // mutable property.
            return firstWeekday ?: DayOfWeek.defaultDay().dayOfWeekOffset
        }

    /**
     * @return The language identifier string, valid for [android.os.LocaleList.forLanguageTags]
     */
    val language: String
        get() = locale.language

    /**
     * @return The configured locale, or the device default one
     */
    val locale: Locale
        get() {
            if (cachedLocale == null) {
                // An empty or unknown stored name throws IllegalArgumentException and falls back
                // to the device default. That default is cached until invalidateCache(), so later
                // changes to it are not seen before then.
                cachedLocale = try {
                    // The stored value is a Language constant name, and that constant supplies the
                    // Locale.
                    Language.valueOf(getString(localeKey, "")).locale
                } catch (e: IllegalArgumentException) {
                    Locale.getDefault()
                }
            }
            return cachedLocale ?: Locale.getDefault()
        }

    /**
     * @return `true` if the 24h is the preferred clock format
     */
    val is24Hour: Boolean
        get() {
            // use24Hour is computed once and kept, so a later change of the system 24h setting is
            // not seen until invalidateCache.
            if (use24Hour == null) {
                val clockMode = getString(clockModeKey, "")
                // Empty or "AUTO" (any case) follows the system 24h setting. Otherwise only an
                // exact match of the H24 name gives true, so a value like "h24" reads as 12h.
                use24Hour = if (clockMode.isEmpty() || clockMode.equals(ClockMode.AUTO.toString(), true)) {
                    DateFormat.is24HourFormat(context)
                } else {
                    clockMode == ClockMode.H24.toString()
                }
            }
            // Comparing with true turns the nullable cache into a plain Boolean.
            return use24Hour == true
        }

    /**
     * @return `true` if the metric system is the preferred measuring system
     */
    val isMetric: Boolean
        get() {
            if (useMetric == null) {
                val unitPref = getString(unitKey, "")
                // In AUTO mode the unit comes from the locale's country: the listed countries use
                // imperial, and any other country, including an empty one, uses metric.
                if (unitPref.isEmpty() || unitPref.equals(MeasureUnit.AUTO.toString(), true)) {
                    // Reading locale here may fill cachedLocale as well. Example: locale en_US has
                    // country "US", so useMetric is false and unitCode is "F"; de_DE gives true
                    // and "C".
                    val country = locale.country
                    useMetric = !"US".equals(country, ignoreCase = true) &&
                            !"BZ".equals(country, ignoreCase = true) &&
                            !"PR".equals(country, ignoreCase = true) &&
                            !"BM".equals(country, ignoreCase = true) &&
                            !"PW".equals(country, ignoreCase = true) &&
                            !"GU".equals(country, ignoreCase = true) &&
                            !"VI".equals(country, ignoreCase = true)
                } else {
                    // Only a value equal to METRIC's toString gives metric; any other value that
                    // is not AUTO, including the same word in another case, reads as imperial.
                    useMetric = unitPref == MeasureUnit.METRIC.toString()
                }
            }
            return useMetric == true
        }

    /**
     * @return A single character representing Fahrenheit or Celsius
     */
    val unitCode: String
        get() = if (isMetric) "C" else "F"

    /** Extra query parameters of air quality requests (a provider token), empty when unset. */
    val aqRequestOptions: String
        get() = getString(aqOptionsKey, "")

    /**
     * Apply this [ConfigProvider] changes to the current context configuration
     *
     * @param context The current [Context]
     */
    fun applyLocale(context: Context): Locale {
        // Each use of locale below goes through the cached getter, so all the comparisons and
        // writes use the same value.
        val resources = context.resources
        val configuration = resources?.configuration
        when {
            // Build.VERSION_CODES.N is API 24, the first level with Configuration.getLocales and
            // LocaleList.
            configuration != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> {
                val currentLocales = configuration.locales
                // Configuration is only updated when the first locale differs, so repeated calls
                // with an unchanged setting don't call updateConfiguration again.
                if (currentLocales.size() == 0 || currentLocales[0] != locale) {
                    KLog.info(logTag(), "Setting language to: " + locale.language)
                    // The device default stays as a second entry for resource fallback, unless it
                    // equals the chosen locale, which would duplicate it.
                    configuration.setLocales(if (locale != Locale.getDefault()) LocaleList(locale, Locale.getDefault()) else LocaleList(locale))
                    // Sets left-to-right or right-to-left layout from the locale, so views follow
                    // a right-to-left language.
                    configuration.setLayoutDirection(locale)

                    // Writes the edited configuration back into this Resources object so later
                    // lookups through it use the new locale.
                    resources.updateConfiguration(configuration, resources.displayMetrics)
                }
            }
            // Before API 24 only the single deprecated locale field exists, so it is compared and
            // set directly.
            configuration != null && locale != configuration.locale -> {
                KLog.info(logTag(), "Setting language to: " + locale.language)
                configuration.locale = locale
                resources.updateConfiguration(configuration, resources.displayMetrics)
            }
        }
        // The configured locale is returned even when nothing changed or the configuration was
        // missing.
        return locale
    }

    /**
     * Same effect as setConfigurationContext: both only apply the configured locale to the given
     * context.
     */
    fun init(context: Context) {
        applyLocale(context)
    }

    fun setConfigurationContext(context: Context) {
        applyLocale(context)
    }

    /**
     * Setting keys read by the getters above; each value is kept as a string.
     */
    companion object : LazyWithArg<ConfigProvider, Context>(::ConfigProvider) {
        const val localeKey = "settings_locale"
        const val unitKey = "settings_unit"
        const val aqOptionsKey = "settings_aq_options"
        const val clockModeKey = "settings_clockmode"
        const val firstWeekdayKey = "settings_first_weekday"

    }
}
