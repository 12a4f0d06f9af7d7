/*
 * Value type for one preset space; toString and parse form a round trip through the
 * colon-separated text.
 */
package org.lansaza.config

import org.lansaza.config.variants.PresetVariant

/**
 * One place a preset is shown in: a variant and its index (a widget or notification id, 0 for
 * the one lock screen). Written as "<variant>:<id>", e.g. "widget:12".
 */
data class SpaceId(val variant: PresetVariant, val id: Int) {

    val presetVariant: PresetVariant
        get() = variant

    override fun toString(): String = "${variant.variantName}:$id"

    companion object {
        /**
         * @return the space written by [toString], null when the text is not one
         */
        @JvmStatic
        fun parse(value: String): SpaceId? {
            val parts = value.split(':')
            // PresetVariant.parse ignores case and also accepts an extension, so "KWDG:12" parses
            // to widget 12, whose toString is "widget:12".
            val variant = parts.firstOrNull()?.let { PresetVariant.parse(it) }
            val id = parts.getOrNull(1)?.toIntOrNull()
            // Text with more than one colon, such as "widget:1:2", or with an id that is not a
            // number gives null.
            return if (parts.size == 2 && variant != null && id != null) SpaceId(variant, id) else null
        }

        @JvmStatic
        fun fromString(value: String): SpaceId? = parse(value)
    }
}
