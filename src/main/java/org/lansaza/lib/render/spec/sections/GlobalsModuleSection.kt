/*
 * Defines the globals and flows sections of a layer's editor settings. Each one is built by
 * moduleSection from an id, a title resource, the name of the fragment that shows it, an icon and
 * the shared weight function. Each holds a single setting whose default is a new, empty JSON
 * container: an object for globals and an array for flows.
 */
package org.lansaza.lib.render.spec.sections

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.lansaza.lib.R
import org.lansaza.lib.render.spec.model.ModuleSection
import org.lansaza.lib.render.spec.model.ModuleSection.ModuleSectionBuilder.Companion.moduleSection
import org.lansaza.lib.render.spec.model.ModuleSetting.ModuleSettingBuilder.Companion.moduleSetting
import org.lansaza.lib.render.spec.model.ModuleSettingType

/**
 * The global variables a layer defines, each stored under its key.
 */
internal val globalsModuleSection: ModuleSection = moduleSection {
    id("globals")
    title(R.string.editor_settings_globals)
    fragment("GlobalRListPrefFragment")
    icon(R.drawable.ic_globals)
    weight(WeightProvider::getWeight)
    settings(listOf(
        moduleSetting<JsonObject>("globals_list") {
            // INTERNAL_GLOBAL_LIST is a setting type of its own, while the flows array below uses
            // the generic INTERNAL_PROPERTY type.
            type(ModuleSettingType.INTERNAL_GLOBAL_LIST)
            defaultValue(JsonObject())
        }
    ))
}

/**
 * The flows a layer runs, as an array of flow objects.
 */
internal val flowsModuleSection: ModuleSection = moduleSection {
    id("flows")
    title(R.string.editor_settings_flows)
    fragment("FlowRListPrefFragment")
    icon(R.drawable.ic_flows)
    weight(WeightProvider::getWeight)
    settings(listOf(
        moduleSetting<JsonArray>("internal_flows") {
            type(ModuleSettingType.INTERNAL_PROPERTY)
            defaultValue(JsonArray())
        }
    ))
}
