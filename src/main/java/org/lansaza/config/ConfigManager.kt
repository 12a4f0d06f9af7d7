/*
 * Reads the stored theme choice through the cached config base and turns it into a concrete Theme
 * the app can apply. getTheme maps DEFAULT to the preset default (dark), maps SYSTEM to dark or
 * light from the current uiMode night bits, and keeps the result in the theme field so that later
 * calls skip the lookup.
 */
package org.lansaza.config

import android.content.Context
import android.content.res.Configuration
import org.lansaza.config.provider.CachedConfigProvider
import org.lansaza.config.variants.PresetVariant
import org.lansaza.lib.options.Theme
import org.lansaza.lib.utils.LazyWithArg

/**
 * Singleton built through SingletonHolder; the base class is also given true, as in the other
 * config classes here.
 */
class ConfigManager private constructor(context: Context) : CachedConfigProvider(context, true) {

    companion object : LazyWithArg<ConfigManager, Context>(::ConfigManager) {
        /**
         * Key of the stored theme name; its value must be a Theme constant name for valueOf to
         * accept it.
         */
        const val THEME_KEY = "settings_theme"

        /**
         * Checks if the night mode is enabled
         *
         * @return true if night mode is enabled
         */
        fun getSystemDarkMode(context: Context): Boolean {
            // Masking uiMode keeps only the night bits; a missing resources or configuration gives
            // null, which never equals UI_MODE_NIGHT_YES, so the result is false.
            val nightMode = (context.resources?.configuration?.uiMode?.and(
                    Configuration.UI_MODE_NIGHT_MASK))
            return nightMode == Configuration.UI_MODE_NIGHT_YES
        }
    }

    private var theme: Theme? = null

    /**
     * theme is the only value cached here, so clearing it is all a reload needs to do.
     */
    override fun reload() {
        theme = null
    }

    /**
     * Gets the configured theme
     * @param force ignore the cached value
     * @return Theme to apply
     */
    fun getTheme(force: Boolean = false): Theme {
        // Cached until invalidateCache() or force, so a SYSTEM theme keeps the night mode seen at
        // first read.
        if (theme == null || force) {
            theme = try {
                // DEFAULT and SYSTEM are resolved to a concrete theme here before caching.
                when (val theme =
                    Theme.valueOf(getString(THEME_KEY, PresetVariant.defaultTheme().toString()))) {
                    // Example: a stored "DEFAULT" caches DARK, so every later read returns DARK
                    // rather than DEFAULT.
                    Theme.DEFAULT -> PresetVariant.defaultTheme()
                    Theme.SYSTEM -> resolveDefaultTheme()
                    else -> theme
                }
            } catch (e: IllegalArgumentException) {
                // An unknown stored name makes valueOf throw, so the preset default is used.
                PresetVariant.defaultTheme()
            }
        }
        // theme is a mutable property, so Kotlin cannot smart-cast it after the assignment above;
        // the fallback only gives the return value its non-null type.
        return theme ?: PresetVariant.defaultTheme()
    }

    private fun resolveDefaultTheme(): Theme {
        return if (getSystemDarkMode(context)) Theme.DARK else Theme.LIGHT
    }

    /**
     * The theme the app's screens start with: dark, as the lock screen is.
     */
    private fun PresetVariant.Companion.defaultTheme(): Theme = Theme.DARK

}
