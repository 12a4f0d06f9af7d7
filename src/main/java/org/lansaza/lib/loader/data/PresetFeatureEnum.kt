/*
 * Parses the "features" text of a preset info into an EnumSet of known features, which the
 * loader's filters match against.
 */
package org.lansaza.lib.loader.data

import java.util.EnumSet
import org.lansaza.lib.render.PresetInfo
import org.lansaza.lib.utils.JsonUtils
import org.lansaza.lib.utils.OptionLabel

/**
 * What a preset uses beside the clock (the data sources of its formulas), as its info's
 * "features" list names them; the loader filters presets by these.
 */
enum class PresetFeatureEnum : OptionLabel {
    WEATHER, LOCATION, NOTIFICATION, MUSIC, FITNESS, CALENDAR, BATTERY, TRAFFIC;

    companion object {
        /**
         * The features named, in any case and separated by commas or spaces, in the info's
         * "features" value.
         */
        fun fromInfo(info: PresetInfo): EnumSet<PresetFeatureEnum> {
            // Round-trips the info through JSON to read its "features" string. For example,
            // "weather, Music" splits on commas and spaces into WEATHER, an empty name and MUSIC
            // after trimming and uppercasing. Empty and unknown names are dropped, because only
            // enum names are kept.
            val names = JsonUtils.fromJson(JsonUtils.toJson(info), Features::class.java)?.features
                ?.split(',', ' ')?.map { it.trim().uppercase() } ?: emptyList()
            return EnumSet.noneOf(PresetFeatureEnum::class.java).apply {
                addAll(values().filter { it.name in names })
            }
        }
    }

    private class Features {
        var features: String? = null
    }
}
