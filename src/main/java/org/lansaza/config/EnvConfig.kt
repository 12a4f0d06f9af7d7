/*
 * Names one preset space by variant name and index, and maps it to its stored config name, to a
 * SpaceId or, from an editor Intent, to a new EnvConfig. The name is kept as given and only parsed
 * when variant() is called, so an unknown name falls back to the build's default variant. Example:
 * EnvConfig("widget", 12).configId() gives "widget_12.json".
 */
package org.lansaza.config

import android.content.Intent
import org.lansaza.config.variants.PresetVariant

/**
 * The space a preset is drawn in, by variant name and index.
 */
data class EnvConfig(val name: String, val index: Int) {

    constructor(variant: PresetVariant, index: Int) : this(variant.variantName, index)

    fun variant(): PresetVariant = PresetVariant.parse(name) ?: PresetVariant.getDefault()

    val spaceId: SpaceId
        get() = SpaceId(variant(), index)

    /**
     * Name of this space's stored config
     */
    fun configId(): String = variant().getConfigName(index)

    companion object {
        /**
         * The space an editor intent is for: a notification or widget by its id, or the build's
         * default space; null for any other intent.
         */
        @JvmStatic
        fun fromIntent(intent: Intent?): EnvConfig? = when {
            intent == null -> null
            // A notification id wins when an intent carries both extras.
            intent.hasExtra("org.lansaza.extra.notificationId") ->
                EnvConfig(PresetVariant.notification, intent.getIntExtra("org.lansaza.extra.notificationId", 0))
            intent.hasExtra("org.lansaza.extra.widgetId") ->
                EnvConfig(PresetVariant.widget, intent.getIntExtra("org.lansaza.extra.widgetId", 0))
            intent.action == "org.lansaza.PRESET_EDITOR" -> EnvConfig(BuildEnv.defaultVariant, 0)
            else -> null
        }
    }
}
