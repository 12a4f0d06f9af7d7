/*
 * Declares the core settings section and three factories for rotation settings. The core section
 * is a list of internal properties. Most of them start from a fixed default. The internal_type
 * value is instead computed from the class of the object it receives. Type checks in availableWhen
 * limit some entries to KomponentModule and one to RootLayerModule. The rotation factories share a
 * mode key: the offset and radius settings read the Rotate value stored under modeKey to decide
 * whether they are enabled, so the mode setting must exist under that key on the same module.
 */
package org.lansaza.lib.render.spec.sections

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.lansaza.lib.R
import org.lansaza.lib.options.Rotate
import org.lansaza.lib.render.KomponentModule
import org.lansaza.lib.render.PresetStyle
import org.lansaza.lib.render.RenderModule
import org.lansaza.lib.render.RootLayerModule
import org.lansaza.lib.render.spec.model.ModuleSection
import org.lansaza.lib.render.spec.model.ModuleSection.ModuleSectionBuilder.Companion.moduleSection
import org.lansaza.lib.render.spec.model.ModuleSectionWeight
import org.lansaza.lib.render.spec.model.ModuleSetting
import org.lansaza.lib.render.spec.model.ModuleSetting.ModuleSettingBuilder.Companion.moduleSetting
import org.lansaza.lib.render.spec.model.ModuleSettingType

/**
 * Held in a single top-level value, so every caller reads the same section object.
 */
val coreModuleSection: ModuleSection = moduleSection {
        id("core")
        // The filter lambda returns false for every input, whatever module it is given.
        filter { false }
        weight { ModuleSectionWeight.CORE }
        settings(listOf(
                moduleSetting<String>("internal_type") {
                        type(ModuleSettingType.INTERNAL_PROPERTY)
                        // No default is set here; the value comes from the simple class name of
                        // whatever is passed in, so a RootLayerModule instance yields
                        // "RootLayerModule".
                        valueProvider { it.javaClass.simpleName }
                        isHidden(true)
                },
                moduleSetting<String>("internal_title") {
                        type(ModuleSettingType.INTERNAL_PROPERTY)
                        defaultValue("")
                },
                moduleSetting<JsonObject>("internal_toggles") {
                        type(ModuleSettingType.INTERNAL_PROPERTY)
                        // Each JSON-typed property starts from an empty JsonObject or JsonArray,
                        // created when this section is built.
                        defaultValue(JsonObject())
                },
                moduleSetting<JsonObject>("internal_formulas") {
                        type(ModuleSettingType.INTERNAL_PROPERTY)
                        defaultValue(JsonObject())
                },
                moduleSetting<JsonObject>("internal_globals") {
                        type(ModuleSettingType.INTERNAL_PROPERTY)
                        defaultValue(JsonObject())
                },
                moduleSetting<JsonArray>("internal_animations") {
                        type(ModuleSettingType.INTERNAL_PROPERTY)
                        defaultValue(JsonArray())
                },
                moduleSetting<JsonArray>("internal_events") {
                        type(ModuleSettingType.INTERNAL_PROPERTY)
                        defaultValue(JsonArray())
                },
                moduleSetting<String>("internal_locked") {
                        type(ModuleSettingType.INTERNAL_PROPERTY)
                        // The locked flag is stored as the string "false" rather than a Boolean,
                        // so readers must compare it as text.
                        defaultValue("false")
                        // This setting and the next five use the same type check, so they apply
                        // only to KomponentModule instances and other module types do not get
                        // them.
                        availableWhen { it is KomponentModule }
                },
                moduleSetting<String>("internal_archive") {
                        type(ModuleSettingType.INTERNAL_PROPERTY)
                        defaultValue("")
                        availableWhen { it is KomponentModule }
                },
                moduleSetting<String>("internal_readonly") {
                        type(ModuleSettingType.INTERNAL_PROPERTY)
                        defaultValue("")
                        availableWhen { it is KomponentModule }
                },
                moduleSetting<String>("internal_description") {
                        type(ModuleSettingType.INTERNAL_PROPERTY)
                        defaultValue("")
                        availableWhen { it is KomponentModule }
                },
                moduleSetting<String>("internal_author_email") {
                        type(ModuleSettingType.INTERNAL_PROPERTY)
                        defaultValue("")
                        availableWhen { it is KomponentModule }
                },
                moduleSetting<String>("internal_author_name") {
                        type(ModuleSettingType.INTERNAL_PROPERTY)
                        defaultValue("")
                        availableWhen { it is KomponentModule }
                },
                moduleSetting<PresetStyle>("internal_style") {
                        type(ModuleSettingType.INTERNAL_PROPERTY)
                        defaultValue(PresetStyle.NORMAL)
                        // Only root layers receive a preset style, and it starts from
                        // PresetStyle.NORMAL.
                        availableWhen { it is RootLayerModule }
                },
        ))
}

/**
 * Single property setting to rotational mode.
 */
fun rotationModeSetting(
        modeKey: String,
        disableFlip: Boolean = false,
        used: ((RenderModule) -> Boolean)? = null,
): ModuleSetting<*> =
        moduleSetting<Rotate>(modeKey) {
                type(ModuleSettingType.OPTION)
                title(R.string.editor_settings_rotate_mode)
                defaultValue(Rotate.NONE)
                icon(R.drawable.ic_rotate)
                optionsProvider {
                        when (disableFlip) {
                                true -> listOf(Rotate.FLIP_X, Rotate.FLIP_Y)
                                false -> emptyList()
                        }
                }
                // The optional used predicate is passed through unchanged, so the caller decides
                // which modules expose this setting.
                availableWhen(used)
        }


/**
 * Builds a PROGRESS-type setting stored under offsetKey; its enabled state depends on the Rotate
 * value under modeKey, so one mode setting can drive several dependent settings.
 */
fun rotationOffsetSetting(
        modeKey: String,
        offsetKey: String,
        used: ((RenderModule) -> Boolean)? = null
): ModuleSetting<*> =
        moduleSetting<Int>(offsetKey) {
                type(ModuleSettingType.PROGRESS)
                title(R.string.editor_settings_rotate_offset)
                defaultValue(0)
                // Accepts 0 through 359 inclusive, so 360 is rejected and a full turn has to be
                // entered as 0; the validator ignores its first argument.
                validator { _, value -> value in 0..359 }
                icon(R.drawable.ic_rotate_offset)
                // modeKey must name the Rotate option of the same module, usually the one built by
                // rotationModeSetting; the offset is editable only while that mode reports
                // hasOffset().
                enabledWhen { it.get(Rotate::class.java, modeKey).hasOffset() }
                availableWhen(used)
        }

/**
 * Builds the numeric radius setting stored under radiusKey, reading the same Rotate mode as the
 * offset setting.
 */
fun rotationRadiusSetting(
        modeKey: String,
        radiusKey: String,
        used: ((RenderModule) -> Boolean)? = null
): ModuleSetting<*> =
        moduleSetting<Int>(radiusKey) {
                type(ModuleSettingType.NUMBER)
                title(R.string.editor_settings_rotate_radius)
                icon(R.drawable.ic_rotate_radius)
                defaultValue(0)
                // The range is -720 to 720 inclusive, so 721 or -721 fails validation while both
                // endpoints pass.
                validator { _, value -> value in -720..720 }
                // Both checks must hold, so a module that is not on root keeps the radius disabled
                // even when its mode has an offset.
                enabledWhen { it.module.onRoot() && it.get(Rotate::class.java, modeKey).hasOffset() }
                maxLength(15)
                availableWhen(used)
        }
