/*
 * Reads visualizer settings on demand and caches nothing. It turns the stored rate into a fraction
 * of a maximum given by the caller, and reports the follow-player flag.
 */
package org.lansaza.config

import android.content.Context
import org.lansaza.config.provider.CachedConfigProvider
import org.lansaza.lib.extensions.toEnum
import org.lansaza.lib.options.VisualizerRate
import org.lansaza.lib.utils.LazyWithArg

class VisualizerConfig private constructor(c: Context) : CachedConfigProvider(c, true) {

    companion object : LazyWithArg<VisualizerConfig, Context>(::VisualizerConfig) {
        const val VISUALIZER_RATE_KEY = "settings_visualizer_rate"
        const val FOLLOW_PLAYER_KEY = "settings_visualizer_follow_player"
    }

    override fun reload() {
    }

    /**
     * Integer division rounds down. With maxRate 60, VERY_SLOW gives 7, SLOW 15, MEDIUM 30 and
     * FAST 60.
     */
    fun scaleForRate(maxRate: Int): Int {
        return when (getString(VISUALIZER_RATE_KEY).toEnum(VisualizerRate::class)) {
            VisualizerRate.VERY_SLOW -> maxRate / 8
            VisualizerRate.SLOW -> maxRate / 4
            VisualizerRate.MEDIUM -> maxRate / 2
            VisualizerRate.FAST -> maxRate
        }
    }

    fun isFollowPlayer(): Boolean {
        // Only a stored "true", in any case, gives true; any other value gives false.
        return getString(FOLLOW_PLAYER_KEY).lowercase().toBoolean()
    }
}
